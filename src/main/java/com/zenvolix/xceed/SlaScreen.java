/*
 * Builds the SLA page once and caches it, then recomputes on demand. calc parses the start fields,
 * Sla turns them into a due moment and a working-day count, and Holidays supplies the listed
 * holidays. Every holiday change goes through changed, which redraws the list and repeats the
 * calculation. This covers the add, delete and reset buttons and syncs started by onShow or
 * onRefresh. view must run before calc, since calc reads fields that view creates.
 */
package com.zenvolix.xceed;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

// SLA calculator: receipt of a request → due moment and working days left, and the holiday list.
public class SlaScreen implements Screen {

    private final MainActivity act;
    private View root;
    /**
     * Null until view() builds the page.
     */
    private EditText dateIn, timeIn, holDate, holName;
    private TextView dueTv, leftTv;
    private LinearLayout holBox;

    public SlaScreen(MainActivity act) { this.act = act; }

    private EditText input(Context ctx, String text, String hint) {
        EditText e = new EditText(ctx);
        e.setText(text);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setTextSize(13);
        e.setTypeface(T.font(ctx, 700));
        e.setBackground(T.boxLine(ctx, T.SURFACE2, 12, T.LINE, 1));
        e.setPadding(T.dp(ctx, 11), T.dp(ctx, 8), T.dp(ctx, 11), T.dp(ctx, 8));
        return e;
    }

    private TextView button(Context ctx, String label, int bg, int fg, View.OnClickListener cb) {
        TextView b = T.tv(ctx, label, 10.5f, fg, 900);
        b.setGravity(Gravity.CENTER);
        b.setBackground(T.box(ctx, bg, 12));
        b.setPadding(T.dp(ctx, 12), T.dp(ctx, 9), T.dp(ctx, 12), T.dp(ctx, 9));
        b.setOnClickListener(cb);
        return b;
    }

    private void toast(String m) { Toast.makeText(act, m, Toast.LENGTH_SHORT).show(); }

    /** Reads the start fields ("yyyy-MM-dd" and "HH:mm", Cairo time) and shows the result. */
    private void calc() {
        // Date and time are joined with one space. A result of 0 is taken as unreadable input, and
        // the expected format is shown instead of a result.
        long start = Sla.parseIso(dateIn.getText().toString().trim() + " " + timeIn.getText().toString().trim());
        if (start == 0) { dueTv.setText("اكتب التاريخ والوقت بالشكل 2026-01-04 و 09:30"); leftTv.setText(""); return; }
        dueTv.setText(T.rtl("الموعد النهائي: " + Qs.cairoText(Sla.due(act, start))));
        // Days left depend on the current time passed in, so the same start can give different
        // counts on different runs.
        leftTv.setText("باقي " + Sla.daysLeft(act, start, System.currentTimeMillis()) + " يوم عمل");
    }

