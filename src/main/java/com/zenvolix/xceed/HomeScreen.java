/*
 * Builds the home tab as one cached scroll view: a notice banner, a greeting row, a header card
 * with a live clock and bell, and a grid of service cards. view() creates the widgets once and
 * stores them in fields, and refreshGreeting() and applyConfig() later update those fields, so
 * both depend on view() having run. While the screen is shown, a main-thread Handler reschedules a
 * one-second clock tick and a three-minute config sync, and onHide() cancels both. applyConfig()
 * reads the stored HomeConfig, drops three built-in service keys, lays out available cards in
 * equal-height pairs through EqualRow, and appends full-width rows for cards marked as coming
 * later. Each card's identity comes from key(), which reduces its link to the last path segment.
 */
package com.zenvolix.xceed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** Home screen: notice banner, greeting, header with clock, and the service cards. */
public class HomeScreen implements Screen {

    /**
     * Host activity, used both as the Context for every widget and to switch tabs from card
     * clicks.
     */
    private final MainActivity act;
    /**
     * Cached result of view(); once set, later view() calls return it instead of rebuilding.
     */
    private View root;
    /**
     * Written every second by tick; they stay null until view() builds the header, which is why
     * tick checks them.
     */
    private TextView clockChip, clockAp;
    private TextView greetTv;
    private LinearLayout greetRow;
    private TextView greetChip;
    private View greetGap;
    /**
     * Banner, its spacer and its text view; applyConfig() shows or hides the first two together
     * and rewrites the text.
     */
    private LinearLayout notice;
    private View noticeGap;
    private TextView nt;
    /**
     * Container that applyConfig() empties and refills on every call.
     */
    private LinearLayout gridHolder;

    public HomeScreen(MainActivity a) { this.act = a; }

    /** Shows the greeting row (first name + unread count) only when signed in with a saved name. */
    private void refreshGreeting() {
        // Guards calls made before view() has created the greeting widgets.
        if (greetRow == null) return;
        MainActivity a = act;
        SharedPreferences p = a.getSharedPreferences(
                "xceed", Context.MODE_PRIVATE);
        String name = p.getString("prof_name", "");
        // Both a session and a non-blank saved name are required; if either is missing, the row
        // and its spacer are hidden together.
        boolean show = Qs.hasSession()
                && !name.trim().isEmpty();
        greetRow.setVisibility(show ? LinearLayout.VISIBLE
                : LinearLayout.GONE);
        greetGap.setVisibility(show ? LinearLayout.VISIBLE
                : LinearLayout.GONE);
        if (!show) return;
        // Trimming first keeps leading spaces from producing an empty first token, e.g. "  Ann Lee
        // " gives "Ann".
        String first = name.trim().split("\\s+")[0];
        greetTv.setText(T.rtl("\u0645\u0631\u062d\u0628\u064b\u0627\u060c " + first));
        // Read on every call, so the chip reflects the count at the moment the screen is shown.
        int n = Notif.unread(a);
        greetChip.setVisibility(n > 0 ? LinearLayout.VISIBLE
                : LinearLayout.GONE);
        // The text is set even when the chip is hidden at zero; one wording is used for exactly
        // one notification and the other for any other count.
        greetChip.setText(n + (n == 1 ? " \u0625\u0634\u0639\u0627\u0631 \u062c\u062f\u064a\u062f"
                : " \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u062c\u062f\u064a\u062f\u0629"));
    }

    /**
     * Self-rescheduling loop: onShow() posts it immediately, so a sync runs on open and then every
     * 180,000 ms, with applyConfig() passed in to rebuild the view.
     */
    private final Runnable syncTick = new Runnable() {
        @Override public void run() {
            HomeConfig.sync(act, false, () -> applyConfig(), null);
            h.postDelayed(this, 180_000);   // refresh the cache every 3 min
        }
    };

