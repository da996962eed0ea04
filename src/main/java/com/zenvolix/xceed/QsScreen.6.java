package com.zenvolix.xceed;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * شاشة الاستفسارات: القائمة، التفاصيل، الحساب والإشعارات.
 */
public class QsScreen implements Screen {

    private interface Job { Object run() throws Exception; }
    interface Done { void ok(Object r); }
    private interface Fail { void fail(Exception e); }

    public static String OPEN_HREF; // لفتح تذكرة معيّنة من الإشعار
    public static boolean OPEN_ACCOUNT, OPEN_NOTIF; // فتح صفحة من خارج الشريط السفلي
    static QsScreen CURRENT; // الشاشة المعروضة حاليًا إن وُجدت
    /**
     * LruCache counts entries here, so it holds at most 24 bitmaps. Avatars and plain images share
     * it under different keys.
     */
    static final LruCache<String, Bitmap> IMGS = new LruCache<>(24);

    private FrameLayout root;
    private boolean profileLoaded = false;
    private boolean staff = false;
    private String userName = "";       // يُحمَّل متأخرًا
    private String statusChip = ""; // فلتر الحالة الحالي ("" = الكل)
    private String query = "";          // بحث في نصوص التذاكر
    String userQuery = "";              // بحث اليوزرز (إدارة)
    String logType = "";                // فلتر أنواع اللوج ("" = الكل)
    String logQuery = "";               // بحث اللوج
    private String detailUrl = null;
    private boolean fromCache = false;
    private long cacheAgo = 0L;

    // الحساب
    private Qs.Form removeForm = null;
    private Qs.Form profileForm = null;
    private String myAvatar = "";

    /** يُكمِّل السحب للتحديث عند وصول الصفحة الجديدة. */
    private Runnable pullDone;

    // الوضع المعروض حاليًا ("list" / "detail" / "loading" …)
    String mode = null;
    private String lastShownMode; // لتحريك ظهور الصفحة عند تغيّر الوضع فقط

    final MainActivity act;

    /** المحتوى المعروض من الكاش بانتظار تحديث صامت (null = لا تحديث صامت). */
    private String softDetail;
    private String softHtml;

    /** فتح صفحة الحساب (مشترك بين «فُتحت قبل وجود الواجهة» و«الشاشة مفتوحة فعلًا»). */
    private void openAccountNow() {
        if (signedIn()) { if (profileLoaded) showAccount(); else loadProfile(); }
    }

    /** فتح تذكرة فورًا: إن كانت في الكاش تُعرض بلا انتظار (مع تحديث صامت)، وإلّا
     *  شريط تحميل ثم الاستفسار. */
    private void openDetailFast(final String href) {
        String abs = abs(href);
        String cached = Cache.get(act, "tk_" + ticketKey(abs));
        if (cached == null) showLoading("جارٍ التحميل…");
        else { // عرض قديم + تحديث صامت خلف الكواليس
            // The cached HTML is wrapped as a code-200 response so showDetail treats it like a
            // live page. fromCache stays false because a silent refresh follows at once.
            Qs.Resp r = new Qs.Resp(); r.html = cached; r.code = 200; r.url = abs;
            fromCache = false; softDetail = cached; showDetail(r);
        }
        openDetail(href);
    }

    private void openDetail(final String href) {
        final String url = abs(href);
        fromCache = false;
        final String key = "tk_" + ticketKey(url);
        // The pending cached copy is captured before the fetch and the field is cleared, so a
        // later open of another ticket cannot reuse this comparison. A direct openDetail call has
        // was == null and always shows the fetched page.
        final String was = softDetail; softDetail = null; // نحفظ قبل الجلب ليُبطَل أي سابق
        async3(new Job() { public Object run() throws Exception { return Qs.get(url); } },
            new Done() { public void ok(Object res) {
                finishPull();
                Qs.Resp r = (Qs.Resp) res;
                if (!r.signedOut()) Cache.put(act, key, r.html); // حفظ لفتح الإشعار لاحقًا
                // تحديث صامت: لا يُستبدل المعروض إلا إن تغيّر المحتوى وما زالت نفس التذكرة معروضة
                if (was != null) {
                    if (!"detail".equals(mode)) return;
                    if (was.equals(r.html)) return;
                    // The fetched URL may carry an i=1 query flag that detailUrl lacks, so it is
                    // stripped before checking that the same ticket is still on screen.
                    if (!r.url.replaceAll("[?&]i=1","").equals(detailUrl)) return;
                }
                showDetail(r);
            }},
            new Fail() { public void fail(Exception e) {
                finishPull();
                // A failed silent refresh leaves the cached page already shown and raises no
                // toast.
                if (was != null) return; // كان المعروض الأصل من الكاش: يبقى كما هو
                String html = Cache.get(act, key);
                if (html != null) { Qs.Resp r = new Qs.Resp(); r.html = html; r.code = 200; r.url = url;
                    fromCache = true; cacheAgo = Cache.age(act, key);
                    toast("تعذر الاتصال. بتشوف آخر نسخة محفوظة.");
                    showDetail(r);
                } else toast("تعذر تحميل الاستفسار. تحقق من الإنترنت.");
            }});
    }

