/*
 * Builds the "More" tab: an account card that reflects the saved session and profile, rows for
 * tools and settings, and an about sheet shown as a bottom dialog. view() creates the scrolling
 * column once and caches it. fill() clears that column and rebuilds it, and onShow() runs it again
 * each time the tab appears, so a login or logout since the last visit shows up. Profile name,
 * role, avatar URL and font scale are read from the private "xceed" shared preferences. The avatar
 * is fetched on a background thread and posted back to its image view and the shared image cache.
 * The font row writes a new scale and recreates the activity.
 */
package com.zenvolix.xceed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** "المزيد" — الحساب والأدوات والإعدادات. */
public class MoreScreen implements Screen {

    public static final String TITLE = "المزيد";

    /**
     * The host activity serves as the Context, the navigation target through go(), and the owner
     * of the preferences.
     */
    private final MainActivity act;
    /**
     * Null until the first view() call; after that it holds the one tree this tab returns.
     */
    private View root;
    private LinearLayout col;   // عمود المحتوى — يُعاد بناؤه في fill() عند onShow

    public MoreScreen(MainActivity activity) {
        this.act = activity;
    }

    @Override
    public View view() {
        // Later calls return the same tree, and content changes go through fill() on the kept
        // column.
        if (root != null) return root;

        ScrollView sv = Ui.scroller(act);
        // نحتفظ بمرجع للعمود لإعادة ملء المحتوى عند العودة للتبويب (حتى بعد تسجيل الدخول).
        col = Ui.column(act, 16, 0);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the column grows downward inside the
        // scroller.
        sv.addView(col, new ViewGroup.LayoutParams(-1, -2));
        root = sv;

        fill();   // أول مرة: ابنِ المحتوى وحمّل الصورة الشخصية

        return root;
    }

    /** إعادة بناء محتوى التبويب ليعكس أي تسجيل دخول/خروج. */
    @Override public void onShow() {
        // onShow can arrive before view() has built the column; without this check fill() would
        // dereference a null col.
        if (col == null) return;
        fill();
    }

    @Override public void onHide() {}   // لا مؤقت يُلغى — لا تحديث دوري هنا

