package com.zenvolix.xceed;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class QsScreen implements Screen {

    final MainActivity act;
    String mode = null;              // current page: "login" | "forgot" | "reset" | "register" | "loading" | "retry" | "notif" …
    private String listUrl = null;   // last list request, kept so "إعادة المحاولة" can replay it

    /**
     * Receives whatever the matching Job returned. In the reset flow that is always a JSONObject,
     * which the callback casts without checking.
     */
    interface Done { void ok(Object result); }
    private interface Job { Object run() throws Exception; }

    // ═══════════════════════════════════════════════════════════════║
    //  NOTIFICATIONS                                                ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showNotifications() {
        mode = "notif";
        java.util.List<String[]> list = Notif.items(act);
        int fresh = Notif.unread(act);
        LinearLayout page = newPage("الإشعارات",
                list.isEmpty() ? "مفيش جديد" : ((fresh > 0 ? fresh + " جديد · " : "") + list.size() + " إشعار"),
                new Ui.OnBack() { public void back() { act.go(0, false); } },
                new Runnable() { public void run() { refreshNotifs(); } });
        // Viewing the list == catching up: clear the bell badge now (newest stays highlighted).
        Notif.markRead(act);
        Ui.bellCount = 0;

        if (list.isEmpty()) {
            android.widget.LinearLayout box = Ui.panel(act);
            box.setGravity(Gravity.CENTER);
            box.setPadding(T.dp(act,16), T.dp(act,30), T.dp(act,16), T.dp(act,30));
            T.fixBar(act, box, 30);
            // Soft rounded icon medallion.
            android.widget.LinearLayout med = new android.widget.LinearLayout(act);
            med.setGravity(Gravity.CENTER);
            med.setBackground(T.boxLine(act, 0xFFF2EDFF, 28, 0xFFE3D9FF, 1));
            med.addView(new Icons(act, 24, 0xFF7C3AED),
                    new android.widget.LinearLayout.LayoutParams(T.dp(act,30), T.dp(act,30)));
            box.addView(med, new android.widget.LinearLayout.LayoutParams(T.dp(act,56), T.dp(act,56)));
            TextView t1 = T.tv(act, "مفيش إشعارات", 12.5f, 0xFF0F172A, 900);
            t1.setGravity(Gravity.CENTER); t1.setPadding(0, T.dp(act,10), 0, T.dp(act,3));
            box.addView(t1);
            TextView t2 = T.tv(act, "لما يجيلك رد على استفسار أو تتغير حالته هتلاقيه هنا.", 10f, 0xFF64748B, 700);
            t2.setGravity(Gravity.CENTER); box.addView(t2);
            Ui.fullWidth(box, page);
        }

        // Formatted with Locale.US so the digits match the ASCII date prefix compared below. The
        // date is in the device's default time zone.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        String groupLabel = null;
        for (int i = 0; i < list.size(); i++) {
            final String[] n = list.get(i);
            // A group title is added only when the label changes. This expects the items ordered
            // newest first, so "today" rows come before older ones.
            String grp = n[0].startsWith(today) ? "اليوم" : "قبل كده";
            if (!grp.equals(groupLabel)) { page.addView(Ui.sectionTitle(act, grp)); groupLabel = grp; }
            // Unread items are taken to be the first fresh entries of the list. For example, fresh
            // = 2 highlights rows 0 and 1 only.
            boolean isNew = i < fresh;

            LinearLayout row = Ui.panel(act);
            row.setBackground(T.boxLine(act, isNew ? 0xFFFBF9FF : 0xFFFFFFFF, 22, isNew ? 0xFF7C3AED : 0x140F172A, isNew ? 2 : 1));
            android.widget.LinearLayout r = Ui.row(act);
            r.setGravity(Gravity.CENTER_VERTICAL);

            // Type-aware sized icon medallion (reply / new ticket / change).
            int ic = n[1].contains("رد") ? 4
                     : n[1].contains("جديد") && !n[1].contains("رد") ? 17 : 19;
            int accent = (ic == 4)  ? 0xFF7C3AED
                         : (ic == 17) ? 0xFF16A34A : 0xFF2563EB;
            android.widget.LinearLayout cell = new android.widget.LinearLayout(act);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(T.boxLine(act, 0xFFF2EDFF, 14, 0xFFE3D9FF, 1));
            cell.addView(new Icons(act, ic, accent),
                    new android.widget.LinearLayout.LayoutParams(T.dp(act,20), T.dp(act,20)));
            r.addView(cell, new android.widget.LinearLayout.LayoutParams(T.dp(act,38), T.dp(act,38)));

            LinearLayout body = new LinearLayout(act);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(0, 0, T.dp(act,14), 0);
            body.addView(T.tv(act, n[1], 11f, 0xFF0F172A, 900));
            if (!n[2].isEmpty()) {
                TextView msg = T.tv(act, n[2], 9.5f, 0xFF64748B, 700);
                msg.setMaxLines(2); msg.setEllipsize(TextUtils.TruncateAt.END); body.addView(msg);
            }
            // The timestamp is forced left-to-right so its digits and separators keep their order
            // inside the right-to-left layout.
            TextView when = T.tv(act, NotifPanel.when(n[0]), 8.5f, 0xFF94A3B8, 700);
            when.setTextDirection(View.TEXT_DIRECTION_LTR);
            when.setPadding(0, T.dp(act,3), 0, 0);
            body.addView(when);
            // Zero width with weight 1 makes the text column take the leftover space, so the
            // unread dot sits at the row's end.
            r.addView(body, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
            if (isNew) {   // dot for unread
                android.view.View dot = new android.view.View(act);
                dot.setBackground(T.boxLine(act, 0xFF7C3AED, 5, 0xFF7C3AED, 0));
                r.addView(dot, new android.widget.LinearLayout.LayoutParams(T.dp(act,9), T.dp(act,9)));
            }
            Ui.fullWidth(r, row);

            // Only notifications with a link become tappable. The link is resolved through abs
            // before opening.
            if (!n[3].isEmpty()) {
                row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openDetail(abs(n[3])); } });
            }
            Ui.fullWidth(row, page);
            Ui.gap(act, page, 9);
        }

        LinearLayout actions = Ui.row(act);
        actions.addView(actChip("تحديث", 0xFF5B21B6, 0xFFFFFFFF, 0xFFE3D9FF, new View.OnClickListener() {
            public void onClick(View v) { refreshNotifs(); } }));
        if (!list.isEmpty()) {
            actions.addView(actChip("مسح الإشعارات", 0xFFB91C1C, 0xFFFFFFFF, 0xFFF8CACA, new View.OnClickListener() {
                // Clearing rebuilds this page, which then shows the empty state and drops this
                // button.
                public void onClick(View v) { Notif.clear(act); showNotifications(); } }), gapLp());
        }
        Ui.fullWidth(actions, page);
        Ui.gap(act, page, 20);
    }

    // ═══════════════════════════════════════════════════════════════║
    //  REGISTRATION                                                 ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showRegister(String err, String name, String email) { showRegister(err, name, email, "", ""); }
    private void showRegister(String err, String name, String email, String phone, String user) {
        mode = "register";
        LinearLayout page = newPage("إنشاء حساب", "حساب إيجنت جديد", new Ui.OnBack() {
            public void back() { showLogin("", Qs.savedEmail()); } }, null);
        LinearLayout col = Ui.panel(act);
        if (err != null && err.length() > 0) {
            // An "OK:" prefix marks a success message, shown green with the prefix removed. For
            // example, "OK:تم" displays as "تم". Any other text shows as an error.
            boolean ok = err.startsWith("OK:");
            TextView b = T.tv(act, ok ? err.substring(3) : err, 10.5f,
                    ok ? 0xFF15803D : 0xFFB91C1C, 800);
            b.setBackground(T.boxLine(act, ok ? 0xFFE9F9EF : 0xFFFDECEC, 12, ok ? 0xFFC9F0D7 : 0xFFF8CACA, 1));
            b.setPadding(T.dp(act,10), T.dp(act,8), T.dp(act,10), T.dp(act,8));
            Ui.fullWidth(b, col); Ui.gap(act, col, 10);
        }
        col.addView(Ui.label(act, "الاسم الكامل"));
        final EditText nEt = edit("الاسم", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false, false);
        nEt.setText(name); Ui.fullWidth(nEt, col); Ui.gap(act, col, 10);

        col.addView(Ui.label(act, "البريد الإلكتروني"));
        final EditText ceEt = edit("name@example.com", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false, true);
        ceEt.setText(email); Ui.fullWidth(ceEt, col); Ui.gap(act, col, 10);

        col.addView(Ui.label(act, "رقم الموبايل (اختياري)"));
        final EditText phEt = edit("01012345678", InputType.TYPE_CLASS_PHONE, false, true);
        phEt.setText(phone); Ui.fullWidth(phEt, col); Ui.gap(act, col, 10);

        col.addView(Ui.label(act, "اسم المستخدم (اختياري)"));
        final EditText uEt = edit("username", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, false, true);
        uEt.setText(user); Ui.fullWidth(uEt, col); Ui.gap(act, col, 10);

        col.addView(Ui.label(act, "كلمة المرور (6 أحرف على الأقل)"));
        final EditText pEt = edit("••••••••", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, false, true);
        Ui.fullWidth(pEt, col); Ui.gap(act, col, 10);

        col.addView(Ui.label(act, "تأكيد كلمة المرور"));
        final EditText cfEt = edit("••••••••", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, false, true);
        Ui.fullWidth(cfEt, col); Ui.gap(act, col, 14);

        final TextView go = button("إنشاء الحساب", 0, null);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Name, email, phone and username are trimmed, but the passwords are passed as typed,
            // so leading or trailing spaces count.
            doRegister(go, nEt.getText().toString().trim(), ceEt.getText().toString().trim(),
                phEt.getText().toString().trim(), uEt.getText().toString().trim(),
                pEt.getText().toString(), cfEt.getText().toString()); }});
        Ui.fullWidth(go, col);
        Ui.fullWidth(col, page);
    }

    // ═══════════════════════════════════════════════════════════════║
    //  RESET PASSWORD (two-step via reset_password.php)             ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showReset(String err, String email) {
        mode = "reset";
        LinearLayout page = pwPage("كلمة مرور جديدة",
            "اكتب الكود الذي أعطتك الإدارة وكلمة المرور الجديدة", err, true);
        page.addView(Ui.label(act, "البريد الإلكتروني أو رقم الهاتف أو اسم المستخدم"));
        final EditText emEt = edit("name@example.com", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false, true);
        emEt.setText(email); Ui.fullWidth(emEt, page); Ui.gap(act, page, 10);

        page.addView(Ui.label(act, "الكود"));
        final EditText cdEt = edit("123456", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, false, true);
        Ui.fullWidth(cdEt, page); Ui.gap(act, page, 10);

        page.addView(Ui.label(act, "كلمة المرور الجديدة (6 أحرف على الأقل)"));
        final EditText pEt = edit("••••••••", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, false, true);
        Ui.fullWidth(pEt, page); Ui.gap(act, page, 10);

        page.addView(Ui.label(act, "تأكيد كلمة المرور"));
        final EditText cfEt = edit("••••••••", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, false, true);
        Ui.fullWidth(cfEt, page); Ui.gap(act, page, 14);

        final TextView go = button("تغيير كلمة المرور", 0, null);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String em = emEt.getText().toString().trim();
            final String cd = cdEt.getText().toString().trim();
            final String pw = pEt.getText().toString();
            final String cf = cfEt.getText().toString();
            // Checks run in order and stop at the first failing one: required fields, then a
            // minimum length of 6, then the confirmation match.
            if (em.isEmpty() || cd.isEmpty() || pw.isEmpty()) { toast("جميع الحقول مطلوبة"); return; }
            if (pw.length() < 6) { toast("كلمة المرور يجب أن تكون 6 أحرف على الأقل"); return; }
            if (!pw.equals(cf)) { toast("كلمتا المرور غير متطابقتين"); return; }
            // Disabled until the result arrives, so repeated taps cannot send another pair of
            // requests. Both outcomes replace the page, so it is never re-enabled here.
            go.setEnabled(false);
            go.setText("جارٍ التغيير…");
            async(new Job() { public Object run() throws Exception {
                // 1) Verify the code.
                Map<String,String> a = new LinkedHashMap<String,String>();
                a.put("action", "code"); a.put("email", em); a.put("code", cd);
                // The code step must come first. The password step that follows sends only the new
                // password and its confirmation, with no email or code.
                JSONObject vr = pwPost("reset_password.php", a);
                // A failed code check is returned as-is, so the callback shows the server's error
                // and the password request is never sent.
                if (!vr.optBoolean("ok")) return vr;                 // code step failed → show it
                // 2) Set the new password.
                Map<String,String> b = new LinkedHashMap<String,String>();
                b.put("action", "password"); b.put("password", pw); b.put("confirm", cf);
                return pwPost("reset_password.php", b);
            }}, new Done() { public void ok(Object r) {
                JSONObject jo = (JSONObject) r;
                if (jo.optBoolean("ok")) {
                    // The email is saved so the login page opens pre-filled.
                    Qs.saveEmail(em);                                // pre-fill login afterwards
                    showLogin("", em);
                    toast("تم تغيير كلمة المرور، سجّل الدخول");
                } else {
                    showReset(jo.optString("error", "تعذر تغيير كلمة المرور"), em); } }});
        }});
        Ui.fullWidth(go, page);
    }

    // ═══════════════════════════════════════════════════════════════║
    //  TRANSIENT: retry                                             ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showRetry() {
        mode = "retry";
        LinearLayout p = newPage("الاستفسارات", null, null, null);
        LinearLayout c = Ui.panel(act);
        c.addView(T.tv(act, "تعذر تحميل الاستفسارات. تحقق من الإنترنت.", 11f, 0xFF64748B, 700));
        Ui.fullWidth(c, p); Ui.gap(act, p, 10);
        Ui.fullWidth(button("إعادة المحاولة", 0, new View.OnClickListener() { public void onClick(View v) {
            // Replays the last list request stored in listUrl.
            showLoading("جارٍ التحميل…"); openList(listUrl); }}), p);
        mode = "retry";
    }

    // ═══════════════════════════════════════════════════════════════║
    //  ADMIN: settings / users                                      ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showSettings() {
        showAdminPage("settings.php", "إعدادات الموقع");
    }

    final void showUsers(String url) {
        // A bare query is turned into a users.php request. For example, "?page=2" becomes
        // "users.php?page=2".
        if (url.startsWith("?")) url = "users.php".concat(url);   // bare query → users list
        showLoading("جارٍ تحميل المستخدمين…");
        // A final copy is needed by the inner classes, and the refresh action reloads this exact
        // URL.
        final String target = url;
        adminFetch(target, new Done() { public void ok(Object r) {
            newPage("المستخدمين", null, null, new Runnable() { public void run() { showUsers(target); } });
        }});
    }

    /** True unless one of the sign-in / transient pages is showing (a loading page counts when a session exists). */
    private boolean signedIn() {
        // These modes are the sign-in and transient pages, plus no page at all.
        if (mode == null || mode.equals("login") || mode.equals("register") || mode.equals("forgot")
                || mode.equals("reset") || mode.equals("loading") || mode.equals("retry")) {
            // Inside this group only "loading" can report signed in, and only when a session
            // exists. The mode != null check is needed because a null mode also reaches this line.
            return mode != null && mode.equals("loading") && Qs.hasSession();
        }
        return true;
    }

    /** Whole days since the ticket's date (Cairo time); 0 when unknown or in the future. */
    private int staleDays(Qs.Ticket t) {
        long at = Sla.parseCairo(Qs.cairoStamp(t.date));
        // A value of zero or less means the date could not be parsed, which counts as 0 days.
        if (at <= 0L) return 0;
        // Whole days are taken by integer division of milliseconds. For example, 36 hours gives
        // 129600000 / 86400000 = 1.
        long days = (System.currentTimeMillis() - at) / 86400000L;
        // A date in the future gives a negative difference, which is reported as 0.
        return days >= 0L ? (int) days : 0;
    }

    private TextView statusBadge(String st) {
        if (st.equals("closed"))  return Ui.badge(act, statusName(st), 0xFFB91C1C, 0xFFFDECEC, 0xFFF8CACA);
        if (st.equals("working")) return Ui.badge(act, statusName(st), 0xFF9A5B00, 0xFFFDF3E3, 0xFFF6E2BD);
        // Any status other than closed or working is shown with the green "new" badge.
        return Ui.badge(act, statusName(st), 0xFF15803D, 0xFFE9F9EF, 0xFFC9F0D7);
    }

    private static String statusName(String st) {
        return st.equals("closed") ? "تم الحل"
             : st.equals("working") ? "جاري العمل"
             : "جديد";
    }

}
