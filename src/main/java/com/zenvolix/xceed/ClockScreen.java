/*
 * Shows a live clock for the Africa/Cairo time zone, with a per-minute progress bar, three toggle
 * pills and an info card of offset and date. view() builds the view tree once, keeps the views it
 * updates in fields, caches the root, and ends with one render() call. onShow starts a one-second
 * tick on the main-thread handler that calls render() and reposts itself; onHide stops it. The
 * 24-hour choice is shared with the preferences file, read in the constructor and written by its
 * pill. The static helpers format the same zone's clock as strings and use no instance state.
 */
package com.zenvolix.xceed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Full clock screen: big time + progress bar, toggles, timezone details (offset + DST).
public class ClockScreen implements Screen {

    /**
     * Serves as the Context for every view built here, and also supplies the window for
     * fullscreen, the preferences, and back navigation.
     */
    private final MainActivity act;
    private View root;
    private TextView big, secs, ampm, date, progressLabel;
    private View bar;
    private LinearLayout progressWrap;
    /**
     * Not persisted, so each new instance starts with seconds shown.
     */
    private boolean showSeconds = true;
    private boolean h24 = false;   // restored from prefs

    /**
     * Bound to the main looper, so render() always touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        // Reposts itself after each run, so one post keeps the chain going until removeCallbacks
        // removes the pending run. Runs are not aligned to second boundaries, so the seconds shown
        // can trail the real clock by up to about a second.
        @Override public void run() { render(); handler.postDelayed(this, 1000); }
    };

    public ClockScreen(MainActivity act) {
        this.act = act;
        h24 = act.getSharedPreferences("xceed", Context.MODE_PRIVATE).getBoolean("clock24", false);
    }

    // ----- time helpers -----
    static String ampm() {
        // HOUR_OF_DAY runs 0 to 23, so hours 0 to 11 get the first marker and 12 to 23 the second.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        return c.get(Calendar.HOUR_OF_DAY) < 12 ? "\u0635" : "\u0645";
    }

    static boolean cairoDst() {
        return TimeZone.getTimeZone("Africa/Cairo").inDaylightTime(new Date());
    }

    static String cairoOffsetLine() {
        TimeZone z = TimeZone.getTimeZone("Africa/Cairo");
        // getOffset includes any daylight shift at this instant. Example: off = 10,800,000 ms
        // gives mins = 180, so g = "GMT+3" and no minutes part is added. An offset of -12,600,000
        // gives mins = 210 and "GMT-3:30", because the sign is taken separately from the absolute
        // value.
        int off = z.getOffset(System.currentTimeMillis());
        int mins = Math.abs(off) / 60000;
        String sign = off < 0 ? "-" : "+";
        String g = "GMT" + sign + (mins / 60);
        if (mins % 60 != 0) g += String.format(Locale.US, ":%02d", mins % 60);
        return QsScreen.L(g + " \u0627\u0644\u0622\u0646 \u00b7 \u062a\u0648\u0642\u064a\u062a " + (cairoDst() ? "\u0635\u064a\u0641\u064a" : "\u0634\u062a\u0648\u064a"));
    }

    static String hm() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    static String hm12() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        int h = c.get(Calendar.HOUR_OF_DAY);
        // Maps the 24-hour value to the 1 to 12 range: h = 0 gives 12, h = 12 gives 0 and then 12,
        // and h = 13 gives 1.
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        String mer = h < 12 ? "\u0635" : "\u0645";
        return String.format(Locale.US, "%02d:%02d %s", h12, c.get(Calendar.MINUTE), mer);
    }

    static String hm12Digits() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        int h = c.get(Calendar.HOUR_OF_DAY);
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        return String.format(Locale.US, "%02d:%02d", h12, c.get(Calendar.MINUTE));
    }

    static String hms() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        return String.format(Locale.US, "%02d:%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /**
     * The text column has weight 1 and takes the leftover width. The badge wraps its content and
     * has a start margin, so it sits at the end edge in either layout direction.
     */
    private LinearLayout infoRow(Context ctx, String key, String value, String badgeText) {
        LinearLayout r = Ui.row(ctx);
        int dp7 = T.dp(ctx, 7);
        r.setPadding(0, dp7, 0, dp7);
        Ui.Box col = new Ui.Box(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(T.tv(ctx, key, 10.5f, 0xFF0F172A, 800));
        col.addView(T.tv(ctx, value, 9f, 0xFF64748B, 700));
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(-2, -2);
        pm.setMarginStart(T.dp(ctx, 8));
        r.addView(Ui.badge(ctx, badgeText, 0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF), pm);
        return r;
    }

    private LinearLayout pill(Context ctx, int icon, String label, View.OnClickListener cb) {
        Ui.Box b = new Ui.Box(ctx);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setBackground(T.boxLine(ctx, 0xFFFFFFFF, 12, 0x140F172A, 1));
        int dp6=T.dp(ctx,6), dp9=T.dp(ctx,9);
        b.setPadding(dp6,dp9,dp6,dp9);
        b.setOnClickListener(cb);
        b.addView(new Icons(ctx, icon, 0xFF6A3FE0), new LinearLayout.LayoutParams(T.dp(ctx, 15), T.dp(ctx, 15)));
        TextView t = T.tv(ctx, label, 9.5f, 0xFF475069, 800);
        t.setPadding(0, T.dp(ctx, 4), 0, 0);
        b.addView(t);
        return b;
    }

    private void render() {
        // One Calendar read per call keeps the hour, minute, second and percent consistent with
        // each other. The null checks let a tick that runs before view() has built the fields pass
        // without effect.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        int h = c.get(Calendar.HOUR_OF_DAY);
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        if (big != null) big.setText(String.format(Locale.US, "%02d:%02d", h24 ? h : h12, c.get(Calendar.MINUTE)));
        if (secs != null) {
            secs.setText(String.format(Locale.US, ":%02d", c.get(Calendar.SECOND)));
            secs.setVisibility(showSeconds ? View.VISIBLE : View.GONE);
        }
        if (ampm != null) {
            ampm.setText(h < 12 ? "\u0635" : "\u0645");
            ampm.setVisibility(h24 ? View.GONE : View.VISIBLE);
        }
        if (date != null) date.setText(HomeScreen.today());

        // Progress bar reflects the current minute's progression (seconds of this minute),
        // independent of showSeconds.
        int pct = Math.round(c.get(Calendar.SECOND) * 100f / 60f);
        if (progressLabel != null) progressLabel.setText(pct + "%");
        if (bar != null) {
            ViewGroup.LayoutParams lp = bar.getLayoutParams();
            int trackW = T.dp(act, 300);
            if (progressWrap != null) {
                // Before the first layout pass getWidth() returns 0, so the 300dp fallback is used
                // until the track has been measured.
                trackW = progressWrap.getWidth() - T.dp(act, 0);
                if (trackW <= 0) trackW = T.dp(act, 300);
            }
            // Example: trackW = 600 px and pct = 50 gives w = 300 px. The 4dp minimum on the next
            // line keeps a sliver of the bar visible at 0%.
            int w = Math.round(trackW * pct / 100f);
            lp.width = Math.max(T.dp(act, 4), w);
            bar.setLayoutParams(lp);
        }
    }

    private void toggleFullscreen() {
        View dv = act.getWindow().getDecorView();
        // Reads the current flag back from the decor view instead of keeping its own state, so
        // repeated taps alternate between fullscreen and visible.
        boolean full = (dv.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
        if (full) dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        else dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Removing the callback before posting means a repeated onShow never leaves two chains
     * running, which would otherwise render twice per second.
     */
    @Override public void onShow() { handler.removeCallbacks(tick); handler.post(tick); }
    /**
     * Restores the visible system UI so that fullscreen entered here does not carry over to other
     * screens.
     */
    @Override public void onHide() { handler.removeCallbacks(tick);
        act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); }

    @Override public View view() {
        // The tree is built only once. Later calls return the same root, and the fields keep
        // pointing at its views.
        if (root != null) return root;
        final MainActivity ctx = act;
        final ScrollView sc = Ui.scroller(ctx);
        LinearLayout col = Ui.column(ctx, 16, 0);
        col.addView(Ui.pageHead(ctx, "\u0627\u0644\u0633\u0627\u0639\u0629 \u0627\u0644\u0622\u0646", "\u0627\u0644\u0648\u0642\u062a \u0627\u0644\u062d\u0627\u0644\u064a \u0628\u062f\u0642\u0629 \u0639\u0627\u0644\u064a\u0629",
                new Ui.OnBack() { public void back() { act.backFromTool(); } }));

        // Big clock panel
        LinearLayout panel = Ui.panel(ctx);
        panel.setPadding(T.dp(ctx,16), T.dp(ctx,22), T.dp(ctx,16), T.dp(ctx,18));
        T.fixBar(ctx, panel, 22);
        // time row: ampm + time + seconds
        // Force LTR so the H:M:S order stays stable inside an RTL layout.
        LinearLayout timeRow = Ui.row(ctx);
        timeRow.setGravity(Gravity.CENTER_HORIZONTAL);
        timeRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ampm = T.tv(ctx, "\u0635", 16f, 0xFF64748B, 800);
        ampm.setPadding(0,0,T.dp(ctx,7),0);
        timeRow.addView(ampm, new LinearLayout.LayoutParams(-2, -2));
        big = T.tv(ctx, "00:00", 50f, 0xFF171D33, 900);
        big.setTextDirection(View.TEXT_DIRECTION_LTR);
        big.setGravity(Gravity.CENTER);
        timeRow.addView(big, new LinearLayout.LayoutParams(-2, -2));
        secs = T.tv(ctx, ":00", 20f, 0xFF6A3FE0, 900);
        secs.setTextDirection(View.TEXT_DIRECTION_LTR);
        secs.setGravity(Gravity.CENTER);
        secs.setPadding(T.dp(ctx,2),0,0,0);
        timeRow.addView(secs, new LinearLayout.LayoutParams(-2, -2));
        panel.addView(timeRow);
        date = T.tv(ctx, HomeScreen.today(), 12f, 0xFF64748B, 700);
        date.setGravity(Gravity.CENTER);
        date.setPadding(0, T.dp(ctx,8),0,0);
        panel.addView(date);
        // live badge
        Ui.Box liveRow = new Ui.Box(ctx);
        liveRow.setGravity(Gravity.CENTER);
        liveRow.setPadding(0, T.dp(ctx,10),0,0);
        liveRow.addView(Ui.badge(ctx, "\u25cf \u0645\u0628\u0627\u0634\u0631", 0xFF15803D, 0xFFE9F9EF, 0xFFC9F0D7));
        panel.addView(liveRow);
        // progress bar: label row (percent + caption) on top, track below.
        Ui.Box prog = new Ui.Box(ctx);
        prog.setOrientation(LinearLayout.VERTICAL);
        prog.setPadding(0, T.dp(ctx,16),0,0);
        ViewGroup labelRow = Ui.row(ctx);
        progressLabel = T.tv(ctx, "0%", 9f, 0xFF8B94A8, 700);
        // Pin LTR so the percent text isn't reordered.
        progressLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
        labelRow.addView(progressLabel);
        // This weighted spacer pushes the percent label and the caption to opposite ends of the
        // row.
        labelRow.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView capt = T.tv(ctx, "تقدم الدقيقة الحالية", 9f, 0xFF8B94A8, 700);
        labelRow.addView(capt);
        prog.addView(labelRow);
        // Track: force LTR so the inner fill always starts at the left and
        // grows rightward. In RTL layout direction the default inner placement
        // would be on the right.
        Ui.Box track = new Ui.Box(ctx);
        track.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        track.setBackground(T.box(ctx, 0xFFEEF1F8, 999));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, T.dp(ctx,7));
        tlp.topMargin = T.dp(ctx,5);
        track.setLayoutParams(tlp);
        bar = new View(ctx);
        bar.setBackground(T.brand(ctx, 999));
        // The 20dp starting width is replaced by the first render().
        track.addView(bar, new LinearLayout.LayoutParams(T.dp(ctx,20), T.dp(ctx,7)));
        prog.addView(track);
        // render() sizes the bar against this track's measured width.
        progressWrap = track;
        panel.addView(prog);
        Ui.fullWidth(panel, col);
        Ui.gap(ctx, col, 12);

        // Toggle pills
        LinearLayout toggles = Ui.row(ctx);
        toggles.addView(pill(ctx, 14, "\u0625\u062e\u0641\u0627\u0621 \u0627\u0644\u062b\u0648\u0627\u0646\u064a", new View.OnClickListener() {
            // Hides only the seconds view. The progress bar and label keep moving either way.
            @Override public void onClick(View v) { showSeconds = !showSeconds; render(); }
        }), new LinearLayout.LayoutParams(0, -2, 1));
        toggles.addView(new View(ctx), new LinearLayout.LayoutParams(T.dp(ctx,7), 1));
        // 24-hour pill: the label names the mode it switches to; the choice is persisted.
        final LinearLayout t24 = pill(ctx, 1, h24 ? "12 \u0633\u0627\u0639\u0629" : "24 \u0633\u0627\u0639\u0629", null);
        // Index 1 is the label, since pill() adds the icon first.
        final TextView t24L = (TextView) t24.getChildAt(1);
        t24.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            h24 = !h24;
            act.getSharedPreferences("xceed",0).edit().putBoolean("clock24", h24).apply();
            t24L.setText(h24 ? "12 \u0633\u0627\u0639\u0629" : "24 \u0633\u0627\u0639\u0629");
            render(); } });
        toggles.addView(t24, new LinearLayout.LayoutParams(0, -2, 1));
        toggles.addView(new View(ctx), new LinearLayout.LayoutParams(T.dp(ctx,7), 1));
        toggles.addView(pill(ctx, 9, "\u0645\u0644\u0621 \u0627\u0644\u0634\u0627\u0634\u0629", new View.OnClickListener() {
            @Override public void onClick(View v) { toggleFullscreen(); }
        }), new LinearLayout.LayoutParams(0, -2, 1));
        Ui.fullWidth(toggles, col);
        Ui.gap(ctx, col, 12);

        // Info card
        LinearLayout info = Ui.panel(ctx);
        info.addView(Ui.sectionTitle(ctx, "\u0645\u0648\u0627\u0639\u064a\u062f \u0633\u0631\u064a\u0639\u0629"));
        // The offset line and the DST badge are computed once, when the tree is built; render()
        // never updates them.
        info.addView(infoRow(ctx, "\u062a\u0648\u0642\u064a\u062a \u0627\u0644\u0642\u0627\u0647\u0631\u0629", cairoOffsetLine(), cairoDst() ? "\u0635\u064a\u0641\u064a" : "\u0634\u062a\u0648\u064a"));
        info.addView(infoRow(ctx, "\u0627\u0644\u062a\u0627\u0631\u064a\u062e", HomeScreen.today(), "\u0627\u0644\u064a\u0648\u0645"));
        Ui.fullWidth(info, col);
        Ui.gap(ctx, col, 14);

        TextView f = T.tv(ctx, "Xceed & \u0645\u0635\u0631 \u0627\u0644\u0631\u0642\u0645\u064a\u0629", 8.5f, 0xFF94A3B8, 700);
        f.setGravity(Gravity.CENTER);
        Ui.fullWidth(f, col);

        sc.addView(col, new ViewGroup.LayoutParams(-1, -2));
        root = sc;
        // Runs once right away so the placeholder texts and the 20dp bar are replaced before the
        // first tick.
        render();
        return root;
    }
}