    /** يبني محتوى التبويب: بطاقة الحساب، الأدوات، الإعدادات، وعن التطبيق. */
    private void fill() {
        final Context ctx = act;
        // Clearing first keeps repeated onShow calls from appending a second copy of every
        // section.
        col.removeAllViews();

        /* --- رأس الصفحة --- */
        col.addView(Ui.pageHead(ctx, TITLE, "حسابك وأدواتك وإعدادات التطبيق", null));

        /* --- بطاقة الحساب (تعكس حالة الجلسة) --- */
        final boolean logged = Qs.hasSession();
        // Both fields default to empty; an empty name falls back to the "؟" avatar letter and a
        // generic account label.
        String profName = prefs().getString("prof_name", "");
        String profRole = prefs().getString("prof_role", "");
        String email    = Qs.savedEmail();

        LinearLayout acc = Ui.panel(ctx);
        LinearLayout acRow = Ui.row(ctx);
        acRow.setGravity(Gravity.CENTER_VERTICAL);
        int avSz = T.dp(ctx, 64);

        // بطاقة الحساب: تبدأ بالأحرف الأولى (أو «؟» إن لم يكن هناك حساب)، ثم تُغطّى بالصورة
        // الشخصية إن وُجد رابطها.
        FrameLayout avCard = new FrameLayout(ctx);
        // Logged in with a saved name shows its initials; logged out, or logged in with an empty
        // name, shows "؟".
        TextView avTxt = T.tv(ctx, logged && !profName.isEmpty() ? QsScreen.initials(profName) : "؟", 20f, 0xFFFFFFFF, 900);
        avTxt.setGravity(Gravity.CENTER);
        GradientDrawable avBg = new GradientDrawable();
        avBg.setShape(GradientDrawable.OVAL);
        avBg.setColor(0xFF7C3AED);
        avTxt.setBackground(avBg);
        avCard.addView(avTxt, new FrameLayout.LayoutParams(avSz, avSz));

        // The avatar URL is read only while logged in, so a signed-out card keeps the placeholder
        // even if prof_av still holds a URL.
        String av = logged ? prefs().getString("prof_av", "") : "";
        ImageView avImg = null;
        if (!av.isEmpty()) {
            avImg = new ImageView(ctx);
            avImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Added after the text view, so it draws on top and hides the initials once a bitmap
            // is set; until then it is empty and the initials show through.
            avCard.addView(avImg, new FrameLayout.LayoutParams(avSz, avSz));
            loadPhoto(av, avImg, avSz);
        }
        LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(avSz, avSz);
        avLp.setMarginEnd(T.dp(ctx, 14));
        acRow.addView(avCard, avLp);

        Ui.Box acInfo = new Ui.Box(ctx);
        acInfo.setOrientation(LinearLayout.VERTICAL);
        // Three cases: logged out gives the not-signed-in text, logged in with an empty name gives
        // "حسابك", otherwise the saved name.
        String displayName = logged ? (profName.isEmpty() ? "حسابك" : profName) : "لم تسجّل الدخول";
        TextView nameTv = T.tv(ctx, displayName, 14.5f, 0xFF0F172A, 900);
        nameTv.setGravity(Gravity.RIGHT);
        nameTv.setMaxLines(1); nameTv.setEllipsize(TextUtils.TruncateAt.END);
        acInfo.addView(nameTv, new LinearLayout.LayoutParams(-1, -2));
        if (logged) {
            LinearLayout badges = Ui.row(ctx);
            badges.setPadding(0, T.dp(ctx, 4), 0, 0);
            badges.addView(Ui.badge(ctx, profRole.isEmpty() ? "مستخدم" : profRole,
                    0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF));
            acInfo.addView(badges, new LinearLayout.LayoutParams(-1, -2));
            // البريد المحفوظ إن وُجد.
            if (!email.isEmpty()) {
                TextView em = T.tv(ctx, email, 10f, 0xFF64748B, 700);
                // Forcing LTR keeps the address characters in order inside the right-to-left
                // layout.
                em.setTextDirection(View.TEXT_DIRECTION_LTR); em.setGravity(Gravity.RIGHT);
                em.setMaxLines(1); em.setEllipsize(TextUtils.TruncateAt.END);
                em.setPadding(0, T.dp(ctx, 6), 0, 0);
                acInfo.addView(em, new LinearLayout.LayoutParams(-1, -2));
            }
        } else {
            TextView hint = T.tv(ctx, "سجّل الدخول لمتابعة استفساراتك", 10f, 0xFF64748B, 700);
            hint.setGravity(Gravity.RIGHT); hint.setPadding(0, T.dp(ctx, 4), 0, 0);
            acInfo.addView(hint, new LinearLayout.LayoutParams(-1, -2));
        }
        // Width 0 with weight 1 lets the info column fill whatever row width the 64dp avatar
        // leaves.
        acRow.addView(acInfo, new LinearLayout.LayoutParams(0, -2, 1f));

        Ui.fullWidth(acRow, acc);
        Ui.gap(ctx, acc, 14);

        // زر الإجراء: تسجيل الدخول (للضيف) أو فتح حساب المستخدم (للمسجّل).
        TextView go = T.tv(ctx, logged ? "حسابي والصورة الشخصية" : "تسجيل الدخول", 11f, 0xFFFFFFFF, 900);
        go.setGravity(Gravity.CENTER);
        go.setBackground(T.box(ctx, 0xFF7C3AED, 14));
        go.setPadding(0, T.dp(ctx, 11), 0, T.dp(ctx, 11));
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // logged is captured when fill() runs; because onShow rebuilds the card, the
                // handler always matches the label shown. Guests are sent to screen index 5.
                if (logged) QsScreen.openAccountFrom(act);
                else act.go(5, false);
            }
        });
        Ui.fullWidth(go, acc);

        Ui.fullWidth(acc, col);

        // --- أدوات ---
        sectionLabel(ctx, "أدوات");
        LinearLayout tools = Ui.panel(ctx);
        tools.addView(row(ctx, 2, 0xFF7C3AED, 0xFFF2EDFF, "حاسبة SLA", "مدة تنفيذ واستلام الخدمة",
                new View.OnClickListener() { public void onClick(View v) { act.go(2, false); } }));
        tools.addView(divider(ctx));
        tools.addView(row(ctx, 1, 0xFF0891B2, 0xFFE6F7FB, "الساعة الآن", "الوقت الحالي بدقة عالية",
                new View.OnClickListener() { public void onClick(View v) { act.go(1, false); } }));
        tools.addView(divider(ctx));
        // Read once per fill(), so the count updates only on the next onShow. For example, 3
        // unread gives "3 جديد · كل الإشعارات", and 0 gives the plain history label.
        int unread = Notif.unread(ctx);
        tools.addView(row(ctx, 24, 0xFF7C3AED, 0xFFF2EDFF, "إشعاراتي",
                unread > 0 ? (unread + " جديد · كل الإشعارات") : "سجل كل الإشعارات",
                new View.OnClickListener() { public void onClick(View v) { NotifPanel.showAll(act); } }));
        Ui.fullWidth(tools, col);

        // --- إعدادات ---
        sectionLabel(ctx, "الإعدادات");
        LinearLayout sets = Ui.panel(ctx);
        sets.addView(row(ctx, 24, 0xFFB45309, 0xFFFDF3E3, "إعدادات الإشعارات",
                "الصوت والأهمية من إعدادات الهاتف", new View.OnClickListener() {
                    public void onClick(View v) { openNotifSettings(); }
                }));
        sets.addView(divider(ctx));
        sets.addView(row(ctx, 22, 0xFF2563EB, 0xFFE9F0FF, "حجم الخط",
                "الحالي: " + fontLabel() + " · اضغط للتغيير", new View.OnClickListener() {
                    public void onClick(View v) { cycleFont(); }
                }));
        Ui.fullWidth(sets, col);

        // --- حول ---
        sectionLabel(ctx, "عن التطبيق");
        LinearLayout about = Ui.panel(ctx);
        about.addView(row(ctx, 14, 0xFF2563EB, 0xFFE9F0FF, "فتح البوابة في المتصفح",
                "portal.example", new View.OnClickListener() { public void onClick(View v) {
                    // If no activity can open the link, the exception is swallowed and the tap
                    // does nothing.
                    try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Qs.site()))); } catch (Exception e) {}
                }}));
        about.addView(divider(ctx));
        about.addView(row(ctx, 9, 0xFF7C3AED, 0xFFF2EDFF, "عن التطبيق",
                "الإصدار " + ver() + " · سامر خليل", new View.OnClickListener() {
                    public void onClick(View v) { about(ctx); }
                }));
        Ui.fullWidth(about, col);

        Ui.gap(ctx, col, 18);
        TextView foot = T.tv(ctx, "جميع الخدمات مجانية لفريق Xceed ومصر الرقمية\n01000000000",
                8.5f, 0xFF94A3B8, 700);
        foot.setGravity(Gravity.CENTER); foot.setLineSpacing(T.dp(ctx, 3), 1f);
        Ui.fullWidth(foot, col);
    }

    /* --- صورة الحساب: رابط hiAvatar أولًا ثم الرابط الأصلي، مع قصّ دائري --- */
    private void loadPhoto(final String avatarUrl, final ImageView imageView, final int sizePx) {
        // The hiAvatar form of the URL is tried first. The "#c" suffix stores the circle-cropped
        // bitmap under a key separate from the bare URL.
        final String url = Qs.hiAvatar(avatarUrl);
        final String key = url + "#c";
        Bitmap cached = QsScreen.IMGS.get(key);
        // On a cache hit the bitmap is set at once and no network request is made.
        if (cached != null) { imageView.setImageBitmap(cached); return; }
        new Thread(new Runnable() { public void run() {
            Bitmap out = null;
            try {
                Qs.Resp resp = Qs.request(url, null, null);
                // A non-200 code or an empty body triggers one retry with the original URL; the
                // second response replaces the first.
                if (resp.code != 200 || resp.bytes == null) resp = Qs.request(avatarUrl, null, null);
                // Decoding at twice the view size keeps the crop sharp. For example, 64dp at
                // density 3 is 192px, so decode targets 384px, and then the image is cut to a
                // circle.
                if (resp.code == 200 && resp.bytes != null) out = QsScreen.circle(QsScreen.decode(resp.bytes, sizePx * 2));
            } catch (Exception ignored) {}
            if (out != null) {
                final Bitmap output = out;
                // Both the cache write and setImageBitmap run through post on the view's thread.
                // If the card was rebuilt meanwhile, the old view gets the image, but the cache
                // entry still serves the next fill().
                imageView.post(new Runnable() { public void run() { QsScreen.IMGS.put(key, output); imageView.setImageBitmap(output); } });
            }
        }}).start();
    }

    /**
     * Every setting on this screen uses this one private file; savedFont and cycleFont open it
     * directly as well.
     */
    private SharedPreferences prefs() { return act.getSharedPreferences("xceed", Context.MODE_PRIVATE); }

    private float savedFont() { return act.getSharedPreferences("xceed", Context.MODE_PRIVATE).getFloat("font_scale", 1f); }

    private String fontLabel() {
        float s = savedFont();
        // Thresholds: 1.2 or more is the largest label, 1.05 or more is large, anything lower is
        // normal. For example, 1.12 reads "كبير".
        return s >= 1.2f ? "أكبر" : s >= 1.05f ? "كبير" : "عادي";
    }

    private void cycleFont() {
        float s = savedFont();
        // The cycle runs 1.00 to 1.12 to 1.24 and back to 1.00. Each step lands inside the next
        // label's range, and any other saved value snaps to the nearest step above it, or to 1.00
        // once it is 1.2 or more.
        float nxt = s < 1.05f ? 1.12f : (s < 1.2f ? 1.24f : 1.00f);
        // apply() writes to disk asynchronously but updates the in-memory preferences immediately,
        // so the recreated activity already sees the new value.
        act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit().putFloat("font_scale", nxt).apply();
        act.recreate();   // يُعاد بناء الواجهة بالقياس الجديد
    }

    /** يفتح إعدادات إشعارات التطبيق في الهاتف (لتغيير الصوت والأهمية). */
    private void openNotifSettings() {
        try {
            // Opens this app's own notification page. Where the system cannot handle this action,
            // startActivity throws and the catch opens the general settings instead.
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
            act.startActivity(i);
        } catch (Exception e) {
            // احتياطي: فتح الإعدادات العامة.
            try { act.startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Exception ignored) {}
        }
    }

    /* --- صف أيقونة ملوّنة + عنوان + وصف + سهم --- */
    private View row(Context c, int iconId, int color, int tint, String title, String desc, View.OnClickListener cb) {
        LinearLayout r = Ui.row(c);
        r.setPadding(0, T.dp(c, 8), 0, T.dp(c, 8));
        // The whole row is the touch target, not only the icon or the title.
        r.setOnClickListener(cb);

        Ui.Box sq = new Ui.Box(c);
        sq.setBackground(T.box(c, tint, 10));
        sq.setGravity(Gravity.CENTER);
        // A 16dp icon centred in a 32dp square filled with the lighter tint colour.
        sq.addView(new Icons(c, iconId, color), new LinearLayout.LayoutParams(T.dp(c, 16), T.dp(c, 16)));
        r.addView(sq, new LinearLayout.LayoutParams(T.dp(c, 32), T.dp(c, 32)));

        Ui.Box texts = new Ui.Box(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(0, 0, T.dp(c, 14), 0);
        texts.addView(T.tv(c, title, 11f, 0xFF0F172A, 800));
        texts.addView(T.tv(c, desc, 9f, 0xFF64748B, 600));
        r.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));

        // Trailing arrow drawn in a fixed grey, separate from the row's accent colour.
        Icons chev = new Icons(c, 11, 0xFF98A2B8);
        r.addView(chev, new LinearLayout.LayoutParams(T.dp(c, 13), T.dp(c, 13)));
        return r;
    }

    /* --- عنوان قسم --- */
    private void sectionLabel(Context c, String label) {
        // Writes straight into col, so it is only valid while fill() is building the column.
        Ui.gap(c, col, 14);
        TextView sl = T.tv(c, label, 10f, 0xFF64748B, 900);
        sl.setPadding(T.dp(c, 4), 0, T.dp(c, 4), T.dp(c, 6));
        Ui.fullWidth(sl, col);
    }

    /* --- فواصل بين صفوف --- */
    private View divider(Context c) {
        View d = new View(c);
        // An alpha of 0x14 (about 8%) over the dark text colour gives a faint hairline.
        d.setBackgroundColor(0x140F172A);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, T.dp(c, 1));
        lp.topMargin = T.dp(c, 4);
        lp.bottomMargin = T.dp(c, 4);
        d.setLayoutParams(lp);
        return d;
    }

    /** رقم إصدار التطبيق الفعلي كما في الحزمة. */
    private String ver() {
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices use the int versionCode field.
            long code = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            // U+202A and U+202C wrap the value, so "1.2 (12)" keeps left-to-right order inside
            // Arabic text. A missing versionName leaves only " (12)", and any lookup failure
            // returns "—".
            return "\u202a" + (pi.versionName != null ? pi.versionName : "") + " (" + code + ")\u202c";
        } catch (Exception e) { return "—"; }
    }

    /** صفّ تفصيلي داخل لوح «حول» (تسمية يمين + قيمة يسار). rtlVal=true يحافظ على LTR. */
    private TextView aboutRow(LinearLayout parent, Context c, String lab, String val, boolean rtlVal) {
        // When rtlVal is true, the value view is forced to LTR text direction. The value view is
        // returned so callers could update it; the calls in aboutSheet ignore it.
        LinearLayout rw = Ui.row(c);
        rw.setGravity(Gravity.CENTER_VERTICAL);
        rw.setPadding(T.dp(c, 14), T.dp(c, 11), T.dp(c, 14), T.dp(c, 11));
        TextView l = T.tv(c, lab, 11f, 0xFF64748B, 800);
        l.setGravity(Gravity.RIGHT);
        TextView v = T.tv(c, val, 12f, 0xFF0F172A, 800);
        v.setGravity(Gravity.LEFT);
        if (rtlVal) v.setTextDirection(View.TEXT_DIRECTION_LTR);
        // The label wraps its content, and the value takes the remaining width with a 12dp gap on
        // its left.
        rw.addView(l, new LinearLayout.LayoutParams(-2, -2)); { LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f); cp.leftMargin = T.dp(c, 12); rw.addView(v, cp); }
        parent.addView(rw, new LinearLayout.LayoutParams(-1, -2));
        return v;
    }

    /** محتوى لوح «حول»؛ maxContentPx يحدّ ارتفاع الجزء القابل للتمرير (0 = 72% من ارتفاع الشاشة). */
    public View aboutSheet(final Runnable onDone, int maxContentPx) {
        final Context c = act;
        LinearLayout wrap = new LinearLayout(c); wrap.setOrientation(LinearLayout.VERTICAL);
        // The sheet is forced to RTL whatever the device locale, so labels sit on the right.
        wrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable pbg = new GradientDrawable(); pbg.setColor(0xFFFFFFFF);
        float rr1 = T.dp(c, 26);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left; only the
        // top corners are rounded, since the sheet rests on the bottom edge.
        pbg.setCornerRadii(new float[]{rr1, rr1, rr1, rr1, 0, 0, 0, 0});
        wrap.setBackground(pbg); wrap.setPadding(T.dp(c, 18), T.dp(c, 10), T.dp(c, 18), T.dp(c, 18));

        // The grab handle is only drawn; no drag handling is attached to it.
        View grab = new View(c); grab.setBackground(T.box(c, 0xFFD5DAE6, 3));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(T.dp(c, 40), T.dp(c, 5));
        glp.gravity = Gravity.CENTER_HORIZONTAL; glp.bottomMargin = T.dp(c, 14);
        wrap.addView(grab, glp);

        LinearLayout inner = new LinearLayout(c); inner.setOrientation(LinearLayout.VERTICAL);

        Logo logo = new Logo(c);
        LinearLayout.LayoutParams lglp = new LinearLayout.LayoutParams(T.dp(c, 68), T.dp(c, 68));
        lglp.gravity = Gravity.CENTER_HORIZONTAL;
        inner.addView(logo, lglp);

        TextView name = T.tv(c, "بوابة Xceed", 17f, 0xFF0F172A, 900);
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(-1, -2); nLp.topMargin = T.dp(c, 10);
        inner.addView(name, nLp);

        LinearLayout verRow = Ui.row(c); verRow.setGravity(Gravity.CENTER);
        verRow.addView(Ui.badge(c, "الإصدار " + ver(), 0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF));
        LinearLayout.LayoutParams vrLp = new LinearLayout.LayoutParams(-1, -2); vrLp.topMargin = T.dp(c, 8);
        inner.addView(verRow, vrLp);

        TextView desc = T.tv(c, "تطبيق بوابة دعم خدمة عملاء Xceed ومصر الرقمية. الحاسبة والتحديثات والإشعارات وخدماتك في مكان واحد.", 11.5f, 0xFF475569, 600);
        desc.setGravity(Gravity.CENTER); desc.setLineSpacing(T.dp(c, 4), 1f);
        LinearLayout.LayoutParams dpLp = new LinearLayout.LayoutParams(-1, -2); dpLp.topMargin = T.dp(c, 12); dpLp.bottomMargin = T.dp(c, 14);
        inner.addView(desc, dpLp);

        LinearLayout card = Ui.panel(c); card.setPadding(0, T.dp(c, 2), 0, T.dp(c, 2));
        T.fixBar(c, card, 2f);
        aboutRow(card, c, "المطوّر", "سامر خليل", false);
        aboutRow(card, c, "للتواصل", "01000000000", true);
        aboutRow(card, c, "الموقع", "portal.example", true);
        aboutRow(card, c, "الجديد", "صورتك على كارت أنا وتنسيق الشاشة", false);
        inner.addView(card, new LinearLayout.LayoutParams(-1, -2));
        // Zero or negative falls back to 72% of the screen height; for example, 2000px gives 1440.
        int maxH = maxContentPx > 0 ? maxContentPx : (int) (act.getResources().getDisplayMetrics().heightPixels * 0.72f);
        // AT_MOST with maxH lets short content wrap, while long content stops at maxH and scrolls.
        // This keeps the buttons added below always on screen.
        final ScrollView sv = new ScrollView(c) { @Override protected void onMeasure(int wS, int hS) { hS = MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST); super.onMeasure(wS, hS); } };
        sv.setVerticalScrollBarEnabled(false); sv.addView(inner, new ViewGroup.LayoutParams(-1, -2));
        wrap.addView(sv, new LinearLayout.LayoutParams(-1, -2));

        TextView site = T.tv(c, "فتح الموقع", 12.5f, 0xFF5B21B6, 900);
        site.setGravity(Gravity.CENTER); site.setBackground(T.box(c, 0xFFF2EDFF, 15));
        // Same handling as the portal row: a failed intent is ignored silently.
        site.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Qs.site()))); } catch (Exception ignored) {} }});
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1, T.dp(c, 44)); sLp.topMargin = T.dp(c, 12); wrap.addView(site, sLp);

        TextView done = T.tv(c, "تم", 13f, 0xFFFFFFFF, 900);
        done.setGravity(Gravity.CENTER); done.setBackground(T.brand(c, 15));
        T.glow(done, 7); T.pressFx(done);
        // The caller decides what "done" means; about() passes a Runnable that dismisses the
        // dialog.
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { onDone.run(); }});
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(-1, T.dp(c, 46)); dLp.topMargin = T.dp(c, 8);
        wrap.addView(done, dLp);
        return wrap;
    }

    /** يفتح «حول» كلوح سفلي. */
    private void about(Context c) {
        final Dialog d = new Dialog(act);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Passing 0 selects the 72%-of-screen default height.
        d.setContentView(aboutSheet(new Runnable() { public void run() { d.dismiss(); }}, 0));
        d.show();
        // The transparent window background lets the sheet's rounded top corners show. Full width
        // with bottom gravity makes the dialog sit as a bottom sheet.
        if (d.getWindow() != null) { d.getWindow().setBackgroundDrawable(new ColorDrawable(0)); d.getWindow().setLayout(-1, -2); d.getWindow().setGravity(Gravity.BOTTOM); }
    }

    /**
     * Shows a plain alert saying the service is coming in a later update; its only button
     * dismisses it.
     */
    private void soon(Context c, String title) {
        new AlertDialog.Builder(c).setTitle(title)
            .setMessage("الخدمة دي لسه بتتجهز وهتيجي في تحديث قادم.")
            .setPositiveButton("تم", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int w) { dlg.dismiss(); }
            }).show();
    }
}