    private void openList(String href) { softHtml = null; openList(href, false); } // يُلغي أي تحديث صامت

    private void openList(final String href, final boolean soft) {
        fromCache = false;
        async3(new Job() { public Object run() throws Exception {
            if (href != null) return Qs.get(href);
            Qs.Resp first = Qs.get("index.php");
            if (first.signedOut()) return first;
            // تذاكر الكل لمن يستطيع رؤيتها، وإلّا تذاكر المستخدم العادي
            return Qs.get(first.html.contains("tickets_all.php") ? "tickets_all.php" : "tickets.php");
        }}, new Done() { public void ok(Object res) {
            Qs.Resp r = (Qs.Resp) res; finishPull();
            // نخزّن أول صفحة فقط (بلا page=)
            if (!r.signedOut() && !r.url.contains("page=")) Cache.put(act, r.url.contains("tickets_all.php") ? "list_staff" : "list_user", r.html);
            if (!r.signedOut() && href != null) Cache.put(act, listKey(abs(href)), r.html);
            if (soft) { // تحديث صامت: يبدّل المعروض فقط إن اختلف وما زالت القائمة معروضة
                // softHtml is read once and cleared, so only the first silent refresh after
                // openListFast compares against the cached page.
                String prev = softHtml; softHtml = null;
                if (!"list".equals(mode)) return;
                if (prev != null && prev.equals(r.html)) return;
                r.signedOut();
            }
            showList(r);
        }},
        new Fail() { public void fail(Exception e) {
            finishPull();
            if (soft) { softHtml = null; return; } // تحديث صامت: نصمت على الفشل
            // تعذر الوصول للسيرفر: نعرض آخر قائمة محفوظة أو نعلن فشل الاتصال
            String html = Cache.get(act, staff ? "list_staff" : "list_user");
            String src = staff ? "list_staff" : "list_user";
            if (html == null) { // أي نسخة محفوظة أخرى
                if ((html = Cache.get(act, "list_staff")) != null) src = "list_staff";
                else if ((html = Cache.get(act, "list_user")) != null) src = "list_user";
            }
            if (html != null) {
                Qs.Resp r = new Qs.Resp(); r.html = html; r.code = 200;
                r.url = "list_staff".equals(src) ? "https://portal.example/qs//tickets_all.php" : "https://portal.example/qs//tickets.php";
                fromCache = true; cacheAgo = Cache.age(act, src);
                toast("تعذر الاتصال. بتشوف آخر نسخة محفوظة.");
                showList(r);
            } else {
                // لا تبقِ الواجهة معلّقة في حالة تحميل دائم.
                toast("تعذر الاتصال بالموقع. تحقق من الإنترنت وحاول مرة أخرى.");
                // Only a screen still stuck on the loading view is replaced. A list already on
                // screen stays as it is.
                if ("loading".equals(mode)) showLoginOrRetry();
            }
        }});
    }

    /** فتح قائمة فورًا من الكاش وجلب الحديث صامتًا خلف الكواليس. */
    private void openListFast(String href) {
        String key = href == null ? (staff ? "list_staff" : "list_user") : listKey(abs(href));
        // When signed out the cache is ignored, so the screen goes through the normal loading
        // path.
        String cached = signedIn() ? Cache.get(act, key) : null;
        if (cached == null) { showLoading("جارٍ التحميل…"); openList(href); return; }
        Qs.Resp r = new Qs.Resp(); r.html = cached; r.code = 200;
        r.url = href != null ? abs(href) : (staff ? "https://portal.example/qs//tickets_all.php" : "https://portal.example/qs//tickets.php");
        fromCache = false; softHtml = cached; showList(r);
        openList(href, true);
    }

