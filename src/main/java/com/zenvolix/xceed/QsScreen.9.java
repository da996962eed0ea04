package com.zenvolix.xceed;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QsScreen implements Screen {

    private View busy;
    private FrameLayout root;
    private String userName = "";
    private String roleKey = "";
    String userQuery = "";
    String logType = "";
    String logQuery = "";
    private String myAvatar = "";
    private Qs.Form profileForm = null;
    private Qs.Form removeForm = null;
    String mode = null;
    private boolean staff = false;
    private String query = "";
    private String statusChip = "";
    private String adminPage = "";
    private boolean cardLoaded = false;
    final MainActivity act;

    interface Done { void ok(Object resp); }

    // "Today" / "yesterday" (Cairo time), otherwise dd/MM with a short year when it differs.
    private static String shortDate(String s) {
        try {
            // Matches either yyyy-MM-dd or dd/MM/yyyy anywhere in the text; the first match wins,
            // so any text around the date is dropped from the result.
            Matcher m = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})|(\\d{2})/(\\d{2})/(\\d{4})").matcher(s);
            if (!m.find()) return s;
            int y, mo, d;
            if (m.group(1) != null) {
                y = Integer.parseInt(m.group(1));
                mo = Integer.parseInt(m.group(2));
                d = Integer.parseInt(m.group(3));
            } else {
                d = Integer.parseInt(m.group(4));
                mo = Integer.parseInt(m.group(5));
                y = Integer.parseInt(m.group(6));
            }
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
            // Calendar months are zero-based, hence the +1 before comparing with the parsed month.
            int cy = c.get(Calendar.YEAR), cm = c.get(Calendar.MONTH) + 1, cd = c.get(Calendar.DAY_OF_MONTH);
            if (y == cy && mo == cm && d == cd) return "اليوم";
            // Rolling back one day through Calendar crosses month and year edges, e.g. 1 March
            // becomes the last day of February.
            c.add(Calendar.DAY_OF_MONTH, -1);
            if (y == c.get(Calendar.YEAR) && mo == c.get(Calendar.MONTH) + 1 && d == c.get(Calendar.DAY_OF_MONTH))
                return "أمس";
            // For example, 2023-03-05 seen in another year gives "05/03" followed by "/23". The
            // year suffix is omitted in the current year.
            s = L(String.format(Locale.US, "%02d/%02d", d, mo)) + (y != cy ? L("/" + y % 100) : "");
        } catch (Exception e) {
            // unparseable: keep the original text
        }
        return s;
    }

    final void showAdmin() {
        // Only admins get the dashboard; any other role is sent to the account page.
        if (!roleKey.equals("admin")) { showAccount(); return; }
        showLoading("جارٍ تحميل لوحة التحكم…");
        mode = "admin";

        adminFetch("dashboard.php", new Done() { public void ok(Object x) {
            final Qs.Resp r = (Qs.Resp) x;
            // Mode is set again when the response arrives, so it matches the page actually built
            // even if it changed while the fetch ran.
            mode = "admin";
            LinearLayout page = newPage("لوحة التحكم", "كل أدوات التحكم من مكان واحد", null,
                new Runnable() { public void run() { showAdmin(); } });

            // Stats grid
            List<String[]> stats = Qs.parseStats(r.html);
            // Colours cycle through i % sc.length, so a sixth stat reuses the first colour.
            int[] sc = {0xFF7C3AED, 0xFF16A34A, 0xFFD97706, 0xFFDC2626, 0xFF2563EB};
            LinearLayout cur = null;
            for (int i = 0; i < stats.size(); i++) {
                // A new row starts at every even index, so cur is always set before the first
                // addView.
                if (i % 2 == 0) {
                    if (i > 0) Ui.gap(act, page, 8);
                    cur = Ui.row(act);
                    Ui.fullWidth(cur, page);
                }
                LinearLayout card = Ui.panel(act);
                card.setGravity(Gravity.CENTER);
                card.setMinimumHeight(T.dp(act, 62));
                TextView n = T.tv(act, stats.get(i)[0], 19f, sc[i % sc.length], 900);
                n.setGravity(Gravity.CENTER); card.addView(n);
                TextView lb = T.tv(act, stats.get(i)[1], 9.5f, 0xFF64748B, 800);
                lb.setGravity(Gravity.CENTER); card.addView(lb);
                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, -2, 1f);
                if (i % 2 == 1) pp.setMarginStart(T.dp(act, 8));
                cur.addView(card, pp);
            }

            page.addView(Ui.sectionTitle(act, "أدوات التحكم"));

            // Tool tiles, two per row
            List<String[]> tools = Qs.parseTools(r.html);
            // Falls back to the built-in tool list when the page yields no tiles.
            if (tools.isEmpty()) tools = builtInTools();
            LinearLayout crow = null;
            for (int i = 0; i < tools.size(); i++) {
                final String[] t = tools.get(i);
                int col = i % 2;
                if (col == 0) {
                    if (i > 0) Ui.gap(act, page, 8);
                    crow = Ui.row(act);
                    Ui.fullWidth(crow, page);
                }
                LinearLayout card = Ui.panel(act);
                LinearLayout top = Ui.row(act);
                TextView title = T.tv(act, t[1], 10.5f, 0xFF0F172A, 900);
                title.setMaxLines(1);
                fit(title);
                top.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
                int icsize = T.dp(act, 11);
                LinearLayout.LayoutParams iclp = new LinearLayout.LayoutParams(icsize, icsize);
                iclp.setMarginStart(T.dp(act, 8));
                top.addView(new Icons(act, 11, 0xFF98A2B8), iclp);
                Ui.fullWidth(top, card);
                // One-line description
                TextView sub = T.tv(act, t[2], 8.5f, 0xFF64748B, 700);
                sub.setMaxLines(1);
                sub.setPadding(0, T.dp(act, 5), 0, 0);
                Ui.fullWidth(sub, card);
                card.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
                    openTool(t[0], t[1]); } });
                card.setMinimumHeight(T.dp(act, 64));
                // A lone last tile spans the full row
                boolean lastFull = (i == tools.size() - 1) && (col == 0);
                LinearLayout.LayoutParams cp = lastFull
                    ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(0, -2, 1f);
                if (col == 1) cp.setMarginStart(T.dp(act, 8));
                crow.addView(card, cp);
            }

            Ui.gap(act, page, 4);

            // Status mini-chart
            int nw = num(stats, 1), pz = num(stats, 2), cl = num(stats, 3);
            int tot = nw + pz + cl;
            // With no counts at all the chart is left out rather than drawing an empty donut.
            if (tot > 0) {
                Ui.gap(act, page, 8);
                LinearLayout chart = Ui.panel(act);
                chart.setGravity(Gravity.CENTER);
                chart.addView(new Donut(act, new int[]{0xFF16A34A, 0xFFD97706, 0xFFDC2626},
                    new int[]{nw, pz, cl}, String.valueOf(tot)),
                    new LinearLayout.LayoutParams(T.dp(act, 118), T.dp(act, 118)));
                LinearLayout leg = Ui.row(act);
                leg.setGravity(Gravity.CENTER);
                leg.addView(legend("جديدة", 0xFF16A34A, nw));
                leg.addView(legend("قيد المتابعة", 0xFFD97706, pz));
                leg.addView(legend("مغلقة", 0xFFDC2626, cl));
                Ui.fullWidth(leg, chart);
                Ui.fullWidth(chart, page);
            }

            page.addView(adminNote());
            Ui.gap(act, page, 20);
        }});
    }

    final void showAdminPage(String ep, String title) {
        // Users, ticket lists and logs have their own screens and start with cleared filters. A
        // tickets.php link carrying ticket_id falls through to the generic page.
        if (!ep.startsWith("?") && ep.startsWith("users.php")) { userQuery = ""; showUsers("users.php"); return; }
        if (!ep.startsWith("?") && ep.startsWith("tickets.php") && !ep.contains("ticket_id=")) {
            statusChip = ""; query = ""; showLoading("جارٍ التحميل…"); openList("tickets_all.php"); return; }
        if (!ep.startsWith("?") && ep.startsWith("logs.php")) { logType=""; logQuery=""; showLogs("logs.php"); return; }
        // A bare query string applies to the current admin page
        if (ep.startsWith("?")) ep = adminPage + ep; else adminPage = ep.split("\\?")[0];
        // Leaving the cards pages clears cardLoaded; staying within them keeps it.
        if (!adminPage.startsWith("cards")) cardLoaded = false;
        showLoading("جارٍ التحميل…");
        adminFetch(ep, new Done(){public void ok(Object x){
            Qs.Resp r=(Qs.Resp)x;
            mode="admin_page";
            // Refresh reloads the base path only, so any query such as a page number is dropped.
            final String base = adminPage;
            String found = (title==null||title.isEmpty())?Qs.pageTitle(r.html):title;
            // Uses the passed title, then the title found in the page, then a generic heading.
            final String head = found.isEmpty()?"الإدارة":found;
            LinearLayout page = newPage(head, null, new Ui.OnBack(){public void back(){showAdmin();}},
                new Runnable(){public void run(){ showAdminPage(base, title); }});
            adminPageBody(page, base, r.html);
            page.addView(adminNote());
            Ui.gap(act, page, 20);
        }});
    }

    private void showAccount() {
        mode = "account";
        LinearLayout page = newPage("حسابي", null, null, null);

        // ── Profile header card — avatar, name, role and email ──
        LinearLayout card = Ui.panel(act);
        LinearLayout top = Ui.row(act);
        LinearLayout.LayoutParams avp = new LinearLayout.LayoutParams(T.dp(act, 56), T.dp(act, 56));
        avp.leftMargin = T.dp(act, 8);
        top.addView(avatarView(userName, myAvatar, 56), avp);
        Ui.Box meta = new Ui.Box(act);
        meta.setOrientation(LinearLayout.VERTICAL);
        // The name and role block is forced right-to-left for the Arabic labels.
        meta.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        meta.addView(T.tv(act, userName.isEmpty() ? "—" : userName, 13f, 0xFF0F172A, 900));
        meta.addView(T.tv(act, roleText(), 10.5f, 0xFF64748B, 700));
        if (!Qs.savedEmail().isEmpty()) {
            TextView em = T.tv(act, Qs.savedEmail(), 10f, 0xFF64748B, 600);
            // An email address reads left-to-right but stays aligned with the right-to-left
            // labels.
            em.setTextDirection(View.TEXT_DIRECTION_LTR); em.setGravity(Gravity.RIGHT);
            em.setMaxLines(1); em.setEllipsize(TextUtils.TruncateAt.END);
            em.setPadding(0, T.dp(act, 2), 0, 0);
            meta.addView(em);
        }
        top.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
        Ui.fullWidth(top, card);

        // ── Photo actions — change / remove (when the forms are available) ──
        if (profileForm != null) {
            Ui.gap(act, card, 12);
            LinearLayout actions = Ui.row(act);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, -2, 1f);
            actions.addView(button("تغيير الصورة", 1, new View.OnClickListener(){
                public void onClick(View v){ pickAvatar(); }}), ap);
            if (removeForm != null) {
                View gap = new View(act);
                actions.addView(gap, new LinearLayout.LayoutParams(T.dp(act, 8), 1));
                actions.addView(button("إزالة الصورة", 2, new View.OnClickListener(){
                    public void onClick(View v){ removeAvatar(); }}),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            }
            Ui.fullWidth(actions, card);
            TextView hint = T.tv(act, "تُصغَّر الصورة تلقائيًا قبل الرفع.", 9f, 0xFF94A3B8, 700);
            hint.setPadding(0, T.dp(act, 8), 0, 0);
            Ui.fullWidth(hint, card);
        }
        Ui.fullWidth(card, page);

        // ── Help drop-down (collapsed by default) ──
        Ui.gap(act, page, 12);
        LinearLayout help = Ui.panel(act);
        final TextView hdr = T.tv(act, "ماذا يمكنك أن تفعل؟  ‹", 10.5f, 0xFF0F172A, 900);
        help.addView(hdr);
        String msg;
        // Role checks run admin, then leader, then the staff flag, so an admin never sees the
        // staff text.
        if (roleKey.equals("admin"))
            msg = "• رؤية كل الاستفسارات والرد عليها وإرفاق الصور\n• إغلاق وإعادة فتح الاستفسارات\n"
                + "• حذف الردود والاستفسارات (إخفاء قابل للرجوع)\n• إنشاء استفسار جديد";
        else if (roleKey.equals("leader"))
            msg = "• رؤية كل الاستفسارات والرد عليها وإرفاق الصور\n• تعديل ردودك\n"
                + "• إغلاق وإعادة فتح الاستفسارات\n• إنشاء استفسار جديد";
        else if (staff)
            msg = "• رؤية كل الاستفسارات والرد عليها وإرفاق الصور\n• إنشاء استفسار جديد";
        else
            msg = "• إنشاء استفسار جديد ومتابعته\n• الرد وإرفاق صورة\n• ترى استفساراتك أنت فقط";
        final TextView ht = T.tv(act, msg, 10.5f, 0xFF64748B, 700);
        ht.setLineSpacing(T.dp(act, 4), 1f);
        ht.setPadding(0, T.dp(act, 8), 0, 0);
        // The help text starts hidden. Each tap toggles it and swaps the header arrow.
        ht.setVisibility(View.GONE);
        Ui.fullWidth(ht, help);
        help.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            boolean open = ht.getVisibility() != View.VISIBLE;
            ht.setVisibility(open ? View.VISIBLE : View.GONE);
            hdr.setText("ماذا يمكنك أن تفعل؟  " + (open ? "⌄" : "‹"));
        }});
        Ui.fullWidth(help, page);

        Ui.gap(act, page, 14);
        Ui.fullWidth(button("تسجيل الخروج", 2, new View.OnClickListener(){
            public void onClick(View v){ doLogout(); }}), page);
    }

    // Blocking overlay with a centered status pill over the whole screen.
    private void showBusy(String msg) {
        // Any existing overlay is removed first, so only one veil is ever attached.
        hideBusy();
        FrameLayout veil = new FrameLayout(act);
        veil.setBackgroundColor(0x88F3F5FA);
        // A clickable veil consumes touches, so the views underneath cannot be used while it
        // shows.
        veil.setClickable(true);
        TextView pill = T.tv(act, msg, 10.5f, 0xFF5B21B6, 800);
        pill.setGravity(Gravity.CENTER);
        pill.setBackground(T.boxLine(act, -1, 999f, 0xFFE3D9FF, 1f));
        pill.setPadding(T.dp(act, 16), T.dp(act, 8), T.dp(act, 16), T.dp(act, 8));
        pill.setElevation(T.dp(act, 4));
        veil.addView(pill, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        root.addView(veil, new FrameLayout.LayoutParams(-1, -1));
        // Kept so that hideBusy can detach this exact veil later.
        busy = veil;
    }

}
