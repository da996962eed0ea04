package com.zenvolix.xceed;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QsScreen implements Screen {
    private Qs.Resp lastList;
    private List<Qs.Ticket> listAll;
    private LinearLayout listBox;
    private String userName = "";
    private String roleKey = "";
    private String myAvatar = "";
    String mode = null;
    private boolean staff = false;
    private String roleLabel = "";
    private String query = "";
    private String statusChip = "";
    private String listUrl = null;
    private boolean fromCache = false;
    private boolean groupOn = false;
    private boolean optsOpen = false;
    final MainActivity act;

    private void  showForgot(final String notice, final String suggest) {
        mode = "forgot";
        LinearLayout p = pwPage("استعادة كلمة المرور",
                "اكتب بياناتك وسيصلك كود من الإدارة", notice, true);
        p.addView(Ui.label(act, "البريد الإلكتروني أو رقم الهاتف أو اسم المستخدم"));
        final EditText id = edit("name@example.com", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false, true);
        id.setText(suggest);
        Ui.fullWidth(id, p); Ui.gap(act, p, 14f);
        final TextView go = button("إرسال الطلب", 0, null);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String who = id.getText().toString().trim();
            // A blank identifier stops before any request. The button is disabled so the request
            // is not sent twice, and on failure the page is rebuilt with a fresh, enabled button.
            if (who.isEmpty()) { toast("اكتب بياناتك أولًا"); return; }
            go.setEnabled(false); go.setText("جارٍ الإرسال…");
            async(new Job() { public Object run() throws Exception {
                Map<String, String> f = new LinkedHashMap<String, String>();
                f.put("email", who);
                return pwPost("forgot_password.php", f); } },
                new Done() { public void ok(Object r) {
                    JSONObject j = (JSONObject) r;
                    if (j.optBoolean("ok"))
                        showReset("OK:تم إرسال الطلب للإدارة. اطلب الكود منهم ثم اكتبه هنا.", who);
                    else showForgot(j.optString("error", "تعذر إرسال الطلب"), who);
                } }); } });
        Ui.fullWidth(go, p); Ui.gap(act, p, 8f);
        TextView have = T.tv(act, "عندي كود بالفعل", 10.5f, 0xFF7C3AED, 800);
        have.setGravity(Gravity.CENTER); have.setPadding(0, T.dp(act, 8), 0, T.dp(act, 4));
        have.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // This goes straight to the reset page with whatever is typed, without sending a
            // request.
            showReset("", id.getText().toString().trim()); } });
        Ui.fullWidth(have, p);
    }

    private void showList(final Qs.Resp first) {
        // An expired session clears stored state and shows login with the saved email before any
        // field of this screen changes.
        if (first.signedOut()) { wipe(); showLogin("انتهت الجلسة، سجّل الدخول من جديد",
                Qs.savedEmail()); return; }
        final boolean allView = first.url.contains("tickets_all.php");
        // staff is only set to true here, never back to false, so the tabs stay for a staff
        // account after it returns to its own list.
        if (allView) this.staff = true;   // اكتُشف من الرابط
        // هوية الحساب من الهيدر
        String role = Qs.text(Qs.first(first.html,
                "(?is)<span[^>]*class=\"[^\"]*user-name[^\"]*\"[^>]*>(.*?)</span>"));
        if (!role.isEmpty()) roleLabel = role;
        // The key is recomputed from the last known label even when this header had none.
        roleKey = keyFromLabel(roleLabel);
        // مفتاح الصلاحية يُحفظ في الإعدادات
        act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit()
                .putString("role", roleKey).apply();
        listUrl = first.url;
        String nm = nameFrom(first.html); if (!nm.isEmpty()) userName = nm;
        // The name is fetched separately only when neither the header nor an earlier page supplied
        // one.
        if (userName.isEmpty()) loadUserName();
        mode = "list";
        List<Qs.Ticket> all = Qs.parseList(first.html);
        Notif.scan(act, all, staff);           // تنبيهات الإشعار
        LinearLayout p = newPage(allView ? "كل الاستفسارات" : "استفساراتي",
                all.size() + " استفسار" + (allView ? "" : " · استفساراتك فقط"), null,
                new Runnable() { public void run() { openList(listUrl); } });
        if (fromCache) p.addView(cacheNote());
        // تبويبان: المختار بلون العلامة، والآخر فاتح
        if (staff) {
            LinearLayout tabs = Ui.row(act);
            tabs.setBackground(T.boxLine(act, 0xFFF2EDFF, 14, 0xFFE3D9FF, 1));
            tabs.setPadding(T.dp(act, 3), T.dp(act, 3), T.dp(act, 3), T.dp(act, 3));
            final String[][] opts = { {"tickets_all.php", "كل الاستفسارات"}, {"tickets.php", "استفساراتي"} };
            for (int i = 0; i < opts.length; i++) {
                final String[] op = opts[i];
                // The first tab is selected only on the all view and the second only otherwise.
                // Only unselected tabs get a click handler.
                boolean sel = (i == 0) == allView;
                TextView t = T.tv(act, op[1], 11, sel ? 0xFFFFFFFF : 0xFF5B21B6, 900);
                t.setGravity(Gravity.CENTER); t.setMaxLines(1); fit(t);
                if (sel) t.setBackground(T.brand(act, 11));
                else t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Switching tabs clears the status and search filters, so the other list opens
                    // unfiltered.
                    statusChip = ""; query = ""; openListFast(op[0]); } });
                tabs.addView(t, new LinearLayout.LayoutParams(0, T.dp(act, 34), 1));
            }
            Ui.fullWidth(tabs, p); Ui.gap(act, p, 8f);
        }
        // بحث مباشر — يستجيب حرفًا بحرف
        LinearLayout srch = Ui.row(act);
        final EditText q = edit("", InputType.TYPE_CLASS_TEXT, false, false);
        // The saved query is restored before the watcher is attached, so setText does not run
        // fillList while listBox still belongs to the previous page or is null.
        if (!query.isEmpty()) q.setText(query);
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Each keystroke refilters only listBox, leaving the rest of the page as it is.
                query = s.toString().trim(); fillList();
            } });
        srch.setGravity(Gravity.CENTER_VERTICAL);
        srch.addView(withPlaceholder(q, "ابحث بالرقم أو العنوان أو الاسم"),
                new LinearLayout.LayoutParams(0, -2, 1));
        // زر التصفية — يفتح خيارات العرض
        final boolean optsShown = optsOpen || groupOn;   // مفعّلة أيضًا عند التجميع خارج التصفية
        TextView optBtn = T.tv(act, groupOn ? "تصفية •" : "تصفية", 10.5f,
                optsShown ? 0xFFFFFFFF : 0xFF5B21B6, 900);
        optBtn.setGravity(Gravity.CENTER); optBtn.setMaxLines(1); fit(optBtn);
        optBtn.setBackground(T.boxLine(act, optsShown ? 0xFF7C3AED : 0xFFFFFFFF, 14,
                optsShown ? 0xFF7C3AED : 0xFFE3D9FF, 1));
        optBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Grouping keeps the panel open whatever optsOpen holds, because optsShown is optsOpen
            // or groupOn. The toggle flips the shown state, not the stored flag.
            optsOpen = !optsShown; showList(lastList); } });
        LinearLayout.LayoutParams obl = new LinearLayout.LayoutParams(T.dp(act, 62), T.dp(act, 44));
        obl.setMarginStart(T.dp(act, 8));
        srch.addView(optBtn, obl);
        Ui.fullWidth(srch, p); Ui.gap(act, p, 8f);
        // The avatar is replaced only when the page carries the av-me marker. Otherwise the
        // previous value is saved again.
        if (first.html.contains("av-me"))
            myAvatar = Qs.avatarMe(first.html);
        saveAvatar();   // نحفظ صورة المستخدم
        // المجموعة الأولى: خيارات العرض/التصفية (تظهر عند فتح زر «تصفية» أو عند التجميع)
        LinearLayout row = Ui.row(act);
        if (allView) row.addView(chip("بحث في كل الصفحات", 0xFF5B21B6, 0xFFFFFFFF, 0xFFE3D9FF,
                new View.OnClickListener() { public void onClick(View v) {
                    // An empty query loads the first all-tickets page unfiltered. Otherwise the
                    // text goes to the server as q, encoded with the platform default charset.
                    showLoading("جارٍ البحث…"); openList("tickets_all.php"
                            + (query.isEmpty() ? ""
                            : "?q=" + URLEncoder.encode(query))); } }));
        row.addView(chip(groupOn ? "تجميع: مفعّل" : "تجميع", groupOn ? 0xFFFFFFFF : 0xFF64748B, groupOn ? 0xFF7C3AED : 0xFFFFFFFF,
                groupOn ? 0xFF7C3AED : 0x140F172A,
                new View.OnClickListener() { public void onClick(View v) {
                    groupOn = !groupOn; showList(lastList); } }), gapLp());
        // The row is always built but only attached while the filter panel is shown.
        if (optsShown) {
        Ui.fullWidth(row, p); Ui.gap(act, p, 8f);
        }   // نهاية مجموعة العرض/التصفية
        // المجموعة الثانية: شريط الحالات
        LinearLayout cr = Ui.row(act);
        final String[][] cs = {
                {"",            "الكل"},
                {"new",         "جديد"},
                {"working",     "جاري العمل"},
                {"closed",      "تم الحل"} };
        for (int i = 0; i < cs.length; i++) {
            final String[] c = cs[i];
            // An empty statusChip matches the first chip, which shows all statuses.
            boolean on = statusChip.equals(c[0]);
            TextView ct = chip(c[1], on ? 0xFFFFFFFF : 0xFF64748B, on ? 0xFF7C3AED : 0xFFFFFFFF,
                    on ? 0xFF7C3AED : 0x140F172A,
                    new View.OnClickListener() { public void onClick(View v) {
                        statusChip = c[0]; showList(lastList); } });
            ct.setMaxLines(1); fit(ct);
            ct.setPadding(T.dp(act, 6), T.dp(act, 6), T.dp(act, 6), T.dp(act, 6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) lp.setMarginStart(T.dp(act, 8));
            cr.addView(ct, lp);
        }
        Ui.fullWidth(cr, p); Ui.gap(act, p, 9f);
        // القائمة — تُبنى في حاوية ثابتة لأسفل وحدها وقت الفرز، لا كل الصفحة
        lastList = first; listAll = all;
        listBox = new Ui.Box(act);
        listBox.setOrientation(LinearLayout.VERTICAL);
        // اتجاه RTL للبطاقات
        listBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Ui.fullWidth(listBox, p);
        fillList();

        // أرقام الصفحات — الحالية بلون العلامة
        if (allView) {
            List<String[]> pg = Qs.pages(first.html);
            if (!pg.isEmpty()) {
                LinearLayout pr = Ui.row(act);
                // A URL without page=N counts as page 1. The chip whose trimmed label equals it is
                // highlighted, so "...?page=3" marks chip "3".
                String cur = Qs.first(first.url, "[?&]page=(\\d+)");
                if (cur == null || cur.isEmpty()) cur = "1";
                for (final String[] pi : pg) {
                    final String urlp = pageUrl(first.url, pi[0]);
                    boolean on = pi[1].trim().equals(cur);
                    TextView t2 = chip(pi[1], on ? 0xFFFFFFFF : 0xFF5B21B6, on ? 0xFF7C3AED : 0xFFFFFFFF,
                            on ? 0xFF7C3AED : 0xFFE3D9FF,
                            new View.OnClickListener() { public void onClick(View v) { openListFast(urlp); } });
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
                    lp2.setMarginStart(T.dp(act, 8)); pr.addView(t2, lp2);
                }
                Ui.fullWidth(pr, p);
            }
        }
    }

    private void showLoading(String title) {
        mode = "loading";
        LinearLayout p = newPage("الاستفسارات", null, null, null);
        for (int i = 0; i < 3; i++) {
            LinearLayout sk = Ui.panel(act);
            sk.removeViewAt(0);
            int[] ws = {70, 100, 45};
            for (int j = 0; j < 3; j++) {
                View line = new View(act);
                line.setBackground(T.box(act, 0x14475069, 6));
                final int h = j == 0 ? 12 : 9;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, T.dp(act, h));
                lp.topMargin = T.dp(act, j == 0 ? 0 : 8);
                LinearLayout a = Ui.row(act);
                int w = ws[(i + j) % ws.length];
                a.addView(line, new LinearLayout.LayoutParams(0, T.dp(act, h), w / 100f));
                // The 0.0001 keeps the spacer's weight above zero when the bar takes the full 100.
                a.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1 - w / 100f + 0.0001f));
                a.setPadding(0, j == 0 ? 0 : T.dp(act, 9), 0, 0);
                Ui.fullWidth(a, sk);
            }
            Ui.fullWidth(sk, p); Ui.gap(act, p, 9f);
        }
        TextView t = T.tv(act, title, 10, 0xFF64748B, 700);
        t.setGravity(Gravity.CENTER); Ui.fullWidth(t, p);
    }

    private void showLogin(String notice, String suggest) {
        mode = "login";
        LinearLayout p = newPage("تسجيل الدخول", null, null, null);
        LinearLayout box = Ui.panel(act);
        if (notice != null && notice.length() > 0) {
            TextView err = T.tv(act, notice, 10.5f, 0xFFB91C1C, 800);
            err.setBackground(T.boxLine(act, 0xFFFDECEC, 12, 0xFFF8CACA, 1));
            err.setPadding(T.dp(act, 10), T.dp(act, 8), T.dp(act, 10), T.dp(act, 8));
            Ui.fullWidth(err, box); Ui.gap(act, box, 10f);
        }
        box.addView(Ui.label(act, "البريد الإلكتروني أو رقم الهاتف أو اسم المستخدم"));
        final EditText em = edit("name@example.com", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false, true);
        em.setText(suggest);
        Ui.fullWidth(em, box); Ui.gap(act, box, 10f);
        box.addView(Ui.label(act, "كلمة المرور"));
        final EditText pw = edit("••••••••", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, false, true);
        Ui.fullWidth(pw, box); Ui.gap(act, box, 8f);
        TextView forgot = T.tv(act, "نسيت كلمة المرور؟", 10, 0xFF7C3AED, 800);
        forgot.setPadding(0, T.dp(act, 4), 0, T.dp(act, 4));
        forgot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            showForgot("", em.getText().toString().trim()); } });
        Ui.fullWidth(forgot, box); Ui.gap(act, box, 8f);
        final TextView go = button("تسجيل الدخول", 0, null);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The identifier is trimmed, but the password is sent exactly as typed.
            doLogin(go, em.getText().toString().trim(), pw.getText().toString()); } });
        Ui.fullWidth(go, box);
        Ui.fullWidth(box, p); Ui.gap(act, p, 12f);
        TextView reg = T.tv(act, "ليس لديك حساب؟ إنشاء حساب", 10.5f, 0xFF7C3AED, 800);
        reg.setGravity(Gravity.CENTER); reg.setPadding(0, T.dp(act, 8), 0, T.dp(act, 8));
        reg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            showRegister("", "", ""); } });
        Ui.fullWidth(reg, p);
        TextView note = T.tv(act, "كلمة المرور تُرسل للموقع فقط ولا تُحفظ على الجهاز", 8.5f, 0xFF94A3B8, 700);
        note.setGravity(Gravity.CENTER); Ui.fullWidth(note, p);
    }

    private void showLoginOrRetry() {
        // With a stored session a retry is offered instead of asking for credentials again.
        if (Qs.hasSession()) showRetry(); else showLogin("", Qs.savedEmail());
    }

    final void showLogs(String s) {
        // A bare query string is taken as relative to logs.php, so "?page=2" becomes
        // "logs.php?page=2". Refresh reloads that same URL.
        if (s.startsWith("?")) s = "logs.php".concat(s);
        showLoading("جارٍ تحميل السجل…");
        final String url = s;
        adminFetch(url, new Done() { public void ok(Object result) {
            Qs.Resp r = (Qs.Resp) result;
            // A null response shows the retry screen instead of an empty log page.
            if (r == null) { showRetry(); return; }
            LinearLayout p = newPage("السجل", null, null,
                    new Runnable() { public void run() { showLogs(url); } });
            TextView t = T.tv(act, Qs.text(r.html), 10, 0xFF64748B, 700);
            Ui.fullWidth(t, p);
        } });
    }

    private interface Job { Object run() throws Exception; }
    interface Done { void ok(Object result); }

}