    final LinearLayout newPage(String title, String subtitle, Ui.OnBack onBack, final Runnable onRefresh) {
        // عدّاد جرس الإشعارات + فتح صفحة الإشعارات
        Ui.bellCount = Notif.unread(act);
        // The bell handler is installed only while it is unset, so the first screen that sets it
        // keeps it.
        if (Ui.onBell == null)
            Ui.onBell = new Runnable() { public void run() { showNotifications(); } };
        ScrollView scroll = Ui.scroller(act);
        LinearLayout col = Ui.column(act, 16, 0);
        col.addView(Ui.pageHead(act, title, subtitle, onBack));
        scroll.addView(col, new ViewGroup.LayoutParams(-1, -2));

        // سحب للتحديث: done يُكمَّل لاحقًا عبر pullDone، وبلا دالة تحديث يُكمَّل فورًا.
        PullRefresh pr = new PullRefresh(act, scroll, new Screen() {
            @Override public View view() { return null; }
            @Override public void onShow() {}
            @Override public void onHide() {}
            @Override public void onRefresh(Runnable done) {
                // done is held in pullDone so the load started by onRefresh can end the pull
                // gesture. Without a refresh action the gesture ends at once.
                if (onRefresh != null) { pullDone = done; onRefresh.run(); }
                else done.run();
            }
        });

        root.removeAllViews();
        root.addView(pr, new FrameLayout.LayoutParams(-1, -1));
        // ظهور تدريجي عند تغيّر الوضع فقط، لا عند إعادة رسم نفس الوضع.
        if (mode != null && !mode.equals(lastShownMode)) {
            pr.setAlpha(0f); pr.animate().alpha(1f).setDuration(140).start();
        }
        // Updated on every redraw, so re-rendering the same mode never fades again.
        lastShownMode = mode;
        refreshChrome();
        return col;
    }

    /** ينظّف رقم الجوال: يحوّل الأرقام العربية/الفارسية لإنجليزية، يزيل المسافات
     *  والأقواس والشرطات و+، ويضمن صيغة 01xxxxxxxxx. */
    static String normPhone(String raw) {
        StringBuilder s = new StringBuilder();
        for (char c : raw.toCharArray()) {
            if (c >= 0x0660 && c <= 0x0669) c = (char)('0' + c - 0x0660);      // عربي
            else if (c >= 0x06F0 && c <= 0x06F9) c = (char)('0' + c - 0x06F0); // فارسي
            if (c >= '0' && c <= '9') s.append(c);
        }
        String n = s.toString();
        if (n.startsWith("0020")) n = "0" + n.substring(4);
        else if (n.startsWith("20") && n.length() == 12) n = "0" + n.substring(2);
        if (!n.matches("01[0125]\\d{8}")) return ""; // ليس رقم جوال صحيح
        return n;
    }

