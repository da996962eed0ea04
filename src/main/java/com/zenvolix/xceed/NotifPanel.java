/*
 * Builds the notification UI from Notif's stored entries: a popup under the bell that shows only
 * the unread entries, and a dialog that lists every entry. show reads the list and the unread
 * count, then marks everything read and clears the bell badge before it builds any rows, so the
 * popup is the one place those entries appear as new. Each entry is a string array read as
 * timestamp, title, optional subtitle and optional ticket reference. Tapping a row that has a
 * reference closes the popup or dialog and opens that ticket. The static open field holds the
 * visible popup, so a second bell tap, close() or a row tap can dismiss it.
 */
package com.zenvolix.xceed;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotifPanel {
    /**
     * The popup currently on screen, or null; it is set only after showAtLocation succeeds and
     * cleared by close().
     */
    private static PopupWindow open;

    /**
     * Dismiss errors are swallowed, and the field is nulled either way, so a later show never sees
     * a stale popup.
     */
    static void close() {
        try { if (open != null) open.dismiss(); } catch (Throwable ignored) {}
        open = null;
    }

    /**
     * Hides the anchor's child view tagged "badge", if one exists, so the bell's count disappears
     * immediately.
     */
    private static void hideBadge(View bell) {
        try { View b = bell.findViewWithTag("badge"); if (b != null) b.setVisibility(View.GONE); } catch (Throwable ignored) {}
    }

    /** لوحة الإشعارات المنبثقة تحت الجرس. */
    public static void show(final MainActivity act, View anchor) {
        try {
            // Acts as a toggle: tapping the bell while the popup is open only dismisses it.
            if (open != null && open.isShowing()) { open.dismiss(); return; }
            List<String[]> all = Notif.items(act);
            // Clamps the stored unread counter to the list length so subList cannot throw; for
            // example, a counter of 5 with 3 stored entries gives 3.
            final int unread = Math.min(Notif.unread(act), all.size());
            final List<String[]> items = new ArrayList<String[]>(all.subList(0, unread)); // الجديدة فقط
            // The counter is reset only after the unread slice has been copied, so this popup
            // still shows those entries while the next open shows none.
            Notif.markRead(act);
            Ui.bellCount = 0; hideBadge(anchor);

            int sw = act.getResources().getDisplayMetrics().widthPixels;
            // Caps the panel at 330dp but keeps a 12dp margin on each side; a 320dp-wide screen
            // gives 296dp.
            int width = Math.min(T.dp(act, 330), sw - T.dp(act, 24));

            LinearLayout panel = new LinearLayout(act);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            panel.setBackground(T.boxLine(act, 0xFFFFFFFF, 20, 0xFFE3D9FF, 1));
            int p = T.dp(act, 12); panel.setPadding(p, p, p, T.dp(act, 8));

            // header: العنوان + بادج الجديد
            LinearLayout head = new LinearLayout(act);
            head.setGravity(Gravity.CENTER_VERTICAL); head.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            TextView title = T.tv(act, "الإشعارات", 13, 0xFF0F172A, 900);
            head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (unread > 0)
                head.addView(Ui.badge(act, unread + " جديد", 0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF));
            panel.addView(head, new LinearLayout.LayoutParams(-1, -2));
            panel.addView(new View(act), new LinearLayout.LayoutParams(-1, T.dp(act, 8)));

            // القايمة — الجديدة بس وتبقى اختفت بعد الاطلاع
            LinearLayout list = new LinearLayout(act);
            list.setOrientation(LinearLayout.VERTICAL);
            // An empty slice shows a two-line placeholder instead of rows, and it points the user
            // to the full list.
            if (items.isEmpty()) {
                TextView empty = T.tv(act, "مفيش إشعارات جديدة", 11.5f, 0xFF0F172A, 900);
                empty.setGravity(Gravity.CENTER); empty.setPadding(0, T.dp(act, 18), 0, T.dp(act, 2));
                list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
                TextView sub = T.tv(act, "كل إشعاراتك اتقرأت · القديمة في \"عرض الكل\"", 9, 0xFF64748B, 700);
                sub.setGravity(Gravity.CENTER); sub.setPadding(0, 0, 0, T.dp(act, 16));
                list.addView(sub, new LinearLayout.LayoutParams(-1, -2));
            }
            // At most 20 rows are built even when more entries are unread.
            for (int i = 0; i < items.size() && i < 20; i++) {
                final String[] it = items.get(i);
                // items holds exactly the first unread entries, so this is true for every row
                // built here, which gives each row the accented border and the dot.
                boolean isUnread = i < unread;
                LinearLayout row = new LinearLayout(act);
                row.setGravity(Gravity.CENTER_VERTICAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                row.setBackground(T.boxLine(act, isUnread ? 0xFFFBF9FF : 0xFFF8FAFF, 14, isUnread ? 0xFF7C3AED : 0x140F172A, isUnread ? 2 : 1));
                int rp = T.dp(act, 9); row.setPadding(rp, rp, rp, rp);

                // أيقونة حسب نوع الإشعار (رقم الأيقونة في Icons)
                int ico = it[1].contains("رد") ? 4 : it[1].contains("جديد") ? 17 : 19;
                int tint = ico == 4 ? 0xFF7C3AED : ico == 17 ? 0xFF16A34A : 0xFF2563EB;
                LinearLayout ic = new LinearLayout(act); ic.setGravity(Gravity.CENTER);
                ic.setBackground(T.boxLine(act, 0xFFF2EDFF, 11, 0xFFE3D9FF, 1));
                ic.addView(new Icons(act, ico, tint), new LinearLayout.LayoutParams(T.dp(act, 16), T.dp(act, 16)));
                row.addView(ic, new LinearLayout.LayoutParams(T.dp(act, 32), T.dp(act, 32)));

                LinearLayout txt = new LinearLayout(act); txt.setOrientation(LinearLayout.VERTICAL);
                txt.setPadding(0, 0, T.dp(act, 14), 0);
                TextView t = T.tv(act, it[1], 10.5f, 0xFF0F172A, 900); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END);
                txt.addView(t);
                // Every entry needs at least four elements; a shorter array throws here or below,
                // the outer catch swallows it, and no popup appears at all.
                if (!it[2].isEmpty()) { TextView b = T.tv(act, it[2], 9, 0xFF64748B, 700); b.setMaxLines(1); b.setEllipsize(TextUtils.TruncateAt.END); txt.addView(b); }
                TextView ti = T.tv(act, when(it[0]), 8.5f, 0xFF94A3B8, 700);
                ti.setPadding(0, T.dp(act, 2), 0, 0); txt.addView(ti);
                row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (isUnread) {
                    View dot = new View(act);
                    dot.setBackground(T.boxLine(act, 0xFF7C3AED, 5, 0xFF7C3AED, 0));
                    row.addView(dot, new LinearLayout.LayoutParams(T.dp(act, 8), T.dp(act, 8)));
                }
                // Only rows with a ticket reference are clickable; the popup is closed before the
                // ticket screen opens.
                if (!it[3].isEmpty()) row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    close(); QsScreen.openTicketFrom(act, it[3]);
                }});
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                rlp.bottomMargin = T.dp(act, 6);
                list.addView(row, rlp);
            }
            ScrollView sc = new ScrollView(act); sc.addView(list, new ViewGroup.LayoutParams(-1, -2));
            panel.addView(sc, new LinearLayout.LayoutParams(-1, -2));

            // فوتر: عرض الكل
            LinearLayout foot = new LinearLayout(act);
            foot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); foot.setGravity(Gravity.CENTER_VERTICAL);
            TextView allBtn = T.tv(act, "عرض الكل", 10.5f, 0xFF5B21B6, 900);
            allBtn.setPadding(T.dp(act, 8), T.dp(act, 8), T.dp(act, 8), T.dp(act, 8));
            // Closes the popup first so the dialog is not stacked on top of it.
            allBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                close();
                showAll(act);
            }});
            foot.addView(allBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            panel.addView(foot, new LinearLayout.LayoutParams(-1, -2));

            // Focusable with a transparent background and outside touch enabled, so a tap outside
            // or Back dismisses it.
            final PopupWindow pw = new PopupWindow(panel, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.setBackgroundDrawable(new ColorDrawable(0x00000000));
            pw.setOutsideTouchable(true);
            pw.setElevation(T.dp(act, 12));

            pw.setHeight(Math.min(T.dp(act, 470), act.getResources().getDisplayMetrics().heightPixels - T.dp(act, 120)));
            int[] loc = new int[2]; anchor.getLocationOnScreen(loc);
            // Centres the panel under the anchor, then clamps it to a 12dp screen margin; a 48dp
            // bell at x=0 with a 330dp panel gives 24-165=-141dp, which is raised to 12dp.
            int x = loc[0] + anchor.getWidth() / 2 - width / 2;
            x = Math.max(T.dp(act, 12), Math.min(x, sw - width - T.dp(act, 12)));
            // Places the panel 6dp below the anchor's bottom edge, in the screen coordinates
            // returned by getLocationOnScreen.
            int y = loc[1] + anchor.getHeight() + T.dp(act, 6);
            pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // يقعد على محتواه
            // TOP|LEFT gravity makes x and y absolute offsets from the decor view's top-left
            // corner, which matches the screen coordinates used above.
            pw.showAtLocation(act.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
            open = pw;
        } catch (Throwable ignored) {}
    }

    /** كل الإشعارات (الجديدة + اللي اتقرأت) في Dialog. */
    public static void showAll(final MainActivity act) {
        // Unlike show, this lists every stored entry, with no 20-row cap and no unread styling,
        // and it leaves the unread counter alone.
        try {
            final List<String[]> items = Notif.items(act);
            final Dialog d = new Dialog(act);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout box = new LinearLayout(act);
            box.setOrientation(LinearLayout.VERTICAL); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            box.setBackground(T.boxLine(act, 0xFFFFFFFF, 20, 0xFFE3D9FF, 1));
            int p = T.dp(act, 14); box.setPadding(p, p, p, T.dp(act, 8));
            box.addView(T.tv(act, "كل الإشعارات", 13, 0xFF0F172A, 900), new LinearLayout.LayoutParams(-1, -2));
            box.addView(new View(act), new LinearLayout.LayoutParams(-1, T.dp(act, 8)));
            LinearLayout list = new LinearLayout(act); list.setOrientation(LinearLayout.VERTICAL);
            if (items.isEmpty()) {
                TextView e = T.tv(act, "لا توجد إشعارات بعد", 11, 0xFF64748B, 700);
                e.setGravity(Gravity.CENTER); e.setPadding(0, T.dp(act, 18), 0, T.dp(act, 18));
                list.addView(e, new LinearLayout.LayoutParams(-1, -2));
            }
            for (int i = 0; i < items.size(); i++) {
                final String[] it = items.get(i);
                LinearLayout row = new LinearLayout(act); row.setOrientation(LinearLayout.VERTICAL);
                row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                row.setBackground(T.boxLine(act, 0xFFF8FAFF, 14, 0x140F172A, 1));
                int rp = T.dp(act, 10); row.setPadding(rp, rp, rp, rp);
                row.addView(T.tv(act, it[1], 10.5f, 0xFF0F172A, 900));
                if (!it[2].isEmpty()) row.addView(T.tv(act, it[2], 9, 0xFF64748B, 700));
                TextView ti = T.tv(act, when(it[0]), 8.5f, 0xFF94A3B8, 700);
                ti.setPadding(0, T.dp(act, 2), 0, 0); row.addView(ti);
                // The dialog is dismissed before the ticket opens, in the same way show closes its
                // popup.
                if (!it[3].isEmpty()) row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    d.dismiss(); QsScreen.openTicketFrom(act, it[3]);
                }});
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                rlp.bottomMargin = T.dp(act, 6);
                list.addView(row, rlp);
            }
            ScrollView sc = new ScrollView(act); sc.addView(list, new ViewGroup.LayoutParams(-1, -2));
            // Zero height with weight 1 lets the scroll area take whatever space remains between
            // the title and the close button inside the fixed dialog height.
            box.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
            TextView close = T.tv(act, "إغلاق", 10.5f, 0xFF5B21B6, 900);
            close.setGravity(Gravity.CENTER); close.setPadding(0, T.dp(act, 10), 0, T.dp(act, 8));
            close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { d.dismiss(); } });
            box.addView(close, new LinearLayout.LayoutParams(-1, -2));
            d.setContentView(box);
            // getWindow can return null, so sizing is skipped in that case and the dialog keeps
            // its default size.
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                int sw = act.getResources().getDisplayMetrics().widthPixels, sh = act.getResources().getDisplayMetrics().heightPixels;
                // Caps the dialog at 340dp by 560dp while leaving 24dp of width and 120dp of
                // height free; a 640dp-tall screen gives 520dp.
                d.getWindow().setLayout(Math.min(T.dp(act, 340), sw - T.dp(act, 24)),
                        Math.min(T.dp(act, 560), sh - T.dp(act, 120)));
            }
            d.show();
        } catch (Throwable ignored) {}
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm" stamp and formats its epoch millis with Qs.cairoText; any text
     * that fails to parse is returned unchanged.
     */
    public static String when(String ts) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(ts);
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            return Qs.cairoText(d.getTime());
        } catch (Exception e) { return ts; }
    }
}