    /**
     * Bound to the main looper, so both runnables run on the UI thread and may touch views
     * directly.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 1000 ms to keep the header clock's digits and AM/PM current.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (clockChip != null) clockChip.setText(ClockScreen.hm12Digits());
            if (clockAp != null) clockAp.setText(ClockScreen.ampm());
            h.postDelayed(this, 1000);
        }
    };

    @Override public void onShow() {
        refreshGreeting();   // اسم العميل + جرس الإشعارات
        // Removing before posting keeps a single chain; without it, each repeated onShow() would
        // start another loop ticking in parallel.
        h.removeCallbacks(tick);   // ساعة هادئة: ثانية واحدة كافية
        h.post(tick);
        // Pull the dashboard config when the home screen opens, and every
        // 3 min while it's open.
        h.removeCallbacks(syncTick);
        h.post(syncTick);
    }
    /**
     * Both loops reschedule themselves, so they keep running while the screen is hidden unless
     * they are removed here.
     */
    @Override public void onHide() { h.removeCallbacks(tick); h.removeCallbacks(syncTick); }

    @Override public void onRefresh(Runnable done) {
        // Manual refresh path: passes true where the periodic sync passes false, and hands done on
        // to HomeConfig.sync.
        HomeConfig.sync(act, true, () -> applyConfig(), done);
    }

    // ================= data-driven cards (read/edit via the admin dashboard) ==========