    // ===== تحميل الصور مع كاش في الذاكرة =====
    private void loadAvatar(final String url, final ImageView iv, final int px) {
        final String hi = Qs.hiAvatar(abs(url));
        // The "#c" suffix keeps the circle-cropped avatar apart from an uncropped bitmap that
        // loadImage may cache under the same URL.
        final String key = hi + "#c";
        Bitmap cached = IMGS.get(key);
        if (cached != null) { iv.setImageBitmap(cached); return; }
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            try {
                // النسخة عالية الدقة أولًا، ثم الرابط الأصلي
                Qs.Resp r = Qs.request(hi, null, null);
                // If the high-resolution URL fails or returns no bytes, the original URL is tried
                // once.
                if (r.code != 200 || r.bytes == null) r = Qs.request(abs(url), null, null);
                if (r.code == 200 && r.bytes != null) {
                    // Decoded at twice the requested size, then cropped to a circle.
                    bmp = circle(decode(r.bytes, px * 2));
                }
            } catch (Exception ignored) {}
            final Bitmap res = bmp;
            act.runOnUiThread(new Runnable() { public void run() {
                if (res != null) { IMGS.put(key, res); iv.setImageBitmap(res); }
            }});
        }}).start();
    }

    private void loadImage(String url, final int dp, final ImageView iv, final Runnable after) {
        loadImage(url, dp, iv, after, null);
    }

    private void loadImage(String url, final int dp, final ImageView iv, final Runnable after, final Runnable fail) {
        final String u = abs(url);
        android.graphics.Bitmap cached = IMGS.get(u);
        if (cached != null) { iv.setImageBitmap(cached); if (after != null) after.run(); return; }
        final int px = dp;
        new Thread(new Runnable() { public void run() {
            android.graphics.Bitmap bmp = null;
            try {
                Qs.Resp r = Qs.request(u, null, null);
                if (r.code == 200 && r.bytes != null) {
                    bmp = decode(r.bytes, px);
                }
            } catch (Exception ignored) {}
            final android.graphics.Bitmap res = bmp;
            act.runOnUiThread(new Runnable() { public void run() {
                // after runs only when an image is set; fail runs only when none was loaded. On a
                // cache hit, after runs at once on the calling thread.
                if (res != null) { IMGS.put(u, res); iv.setImageBitmap(res); if (after != null) after.run(); }
                else if (fail != null) fail.run();
            }});
        }}).start();
    }

    // ===== الحساب =====
    private void loadProfile() {
        async(new Job() { public Object run() throws Exception { return Qs.get("https://portal.example/qs/profile.php"); } },
            new Done() { public void ok(Object res) {
                // Set even when signed out, so openAccountNow does not loop back into another
                // fetch.
                profileLoaded = true;
                Qs.Resp r = (Qs.Resp) res;
                if (r.signedOut()) { wipe(); showLogin("انتهت الجلسة، سجّل الدخول من جديد", Qs.savedEmail()); return; }
                // A page with no avatar keeps the previous one.
                String av = Qs.avatar(r.html); if (!av.isEmpty()) myAvatar = av;
                saveAvatar();
                removeForm = null; profileForm = null;
                // Each form is classified separately. A multipart form with a file input is the
                // profile form. Any other form whose hidden action contains "remove" is the remove
                // form. If several match, the last one wins.
                for (Qs.Form f : Qs.forms(r.html)) {
                    if (f.multipart && f.hasFile) { profileForm = f; continue; }
                    String action = f.hidden.containsKey("action") ? f.hidden.get("action") : "";
                    if (action.contains("remove")) { removeForm = f; }
                }
                showAccount();
            }});
    }

    /** يجلب اسم المستخدم من صفحة إنشاء التذكرة ثم الرئيسية. */
    private void loadUserName() {
        async(new Job() { public Object run() throws Exception {
            String[] urls = {"ticket_create.php", "index.php"};
            for (String u : urls) {
                Qs.Resp r = Qs.get(u);
                // A signed-out page ends the search with "" rather than trying the next URL.
                if (r.signedOut()) return "";
                String n = nameFrom(r.html);
                if (!n.isEmpty()) return n;
            }
            return "";
        }}, new Done() { public void ok(Object res) {
            String n = (String) res;
            if (!n.isEmpty()) { userName = n; refreshChrome(); }
        }});
    }

    /** رابط صفحة اللوج مع البحث والفلتر الحاليين. */
    final String logUrl() {
        String q = logQuery.trim();
        StringBuilder sb = new StringBuilder("logs.php");
        if (!q.isEmpty() || !logType.isEmpty()) sb.append('?');
        if (!q.isEmpty()) { sb.append("q="); sb.append(URLEncoder.encode(q)); }
        if (!logType.isEmpty()) {
            if (!q.isEmpty()) sb.append('&');
            sb.append("type="); sb.append(logType);
        }
        return sb.toString();
    }

    /**
     * The title and subtitle are lowercased but q is not, so the caller must pass q already
     * lowercased. The id matches as a substring, so "12" matches ticket 312.
     */
    private static boolean matches(Qs.Ticket t, String q) {
        return (t.title != null && t.title.toLowerCase().contains(q))
                || (t.sub != null && t.sub.toLowerCase().contains(q))
                || String.valueOf(t.id).contains(q);
    }

    // ===== تحليل HTML =====

    private static boolean looksLikeRole(String s) {
        return s.contains("إيجنت") || s.contains("ايجنت") || s.contains("أدمن") || s.contains("ادمن")
            || s.contains("ليدر") || s.contains("أسيست") || s.contains("اسيست")
            || s.contains("\ud83d\udee0") || s.contains("\ud83d\udee1") || s.contains("\ud83d\udc51") || s.contains("\ud83e\udd1d");
    }

    /** يستخرج اسم صاحب الحساب من صفحة فيها الشريط الجانبي.
     *  1) سمة {@code data-name="…"} على وسم span فيه class يحتوي user-name.
     *  2) نص داخل نفس الوسم إن لم يكن اسم دور.
     *  يُرجع "" لو لم يجد. */
    private static String nameFrom(String html) {
        Matcher m = Pattern.compile("(?is)<span[^>]*class=\"[^\"]*user-name[^\"]*\"[^>]*>(.*?)</span>").matcher(html);
        Matcher tag = Pattern.compile("(?is)<span[^>]*class=\"[^\"]*user-name[^\"]*\"[^>]*>").matcher(html);
        // 1) data-name الصريحة
        while (tag.find()) {
            String dn = Qs.attr(tag.group(), "data-name");
            if (!dn.isEmpty()) return dn;
        }
        // 2) نص الوسم
        while (m.find()) {
            String n = Qs.text(m.group(1));
            if (n.isEmpty()) continue;
            // Spans holding a role label or role emoji instead of a name are skipped.
            if (looksLikeRole(n)) continue; // ليست اسم مستخدم («إيجنت» / «أدمن»)
            return n;
        }
        return "";
    }

    private static int num(List<String[]> cards, int i) {
        // Takes the digits of the first cell of card i, so "1,204" gives 1204. A missing card, no
        // digits, or a value too large for int gives 0.
        if (cards == null || cards.size() <= i) return 0;
        String n = cards.get(i)[0].replaceAll("[^0-9]", "");
        try { return n.isEmpty() ? 0 : Integer.parseInt(n); } catch (Exception e) { return 0; }
    }

    // ===== أدوات واجهة مشتركة =====

    private TextView offlineNote() {
        TextView n = T.tv(act, "مفيش نت · ردودك محفوظة وهتتبعت لوحدها", 10, 0xFF9A5B00, 800);
        n.setBackground(T.boxLine(act, 0xFFFDF3E3, 10, 0xFFF6E2BD, 1));
        n.setPadding(T.dp(act,10), T.dp(act,8), T.dp(act,10), T.dp(act,8));
        n.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = T.dp(act, 10); n.setLayoutParams(lp);
        return n;
    }

    private static String optLabel(Qs.Field f, String val) {
        // options holds {value, label} pairs. An unknown value is returned as is.
        for (String[] o : f.options) if (o[0].equals(val)) return o[1];
        return val;
    }

    static void openAccountFrom(MainActivity act) {
        // If the screen is already showing it acts directly. Otherwise it sets a flag for the
        // screen to act on once shown, and switches to screen 5.
        if (CURRENT != null && act.currentScreenId() == 5) CURRENT.openAccountNow();
        else { OPEN_ACCOUNT = true; act.go(5, false); }
    }

    static void openNotificationsFrom(MainActivity act) {
        if (CURRENT != null && act.currentScreenId() == 5) CURRENT.showNotifications();
        else { OPEN_NOTIF = true; act.go(5, false); }
    }

    static void openTicketFrom(MainActivity act, String href) {
        if (CURRENT != null && act.currentScreenId() == 5) CURRENT.openDetail(href);
        else { OPEN_HREF = href; act.go(5, false); }
    }

    private void openTool(String href, String label) {
        href = href == null ? "" : href.trim();
        // Any tickets.php link opens the all-tickets list with the status filter and search
        // cleared.
        if (href.startsWith("tickets.php")) {
            statusChip = ""; query = "";
            showLoading("جارٍ التحميل…");
            openList("tickets_all.php");
        } else if (href.startsWith("users.php")) {
            userQuery = ""; showUsers("users.php");
        } else if (href.startsWith("logs.php")) {
            logType = ""; logQuery = ""; showLogs("logs.php");
        } else {
            if (href.isEmpty()) { toast("الصفحة غير معروفة"); }
            else showAdminPage(href, label);
        }
    }

}
