package com.zenvolix.xceed;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Builds the users page from a loaded response: search, action chips, one panel per user, then
 * pager and note.
 */
class QsScreen$56 implements QsScreen.Done {
    final QsScreen this$0;
    final String val$path;

    QsScreen$56(QsScreen screen, String path) {
        this$0 = screen;
        val$path = path;
    }

    @Override
    public void ok(Object v) {
        Qs.Resp r = (Qs.Resp) v;
        this$0.mode = "admin_users";
        List<Qs.UserRow> users = Qs.parseUserRows(r.html);
        // Back goes to the admin home; refresh reloads this same path.
        LinearLayout L = this$0.newPage("المستخدمون", users.size() + " في هذه الصفحة", new QsScreen$56$1(this), new QsScreen$56$2(this));
        ViewGroup searchRow = Ui.row(this$0.act);
        EditText search = this$0.edit("", InputType.TYPE_CLASS_TEXT, false, false);
        // Refill the box so a search survives the reload.
        if (!this$0.userQuery.isEmpty()) search.setText(this$0.userQuery);
        searchRow.addView(this$0.withPlaceholder(search, "بحث بالاسم أو الإيميل"), new LinearLayout.LayoutParams(0, -2, 1));
        Ui.fullWidth(searchRow, L);
        Ui.gap(this$0.act, L, 9f);
        ViewGroup actions = Ui.row(this$0.act);
        actions.addView(this$0.actChip("بحث", 0xff5b21b6, -1, 0xffe3d9ff, new QsScreen$56$3(this, search)));
        if (!this$0.userQuery.isEmpty()) actions.addView(this$0.actChip("مسح", 0xff64748b, -1, 0x140f172a, new QsScreen$56$4(this)), this$0.gapLp());
        actions.addView(this$0.actChip("تصدير CSV", 0xff5b21b6, -1, 0xffe3d9ff, new QsScreen$56$5(this)), this$0.gapLp());
        Ui.fullWidth(actions, L);
        Ui.gap(this$0.act, L, 10f);
        for (Qs.UserRow u : users) {
            LinearLayout row = Ui.panel(this$0.act);
            ViewGroup top = Ui.row(this$0.act);
            TextView nm = T.tv(this$0.act, u.name.isEmpty() ? "—" : u.name, 12, 0xff0f172a, 900);
            top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            // Only exactly "1" counts as active; any other value, empty included, shows the banned
            // badge.
            top.addView(u.active.equals("1") ? Ui.badge(this$0.act, "نشط", 0xff15803d, 0xffe9f9ef, 0xffc9f0d7) : Ui.badge(this$0.act, "محظور", 0xffb91c1c, 0xfffdecec, 0xfff8caca));
            Ui.fullWidth(top, row);
            TextView mail = T.tv(this$0.act, u.email, 9.5f, 0xff64748b, 700);
            // Left-to-right keeps address order inside the Arabic layout; right gravity keeps it
            // aligned.
            mail.setTextDirection(View.TEXT_DIRECTION_LTR);
            mail.setGravity(Gravity.RIGHT);
            mail.setPadding(0, T.dp(this$0.act, 4f), 0, 0);
            Ui.fullWidth(mail, row);
            // Map the Arabic role label to a role key
            String rk = u.role.contains("أدمن") || u.role.contains("ادمن") ? "admin" : (u.role.contains("ليدر") ? "leader" : (u.role.contains("أسيست") ? "assistant" : "agent"));
            int[] col = QsScreen.roleColors(rk);
            // Strip leading dashes from the last-login text
            String last = u.last;
            while (last.startsWith("—") || last.startsWith("–") || last.startsWith("-")) last = last.substring(1).trim();
            // Example: "— لم يسجل" strips to "لم يسجل" and counts as never seen, as does an empty
            // result.
            boolean neverSeen = last.isEmpty() || last.contains("لم يسجل");
            QsScreen.Flow meta = new QsScreen.Flow(this$0.act, 6);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
            mp.topMargin = T.dp(this$0.act, 8f);
            meta.addView(Ui.badge(this$0.act, QsScreen.roleName(rk), col[3], col[1], col[2]));
            // RLM keeps the count placed right in RTL text; the no-break space keeps number and
            // word together.
            meta.addView(Ui.badge(this$0.act, "\u200f" + QsScreen.L(u.tickets.isEmpty() ? "0" : u.tickets) + "\u00a0تذكرة", 0xff64748b, 0xfff8faff, 0x140f172a));
            meta.addView(Ui.badge(this$0.act, neverSeen ? "لم يسجل دخول" : QsScreen.S(last), 0xff94a3b8, 0xfff8faff, 0x140f172a));
            row.addView(meta, mp);
            // Buttons appear only if the row has a role form or an action form.
            if (u.roleForm != null || u.actForm != null) {
                LinearLayout btns = Ui.row(this$0.act);
                btns.setPadding(0, T.dp(this$0.act, 9f), 0, 0);
                if (u.roleForm != null) btns.addView(this$0.actChip("تغيير الدور", 0xff5b21b6, -1, 0xffe3d9ff, new QsScreen$56$6(this, u)));
                if (u.actForm != null) for (Qs.Btn b : u.actForm.buttons) {
                    String n = b.name.toLowerCase();
                    boolean del = n.contains("delete") || b.label.contains("حذف");
                    boolean ban = n.contains("unban") || b.label.contains("فك");
                    String lab = b.label.isEmpty() ? (del ? "حذف" : (ban ? "فك الحظر" : "حظر")) : b.label;
                    // Strip symbols, unassigned code points and U+FE0F: "🗑️ حذف" becomes "حذف".
                    lab = lab.replaceAll("[\\p{So}\\p{Cn}\\uFE0F]", "").trim();
                    // An emoji-only label falls back to a delete, unban or ban label.
                    if (lab.isEmpty()) lab = del ? "حذف" : (ban ? "فك الحظر" : "حظر");
                    btns.addView(this$0.actChip(lab, del ? 0xffb91c1c : 0xff64748b, -1, del ? 0xfff8caca : 0x140f172a, new QsScreen$56$7(this, del, ban, b, u)), this$0.gapLp());
                }
                Ui.fullWidth(btns, row);
            }
            Ui.fullWidth(row, L);
            Ui.gap(this$0.act, L, 9f);
        }
        if (users.isEmpty()) {
            LinearLayout empty = Ui.panel(this$0.act);
            empty.addView(T.tv(this$0.act, "لا يوجد مستخدمون", 11, 0xff64748b, 700));
            Ui.fullWidth(empty, L);
        }
        this$0.addPager(L, r.html, "admin/users.php", new QsScreen$56$8(this));
        L.addView(this$0.adminNote());
    }
}
