/*
 * Builds the admin users list as the completion callback for a users-page request. It parses user
 * rows from the response HTML and opens a page with back and refresh handlers. It adds a search
 * field and search, clear and export chips, then one panel per user with name, status, email,
 * role, ticket and last-login badges plus action chips. Each chip gets a small listener object
 * that holds this page and the row data it needs. Pager links come from the same HTML, and the
 * admin note goes last.
 */
package com.zenvolix.xceed;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class UsersPage implements QsScreen.Done {
    final QsScreen screen;
    final String path;

    UsersPage(QsScreen screen, String path) {
        this.screen = screen;
        this.path = path;
    }

    @Override
    public void ok(Object v) {
        // The callback value must be a Qs.Resp; any other type throws ClassCastException here.
        Qs.Resp r = (Qs.Resp) v;
        screen.mode = "admin_users";
        List<Qs.UserRow> users = Qs.parseUserRows(r.html);
        // The subtitle counts only rows parsed from this page, so 25 rows shows "25 في هذه
        // الصفحة".
        LinearLayout L = screen.newPage("المستخدمون", users.size() + " في هذه الصفحة", new UsersBack(this), new UsersRefresh(this));
        ViewGroup searchRow = Ui.row(screen.act);
        EditText search = screen.edit("", InputType.TYPE_CLASS_TEXT, false, false);
        if (!screen.userQuery.isEmpty()) search.setText(screen.userQuery);
        searchRow.addView(screen.withPlaceholder(search, "بحث بالاسم أو الإيميل"), new LinearLayout.LayoutParams(0, -2, 1));
        Ui.fullWidth(searchRow, L);
        Ui.gap(screen.act, L, 9f);
        ViewGroup actions = Ui.row(screen.act);
        actions.addView(screen.actChip("بحث", 0xff5b21b6, -1, 0xffe3d9ff, new UsersSearch(this, search)));
        // The clear chip appears only while a query is stored.
        if (!screen.userQuery.isEmpty()) actions.addView(screen.actChip("مسح", 0xff64748b, -1, 0x140f172a, new UsersClearSearch(this)), screen.gapLp());
        actions.addView(screen.actChip("تصدير CSV", 0xff5b21b6, -1, 0xffe3d9ff, new UsersExport(this)), screen.gapLp());
        Ui.fullWidth(actions, L);
        Ui.gap(screen.act, L, 10f);
        for (Qs.UserRow u : users) {
            LinearLayout row = Ui.panel(screen.act);
            ViewGroup top = Ui.row(screen.act);
            TextView nm = T.tv(screen.act, u.name.isEmpty() ? "—" : u.name, 12, 0xff0f172a, 900);
            top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            // Only the exact string "1" shows the active badge; any other value, including empty,
            // shows the banned badge.
            top.addView(u.active.equals("1") ? Ui.badge(screen.act, "نشط", 0xff15803d, 0xffe9f9ef, 0xffc9f0d7) : Ui.badge(screen.act, "محظور", 0xffb91c1c, 0xfffdecec, 0xfff8caca));
            Ui.fullWidth(top, row);
            TextView mail = T.tv(screen.act, u.email, 9.5f, 0xff64748b, 700);
            // Email text runs left to right but is aligned right to match the right-to-left
            // layout.
            mail.setTextDirection(View.TEXT_DIRECTION_LTR);
            mail.setGravity(Gravity.RIGHT);
            mail.setPadding(0, T.dp(screen.act, 4f), 0, 0);
            Ui.fullWidth(mail, row);
            // Map the Arabic role label to a role key
            String rk = u.role.contains("أدمن") || u.role.contains("ادمن") ? "admin" : (u.role.contains("ليدر") ? "leader" : (u.role.contains("أسيست") ? "assistant" : "agent"));
            // The checks run in order admin, leader, assistant, so a label matching none of them
            // falls back to agent.
            int[] col = QsScreen.roleColors(rk);
            // Strip leading dashes from the last-login text
            String last = u.last;
            while (last.startsWith("—") || last.startsWith("–") || last.startsWith("-")) last = last.substring(1).trim();
            // An empty value or the never-logged-in phrase both show the fixed never-logged-in
            // badge.
            boolean neverSeen = last.isEmpty() || last.contains("لم يسجل");
            QsScreen.Flow meta = new QsScreen.Flow(screen.act, 6);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
            mp.topMargin = T.dp(screen.act, 8f);
            meta.addView(Ui.badge(screen.act, QsScreen.roleName(rk), col[3], col[1], col[2]));
            // A right-to-left mark leads the badge, an empty ticket count shows as 0, and a
            // non-breaking space joins number and word.
            meta.addView(Ui.badge(screen.act, "\u200f" + QsScreen.L(u.tickets.isEmpty() ? "0" : u.tickets) + "\u00a0تذكرة", 0xff64748b, 0xfff8faff, 0x140f172a));
            meta.addView(Ui.badge(screen.act, neverSeen ? "لم يسجل دخول" : QsScreen.S(last), 0xff94a3b8, 0xfff8faff, 0x140f172a));
            row.addView(meta, mp);
            // The button row is added only when the user has a role form or an action form.
            if (u.roleForm != null || u.actForm != null) {
                LinearLayout btns = Ui.row(screen.act);
                btns.setPadding(0, T.dp(screen.act, 9f), 0, 0);
                if (u.roleForm != null) btns.addView(screen.actChip("تغيير الدور", 0xff5b21b6, -1, 0xffe3d9ff, new UserRoleClick(this, u)));
                if (u.actForm != null) for (Qs.Btn b : u.actForm.buttons) {
                    String n = b.name.toLowerCase();
                    boolean del = n.contains("delete") || b.label.contains("حذف");
                    // Only "unban" sets this flag, so a plain ban button leaves both flags false
                    // and falls back to the ban label.
                    boolean ban = n.contains("unban") || b.label.contains("فك");
                    String lab = b.label.isEmpty() ? (del ? "حذف" : (ban ? "فك الحظر" : "حظر")) : b.label;
                    // Removes other-symbol characters, unassigned code points and the U+FE0F
                    // variation selector, then trims.
                    lab = lab.replaceAll("[\\p{So}\\p{Cn}\\uFE0F]", "").trim();
                    // An emoji-only label falls back to a delete, unban or ban label.
                    if (lab.isEmpty()) lab = del ? "حذف" : (ban ? "فك الحظر" : "حظر");
                    // Delete chips get red colours and the rest grey; the listener receives both
                    // flags, the button and the user row.
                    btns.addView(screen.actChip(lab, del ? 0xffb91c1c : 0xff64748b, -1, del ? 0xfff8caca : 0x140f172a, new UserActionClick(this, del, ban, b, u)), screen.gapLp());
                }
                Ui.fullWidth(btns, row);
            }
            Ui.fullWidth(row, L);
            Ui.gap(screen.act, L, 9f);
        }
        // The empty-state panel is shown only when parsing found no rows.
        if (users.isEmpty()) {
            LinearLayout empty = Ui.panel(screen.act);
            empty.addView(T.tv(screen.act, "لا يوجد مستخدمون", 11, 0xff64748b, 700));
            Ui.fullWidth(empty, L);
        }
        // Pager links are read from the same response HTML, and UsersPager handles page changes.
        screen.addPager(L, r.html, "admin/users.php", new UsersPager(this));
        L.addView(screen.adminNote());
    }
}