    private void fillHolidays() {
        // Returns early until view() has created holBox.
        if (holBox == null) return;
        holBox.removeAllViews();
        final List<String[]> list = Holidays.list(act);
        holBox.addView(Ui.sectionTitle(act, "العطلات الرسمية (" + list.size() + ")"));
        // Each entry is {date, name}, the same order the add handler stores it in.
        for (final String[] h : list) {
            LinearLayout r = Ui.row(act);
            r.setPadding(0, T.dp(act, 5), 0, T.dp(act, 5));
            Ui.Box col = new Ui.Box(act);
            col.setOrientation(LinearLayout.VERTICAL);
            col.addView(T.tv(act, h[1], 10.5f, T.TEXT, 800));
            col.addView(T.tv(act, Qs.ltr(h[0]), 9f, T.MUTED, 700));
            r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            r.addView(Ui.badge(act, "حذف", T.ROSE_TEXT, T.ROSE_SOFT, T.ROSE_LINE));
            // Child 1 is the delete badge added just above. remove(h) matches this same array
            // object, because String[] compares by identity; the list is then saved and the page
            // redrawn.
            r.getChildAt(1).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                list.remove(h); Holidays.save(act, list); fillHolidays(); calc(); } });
            Ui.fullWidth(r, holBox);
        }
    }

    @Override public void onShow() { Holidays.sync(act, false, this::changed, null); }
    @Override public void onHide() {}
    /**
     * Hands the pull-to-refresh done callback to the sync, where onShow passes null and false.
     */
    @Override public void onRefresh(Runnable done) { Holidays.sync(act, true, this::changed, done); }

    private void changed() { fillHolidays(); calc(); }

    @Override public View view() {
        // Built once. Later calls return the same tree, so typed fields and the shown result
        // survive switching away.
        if (root != null) return root;
        final MainActivity ctx = act;
        ScrollView sc = Ui.scroller(ctx);
        LinearLayout col = Ui.column(ctx, 16, 0);
        col.addView(Ui.pageHead(ctx, "حاسبة SLA", "مدة تنفيذ واستلام الخدمة",
                new Ui.OnBack() { public void back() { act.backFromTool(); } }));

        LinearLayout panel = Ui.panel(ctx);
        panel.addView(Ui.label(ctx, "تاريخ ووقت استلام الطلب (توقيت القاهرة)"));
        // Both formatters use Cairo time, so the prefilled current date and time are in the zone
        // the label names.
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.US), t = new SimpleDateFormat("HH:mm", Locale.US);
        d.setTimeZone(TimeZone.getTimeZone("Africa/Cairo")); t.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
        LinearLayout in = Ui.row(ctx);
        dateIn = input(ctx, d.format(new Date()), "2026-01-04");
        timeIn = input(ctx, t.format(new Date()), "09:30");
        // The date takes 3 parts of the row width and the time 2, with a 7dp spacer between.
        in.addView(dateIn, new LinearLayout.LayoutParams(0, -2, 3));
        in.addView(new View(ctx), new LinearLayout.LayoutParams(T.dp(ctx, 7), 1));
        in.addView(timeIn, new LinearLayout.LayoutParams(0, -2, 2));
        Ui.fullWidth(in, panel);
        Ui.gap(ctx, panel, 10);
        Ui.fullWidth(button(ctx, "احسب الموعد", T.PURPLE, 0xFFFFFFFF, new View.OnClickListener() {
            public void onClick(View v) { calc(); } }), panel);
        Ui.gap(ctx, panel, 10);
        dueTv = T.tv(ctx, "", 12f, T.PURPLE_DEEP, 900);
        leftTv = T.tv(ctx, "", 10.5f, T.GREEN_TEXT, 800);
        panel.addView(dueTv);
        panel.addView(leftTv);
        panel.addView(T.tv(ctx, Sla.WORKDAYS + " أيام عمل + " + Sla.EXTRA + " · الجمعة والسبت والعطلات لا تُحسب", 9f, T.MUTED, 700));
        Ui.fullWidth(panel, col);
        Ui.gap(ctx, col, 12);

        LinearLayout hol = Ui.panel(ctx);
        holBox = new Ui.Box(ctx);
        holBox.setOrientation(LinearLayout.VERTICAL);
        Ui.fullWidth(holBox, hol);
        Ui.gap(ctx, hol, 8);
        LinearLayout add = Ui.row(ctx);
        holDate = input(ctx, "", "2026-12-31");
        holName = input(ctx, "", "اسم العطلة");
        add.addView(holDate, new LinearLayout.LayoutParams(0, -2, 2));
        add.addView(new View(ctx), new LinearLayout.LayoutParams(T.dp(ctx, 7), 1));
        add.addView(holName, new LinearLayout.LayoutParams(0, -2, 3));
        Ui.fullWidth(add, hol);
        Ui.gap(ctx, hol, 8);
        LinearLayout btns = Ui.row(ctx);
        btns.addView(button(ctx, "إضافة عطلة", T.PURPLE, 0xFFFFFFFF, new View.OnClickListener() { public void onClick(View v) {
            String dt = holDate.getText().toString().trim(), nm = holName.getText().toString().trim();
            // Needs both the four-two-two digit shape and a nonzero parse at midnight. If either
            // fails, a toast is shown and nothing is added.
            if (!dt.matches("\\d{4}-\\d{2}-\\d{2}") || Sla.parseIso(dt + " 00:00") == 0) { toast("اكتب التاريخ بالشكل 2026-12-31"); return; }
            List<String[]> list = Holidays.list(act);
            // An empty name is stored as the generic label عطلة.
            list.add(new String[]{dt, nm.isEmpty() ? "عطلة" : nm});
            Holidays.save(act, list);
            holDate.setText(""); holName.setText("");
            changed(); } }), new LinearLayout.LayoutParams(0, -2, 1));
        btns.addView(new View(ctx), new LinearLayout.LayoutParams(T.dp(ctx, 7), 1));
        btns.addView(button(ctx, "استعادة الافتراضي", T.PURPLE_SOFT, T.PURPLE_DEEP, new View.OnClickListener() { public void onClick(View v) {
            // Restores the Holidays defaults, then redraws and recalculates like the other
            // buttons.
            Holidays.reset(act); changed(); } }), new LinearLayout.LayoutParams(0, -2, 1));
        Ui.fullWidth(btns, hol);
        Ui.fullWidth(hol, col);

        sc.addView(col, new ViewGroup.LayoutParams(-1, -2));
        root = sc;
        // First fill of the holiday list and result. It runs last because both need the fields
        // created above.
        changed();
        return root;
    }
}