    /** Apply the fetched home config (banner + cards) into the live view. */
    private void applyConfig() {
        // Reads the config through HomeConfig.load each time; the notice, nt and gridHolder fields
        // used below must already exist.
        HomeConfig cfg = HomeConfig.load(act);
        MainActivity a = act;   // Context
        notice.setVisibility(cfg.noticeShown ? LinearLayout.VISIBLE : LinearLayout.GONE);
        noticeGap.setVisibility(cfg.noticeShown ? LinearLayout.VISIBLE : LinearLayout.GONE);
        nt.setText(T.rtl(cfg.noticeText));

        // A full rebuild on each call, so repeated syncs replace the cards rather than appending
        // duplicates.
        gridHolder.removeAllViews();

        // The three built-in services (updates / qs / swapx) are not shown in this grid.
        ArrayList<HomeConfig.Card> live = new ArrayList<>();
        ArrayList<HomeConfig.Card> soon = new ArrayList<>();
        for (HomeConfig.Card c : cfg.cards) {
            String k = key(c);
            // The match uses key(), so a card whose link ends in "/qs" is dropped whatever its
            // title says.
            if (k.equals("updates") || k.equals("qs")
                    || k.equals("swapx")) continue; // الزرائر الأساسية الثلاثة
            // Both lists keep the order the config gives.
            if (c.soon) soon.add(c); else live.add(c);
        }
        // Steps two at a time; with 5 live cards, i=0 pairs cards 0 and 1, i=2 pairs 2 and 3, and
        // i=4 puts card 4 alone, with a 10 dp gap before each row after the first.
        for (int i = 0; i < live.size(); i += 2) {
            if (i > 0) Ui.gap(a, gridHolder, 10);
            if (i + 1 < live.size()) {                       // pair → both cards; tallest sets the height
                EqualRow row = new EqualRow(a);
                row.addView(cardFor(a, live.get(i)),     new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                // Fixed 10 dp spacer between the two weighted halves.
                row.addView(new View(a), new LinearLayout.LayoutParams(T.dp(a, 10), 1));
                row.addView(cardFor(a, live.get(i + 1)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                Ui.fullWidth(row, gridHolder);
            } else {                                         // odd count → last card on its own row
                LinearLayout only = cardFor(a, live.get(i));
                // setMinimumHeight replaces the 124 dp floor that card() set, so a lone card's
                // minimum becomes 96 dp.
                only.setMinimumHeight(T.dp(a, 96));
                Ui.fullWidth(only, gridHolder);
            }
        }
        for (HomeConfig.Card c : soon) {
            // A gap is added only when something is already above, so no empty gap leads the list
            // when there are no live cards.
            if (gridHolder.getChildCount() > 0) Ui.gap(a, gridHolder, 10);
            Ui.fullWidth(soonRow(a, c), gridHolder);
        }
    }

    /** Build a live grid card from the dashboard config (e.g. a new card). */
    private LinearLayout cardFor(Context a, HomeConfig.Card c) {
        // Defaults for the generic icon and violet colours; every branch below overwrites them.
        int ico = 9;
        int ibg = 0xFFF2EDFF, cc = 0xFF7C3AED; // default = violet
        View.OnClickListener click;
        String k = key(c);
        // Built-in cards get icon + color by kind; other cards follow the
        // dashboard color.
        if (k.equals("sla"))       { click = go(2); ico = 2; ibg = 0xFFF2EDFF; cc = 0xFF7C3AED; }
        else if (k.equals("time")) { click = go(1); ico = 1; ibg = 0xFFE6F7FB; cc = 0xFF0891B2; }
        else if (k.equals("updates")) { click = go(3); ico = 3; ibg = 0xFFE9F0FF; cc = 0xFF2563EB; }
        else if (k.equals("qs"))   { click = go(5); ico = 4; ibg = 0xFFE9F9EF; cc = 0xFF16A34A; }
        else {
            // Any colour name not listed, including null, falls through to violet, because the
            // literal's equals() handles null.
            int b; int f;
            if ("cyan".equals(c.color))       { b = 0xFFE6F7FB; f = 0xFF0891B2; }
            else if ("green".equals(c.color)) { b = 0xFFE9F9EF; f = 0xFF16A34A; }
            else if ("amber".equals(c.color)) { b = 0xFFFDF3E3; f = 0xFFB45309; }
            else if ("blue".equals(c.color))  { b = 0xFFE9F0FF; f = 0xFF2563EB; }
            else                              { b = 0xFFF2EDFF; f = 0xFF7C3AED; } // default = violet
            ibg = b; cc = f;
            final String href = c.href;
            final Context actx = a;
            // If no app can handle the link or startActivity throws for any other reason, the card
            // falls back to the "not ready yet" dialog.
            click = v -> {
                try { actx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href))); }
                catch (Exception e) { soon(actx, c.title); }
            };
            ico = 9;   // dashboard-added cards keep the generic icon
        }
        // An empty badge gets the default available text, which the comparison below also relies
        // on.
        String tag = c.badge.isEmpty() ? "\u0645\u062a\u0627\u062d" : c.badge;   // default "متاح"
        // A card with an empty link counts as unavailable, so the click listener built above only
        // ever sees a non-empty href.
        if (c.dimmed || c.href.isEmpty()) {
            // Dimmed or link-less cards render faded with an amber badge: "متوقف",
            // unless it's a soon card with its own badge. Tapping one only explains
            // its state.
            String shownTag = (!c.soon || tag.equals("\u0645\u062a\u0627\u062d"))
                    ? "\u0645\u062a\u0648\u0642\u0641" : tag;
            LinearLayout lc = card(a, c.title, c.desc, ico, cc, ibg,
                    shownTag, 0xFF9A5B00, 0xFFFDF1DC, 0xFFF6E2BD, new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Chooses one of two toasts by checking the raw badge for a given
                            // word, not the computed shownTag.
                            String why = c.badge.contains("\u0642\u0631\u064a\u0628")
                                    ? "\u0627\u0644\u062e\u062f\u0645\u0629 \u0633\u062a\u062a\u0648\u0641\u0631 \u0642\u0631\u064a\u0628\u064b\u0627"
                                    : "\u0627\u0644\u062e\u062f\u0645\u0629 \u0645\u062a\u0648\u0642\u0641\u0629 \u062d\u0627\u0644\u064a\u064b\u0627";
                            Toast.makeText(a, why, Toast.LENGTH_SHORT).show();
                        }
                    });
            lc.setAlpha(0.5f);   // دقيقة باهتة
            return lc;
        }
        // soon cards get an amber badge, live cards a green "●" badge
        if (c.soon) return card(a, c.title, c.desc, ico, cc, ibg,
                tag, 0xFF9A5B00, 0xFFFDF1DC, 0xFFF6E2BD, click);
        // Available cards get a green badge with a bullet prefix.
        return card(a, c.title, c.desc, ico, cc, ibg,
                "\u25CF " + tag, 0xFF15803D, 0xFFE9F9EF, 0xFFC9F0D7, click);
    }

    private LinearLayout.LayoutParams cardLp(Context a) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, T.dp(a, 134));
    }

    /** Click listener that opens the given tab. */
    private View.OnClickListener go(int tab) {
        // Opens the numbered tab, passing false as the second argument to act.go.
        return v -> act.go(tab, false);
    }

    /** Card identity: last path segment of the link, else derived from the title. */
    private static String key(HomeConfig.Card c) {
        // Example: "/svc/Time/?t=1" loses the query to give "/svc/Time/", loses the trailing
        // slash, keeps "Time" after the last '/', and becomes "time".
        String href = c.href;
        int q = href.indexOf('?');
        if (q >= 0) href = href.substring(0, q);
        while (href.endsWith("/")) href = href.substring(0, href.length() - 1);
        int s = href.lastIndexOf('/');
        if (s >= 0) href = href.substring(s + 1);
        String k = href.toLowerCase();
        if (!k.isEmpty()) return k;
        // Used when the link yields no segment, e.g. an empty href or one that is only slashes.
        return HomeConfig.keyFromTitle(c.title);
    }

    /**
     * Shared by soon rows and by failed link launches; the button only dismisses the dialog.
     */
    private void soon(Context a, String which) {
        new AlertDialog.Builder(a)
                .setTitle(which)
                .setMessage("الخدمة دي لسه بتتجهز وهتيجي في تحديث قادم.")
                .setPositiveButton("تم", (d, w) -> d.dismiss())
                .show();
    }

    /** Full-width row for a card that isn't available yet; tapping it explains that. */
    private LinearLayout soonRow(Context a, HomeConfig.Card c) {
        // Compact single-line layout for soon cards; tapping always shows the dialog whatever its
        // link, and dimmed rows fade to 0.6 rather than the 0.5 used in cardFor().
        LinearLayout r = Ui.row(a);
        r.setBackground(T.boxLine(a, 0x8CFFFFFF, 18, 0x476A3FE0, 1));
        r.setPadding(T.dp(a, 14), T.dp(a, 11), T.dp(a, 14), T.dp(a, 11));
        Ui.Box ib = new Ui.Box(a);
        ib.setBackground(T.box(a, 0xFFF2EDFF, 10));
        ib.setGravity(Gravity.CENTER);
        ib.addView(new Icons(a, 9, 0xFF7C3AED),
                new LinearLayout.LayoutParams(T.dp(a, 15), T.dp(a, 15)));
        r.addView(ib, new LinearLayout.LayoutParams(T.dp(a, 30), T.dp(a, 30)));
        Ui.Box txt = new Ui.Box(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(0, 0, T.dp(a, 12), 0);
        txt.addView(T.tv(a, c.title, 11.5f, 0xFF0F172A, 800));
        txt.addView(T.tv(a, c.desc, 9f, 0xFF64748B, 600));
        r.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(Ui.badge(a, c.badge.isEmpty() ? "\u0642\u0631\u064a\u0628\u0627\u064b" : c.badge,
                0xFF9A5B00, 0xFFFDF1DC, 0xFFF6E2BD));
        if (c.dimmed) r.setAlpha(0.6f);
        r.setClickable(true);
        r.setOnClickListener(v -> soon(a, c.title));
        return r;
    }

    private LinearLayout card(Context a, String name, String desc,
                              int icon, int iconColor, int iconBg, View.OnClickListener click) {
        // Shortcut that supplies the green available badge and its colours.
        return card(a, name, desc, icon, iconColor, iconBg,
                "\u25CF \u0645\u062A\u0627\u062D", 0xFF15803D, 0xFFE9F9EF, 0xFFC9F0D7, click); // زر أخضر واضح (سنجل)
    }

    // A tall "capsule" card: header row (icon + arrow), then bold title, soft
    // 2-line description, and the status badge anchored to the bottom.
    private LinearLayout card(Context a, String name, String desc,
                              int icon, int iconColor, int iconBg,
                              String tag, int tagFg, int tagBg, int tagStroke,
                              View.OnClickListener click) {
        // The min-height floor, fixed two-line text and weighted spacer make cards with short text
        // line up with their neighbours.
        Ui.Box c = new Ui.Box(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(T.popCard(a, Color.WHITE));   // ★ ظل واضح + حد داكن لبروز التفاصيل
        c.setPadding(T.dp(a, 12), T.dp(a, 11), T.dp(a, 12), T.dp(a, 11));
        T.glow(c, 3);
        T.addBar(a, c, 11);                              // accent bar
        c.setMinimumHeight(T.dp(a, 124));   // soft floor; pair cards match a tall sibling anyway
        c.setOnClickListener(click);
        c.setClickable(true);
        T.pressFx(c);

        // top row: icon ring … arrow chip
        LinearLayout head = Ui.row(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Ui.Box ring = new Ui.Box(a);
        ring.setBackground(T.box(a, iconBg, 11));
        T.glow(ring, 2);
        ring.setGravity(Gravity.CENTER);
        ring.addView(new Icons(a, icon, iconColor),
                new LinearLayout.LayoutParams(T.dp(a, 18), T.dp(a, 18)));
        head.addView(ring, new LinearLayout.LayoutParams(T.dp(a, 34), T.dp(a, 34)));
        head.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1)); // push chip to the far end
        Ui.Box chip = new Ui.Box(a);
        chip.setBackground(T.brand(a, 9));
        chip.setGravity(Gravity.CENTER);
        chip.addView(new Icons(a, 11, 0xFFFFFFFF),
                new LinearLayout.LayoutParams(T.dp(a, 11), T.dp(a, 11)));
        head.addView(chip, new LinearLayout.LayoutParams(T.dp(a, 24), T.dp(a, 24)));
        c.addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = T.tv(a, name, 11.5f, 0xFF0F172A, 800);
        // Exactly two lines whatever the text length, so titles take the same space in every card
        // and longer ones end in an ellipsis.
        title.setMinLines(2);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, T.dp(a, 10), 0, 0);
        c.addView(title);

        TextView d = T.tv(a, desc, 9f, 0xFF64748B, 600);
        d.setMinLines(2);
        d.setMaxLines(2);
        d.setEllipsize(TextUtils.TruncateAt.END);
        d.setPadding(0, T.dp(a, 3), 0, 0);
        c.addView(d);

        // Weight 1 takes up any extra height when EqualRow stretches this card, which keeps the
        // badge at the bottom.
        c.addView(new View(a), new LinearLayout.LayoutParams(1, 0, 1));      // flexible gap
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = T.dp(a, 8);
        c.addView(Ui.badge(a, tag, tagFg, tagBg, tagStroke), bp);
        return c;
    }

    /** Today's date in Cairo time, in Arabic: weekday، day month year. */
    static String today() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        String[] days = {"\u0627\u0644\u0623\u062d\u062f", "\u0627\u0644\u0627\u062b\u0646\u064a\u0646",
                "\u0627\u0644\u062b\u0644\u0627\u062b\u0627\u0621", "\u0627\u0644\u0623\u0631\u0628\u0639\u0627\u0621",
                "\u0627\u0644\u062e\u0645\u064a\u0633", "\u0627\u0644\u062c\u0645\u0639\u0629",
                "\u0627\u0644\u0633\u0628\u062a"};
        String[] months = {"\u064a\u0646\u0627\u064a\u0631", "\u0641\u0628\u0631\u0627\u064a\u0631",
                "\u0645\u0627\u0631\u0633", "\u0623\u0628\u0631\u064a\u0644", "\u0645\u0627\u064a\u0648",
                "\u064a\u0648\u0646\u064a\u0648", "\u064a\u0648\u0644\u064a\u0648", "\u0623\u063a\u0633\u0637\u0633",
                "\u0633\u0628\u062a\u0645\u0628\u0631", "\u0623\u0643\u062a\u0648\u0628\u0631",
                "\u0646\u0648\u0641\u0645\u0628\u0631", "\u062f\u064a\u0633\u0645\u0628\u0631"};
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting one indexes days[0..6]; MONTH is
        // already 0-based for months[].
        return days[cal.get(Calendar.DAY_OF_WEEK) - 1] + "\u060c " + cal.get(Calendar.DAY_OF_MONTH) + " "
                + months[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR);
    }

    /** Holds two half-width cards side by side and re-measures the shorter one
     *  so both get the taller one's height. */
    private static class EqualRow extends LinearLayout {
        /**
         * RTL direction puts the first card added on the right; baseline alignment is off so text
         * baselines don't shift the children.
         */
        EqualRow(Context c) { super(c); setOrientation(HORIZONTAL); setLayoutDirection(LAYOUT_DIRECTION_RTL);
            setBaselineAligned(false); }
        @Override protected void onMeasure(int wSpec, int hSpec) {
            // First lets LinearLayout measure normally, then stretches any shorter child to the
            // tallest child's height.
            super.onMeasure(wSpec, hSpec);
            int max = 0;
            for (int i = 0; i < getChildCount(); i++)
                max = Math.max(max, getChildAt(i).getMeasuredHeight());
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                int ch = c.getMeasuredHeight();
                // Children measured at width 0 or 1 are skipped; others are re-measured at their
                // own width and exactly max in height.
                if (ch != max && c.getMeasuredWidth() > 1)
                    c.measure(
                            MeasureSpec.makeMeasureSpec(c.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY));
            }
            // The row's own height becomes the tallest child plus vertical padding, matching the
            // re-measured children.
            setMeasuredDimension(getMeasuredWidth(), max + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override public View view() {
        // Built only once; the fields set below are reused by every later refresh.
        if (root != null) return root;
        MainActivity a = act;
        ScrollView sv = Ui.scroller(a);
        LinearLayout col = Ui.column(a, 16, 10);

        // Notice banner; its text and visibility come from the dashboard config.
        notice = Ui.row(a);
        notice.setBackground(T.brand(a, 13));
        notice.setPadding(T.dp(a, 12), T.dp(a, 9), T.dp(a, 12), T.dp(a, 9));
        notice.setElevation(T.dp(a, 2));
        View bdot = new View(a); bdot.setBackground(T.box(a, 0xFFA7F3D0, 999));
        LinearLayout.LayoutParams bdl = new LinearLayout.LayoutParams(T.dp(a, 6), T.dp(a, 6));
        // The left margin separates the dot from the text.
        bdl.leftMargin = T.dp(a, 8); notice.addView(bdot, bdl);
        // applyConfig() later overwrites this with cfg.noticeText.
        nt = T.tv(a,
                "بعض الخدمات تحت التطوير — للمساعدة 01000000000",
                10.5f, 0xFFFFFFFF, 700);
        notice.addView(nt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Ui.fullWidth(notice, col);
        noticeGap = new View(a);
        col.addView(noticeGap, new LinearLayout.LayoutParams(1, T.dp(a, 11)));

        // Greeting with unread-notification count
        greetRow = Ui.row(a);
        greetRow.setGravity(Gravity.CENTER_VERTICAL);
        greetTv = T.tv(a, "", 14, 0xFF0F172A, 900);
        greetRow.addView(greetTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        greetChip = Ui.badge(a, "", 0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF);
        // Tapping the unread chip opens the notification panel.
        greetChip.setOnClickListener(v -> NotifPanel.showAll(act));   // يفتح الإشعارات مباشرة
        greetRow.addView(greetChip);
        Ui.fullWidth(greetRow, col);
        greetGap = new View(a);
        col.addView(greetGap, new LinearLayout.LayoutParams(1, T.dp(a, 10)));
        // Runs only after greetRow, greetTv, greetChip and greetGap all exist, so the row starts
        // in its correct state.
        refreshGreeting();

        // header: logo, titles, clock + bell
        LinearLayout head = Ui.row(a);
        head.setBackground(T.popCard(a, Color.WHITE));   // ★ ظل واضح + حد داكن لبروز التفاصيل
        T.glow(head, 3);
        head.setPadding(T.dp(a, 13), T.dp(a, 13), T.dp(a, 13), T.dp(a, 13));
        View logoHero = new Logo(a);
        logoHero.setElevation(T.dp(a, 3));   // raise the logo above the card
        head.addView(logoHero,
                new LinearLayout.LayoutParams(T.dp(a, 46), T.dp(a, 46)));
        Ui.Box titles = new Ui.Box(a);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(T.dp(a, 11), 0, T.dp(a, 11), 0);
        TextView hT = T.tv(a, "بوابة Xceed", 15, 0xFF0F172A, 900);
        hT.setMaxLines(2);                          // wrap to keep the logo+clock column fixed
        hT.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(hT);
        TextView hS = T.tv(a, "دعم عملاء Xceed & مصر الرقمية", 10, 0xFF64748B, 600);
        hS.setMaxLines(2);
        titles.addView(hS);
        // "متاح الآن" closes the title column, like the status chip
        LinearLayout hiRowC = Ui.row(a);
        hiRowC.setGravity(Gravity.CENTER_VERTICAL);
        hiRowC.setClipChildren(false);
        hiRowC.setClipToPadding(false);
        TextView hiTag = Ui.badge(a, "\u25cf متاح الآن", 0xFF15803D, 0xFFE9F9EF, 0xFFC9F0D7);
        LinearLayout.LayoutParams htg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        htg.topMargin = T.dp(a, 4);
        hiRowC.addView(hiTag, htg);
        titles.addView(hiRowC, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        head.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Purple clock pill: light background with a 1px border.
        Ui.Box chip = new Ui.Box(a);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(T.boxLine(a, 0xFFF2EDFF, 12, 0xFFE3D9FF, 1));
        chip.setPadding(T.dp(a, 8), T.dp(a, 7), T.dp(a, 8), T.dp(a, 8));
        // "الوقت الحالي" label
        TextView statusLbl = T.tv(a, "الوقت الحالي", 8.5f, 0xFF7C6BB0, 700);
        statusLbl.setMaxLines(1);
        statusLbl.setSingleLine(true);       // never wrap → keeps the pill short (not tall)
        statusLbl.setGravity(Gravity.CENTER);
        chip.setMinimumWidth(T.dp(a, 84)); // compact + stable width across updates
        chip.addView(statusLbl, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout timeRow = new LinearLayout(a);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // دايمًا: AM/PM يسار والأرقام يمين
        timeRow.setGravity(Gravity.CENTER);
        // Initial texts keep the clock from showing blank until the first tick runs.
        clockAp = T.tv(a, ClockScreen.ampm(), 11, 0xFF7C3AED, 900);
        clockAp.setPadding(0, 0, T.dp(a, 5), 0);
        timeRow.addView(clockAp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        clockChip = T.tv(a, ClockScreen.hm12Digits(), 15, 0xFF5B21B6, 900);
        clockChip.setTextDirection(View.TEXT_DIRECTION_LTR); // keep the digits left-to-right
        timeRow.addView(clockChip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams ctl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ctl.topMargin = T.dp(a, 2);
        chip.addView(timeRow, ctl);
        // الجرس تحت الوقت (رأسي)
        Ui.Box timeCol = new Ui.Box(a);
        timeCol.setOrientation(LinearLayout.VERTICAL);
        timeCol.setGravity(Gravity.CENTER_HORIZONTAL);
        timeCol.setClipChildren(false);
        timeCol.setClipToPadding(false);
        timeCol.addView(chip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The bell takes the unread count once, when the view is built.
        View bell = Ui.bellButton(a, Notif.unread(act),
                0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF, 34, null);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(bell.getLayoutParams());
        bl.topMargin = T.dp(a, 4);
        timeCol.addView(bell, bl);
        // Top gravity aligns the logo, titles and clock column to the card's top edge.
        head.setGravity(Gravity.TOP);
        head.addView(timeCol, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Ui.fullWidth(head, col);
        Ui.gap(act, col, 12);

        col.addView(Ui.sectionTitle(a, "الخدمات المتاحة والقادمة"));

        // Service cards, two per row, filled by applyConfig().
        gridHolder = new Ui.Box(a);
        gridHolder.setOrientation(LinearLayout.VERTICAL);
        Ui.fullWidth(gridHolder, col);
        // Must run after gridHolder, notice, noticeGap and nt are assigned, since applyConfig()
        // writes to all of them.
        applyConfig();   // builds the banner + 2×2 live grid + "soon" rows from the dashboard

        Ui.gap(act, col, 16);
        TextView foot = T.tv(a,
                "\u0635\u064f\u0645\u0650\u0651\u0645\u062a \u0627\u0644\u0628\u0648\u0627\u0628\u0629 \u0628\u0648\u0627\u0633\u0637\u0629 \u0633\u0627\u0645\u0631 \u0646\u0628\u064a\u0644\n\u062c\u0645\u064a\u0639 \u0627\u0644\u062e\u062f\u0645\u0627\u062a \u0645\u062c\u0627\u0646\u064a\u0629 \u0644\u0641\u0631\u064a\u0642 Xceed \u0648\u0645\u0635\u0631 \u0627\u0644\u0631\u0642\u0645\u064a\u0629",
                8.5f, 0xFF94A3B8, 700);
        foot.setGravity(Gravity.CENTER);
        foot.setLineSpacing(T.dp(a, 3), 1);
        Ui.fullWidth(foot, col);

        sv.addView(col, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Cached so the next view() call returns this same tree.
        root = sv;
        return root;
    }
}
