package com.zenvolix.xceed;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.Editable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class QsScreen implements Screen {

    /**
     * One-shot request flags, read and cleared in onShow.
     */
    public static boolean OPEN_ACCOUNT = false;

    public static boolean OPEN_NOTIF=false;     // فتح قائمة الإشعارات

    public static String OPEN_HREF = null;      // رابط يُفتح مباشرةً في التفاصيل

    static QsScreen CURRENT = null;

    final MainActivity act;
    private FrameLayout root;
    private LinearLayout shell, headBox, tabsBox;
    private TextView hdTitle, hdSub;
    private LinearLayout hdBadgeBox;
    private LinearLayout createUpBox;

    private String userName = "", roleKey = "", myAvatar = "";
    private Qs.Form profileForm = null;
    private boolean profileLoaded = false;   // طُلب الملف الشخصي؟ (صفحة منفصلة)

    String mode = null;               // detail | create | admin | admin_… | register | forgot | reset | loading
    private boolean staff = false;
    private String roleLabel = "";
    private String query = "";
    private String statusChip = "";
    private String listUrl = null, detailUrl = null;

    private Qs.Resp lastList;
    private Qs.Detail detail;
    /**
     * LruCache counts entries here, so it holds up to 24 bitmaps whatever their size.
     */
    static final LruCache<String, Bitmap> IMGS = new LruCache<>(24);

    /* ===== Helpers ===== */

    private void toast(String m){ Toast.makeText(act, m, Toast.LENGTH_LONG).show(); }

    private interface Job { Object run() throws Exception; }
    interface Done { void ok(Object o); }
    private interface Fail { void fail(Exception e); }

    /* ===== Detail ===== */

    private static String ticketKey(String u) {
        // Takes the digits after the first "id=", so "view.php?id=42" gives "42". Without a match
        // it falls back to the hex hash of the whole string, and a null URL hashes as "null".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("id=(\\d+)")
                .matcher(u == null ? "" : u);
        return m.find() ? m.group(1) : Integer.toHexString(String.valueOf(u).hashCode());
    }

    /* ===== Reply / actions ===== */

    // يرسل أي نموذج: الحقول المخفية + الإضافية + الزر الأساسي، ثم يعيد تحميل القائمة أو التذكرة
    private void submitForm(final Qs.Form f, final Map<String, String> extra, final boolean toList){
        // In detail mode the ticket stays on screen under a busy overlay. Every other mode
        // switches to the full loading view.
        final boolean inPlace = "detail".equals(mode);
        if (inPlace) showBusy("جارٍ التنفيذ…");
        else showLoading("جارٍ التنفيذ…");
        // Captured before the background job runs, so the post and the reload use the page that
        // was open when the form was sent.
        final String page = detailUrl;
        async3(new Job(){ public Object run() throws Exception {
            // Copies the hidden fields so the form itself is not changed. Extra values override
            // hidden ones with the same name.
            Map<String, String> data = new LinkedHashMap<>(f.hidden);
            if (extra != null) data.putAll(extra);
            // Only the first button is sent, and only if it has a name, as a browser would send
            // the clicked submit.
            if (!f.buttons.isEmpty() && !f.buttons.get(0).name.isEmpty())
                data.put(f.buttons.get(0).name, f.buttons.get(0).value);
            // An empty action posts back to the page itself. A relative action is resolved against
            // that page.
            Qs.Resp r = Qs.postForm(f.action.isEmpty() ? page : new URL(new URL(page), f.action).toString(), data);
            // On 403 nothing is reloaded. The callback warns and reopens the ticket to get a fresh
            // form.
            if (r.code == 403) return r;
            if (toList) return Qs.get(listUrl == null ? "tickets.php" : listUrl);
            return Qs.get(page);
        }}, new Done(){ public void ok(Object o){
            hideBusy();
            Qs.Resp r = (Qs.Resp) o;
            if (r.code == 403){
                toast("الطلب غير صالح، حدّث الصفحة وحاول مرة أخرى");
                openDetail(page);
                return;
            }
            if (toList) showList(r); else showDetail(r);
        }}, new Fail(){ public void fail(Exception e){
            hideBusy();
            toast("تعذر الاتصال بالموقع. تحقق من الإنترنت وحاول مرة أخرى.");
            // Only a full-screen load that is still showing is replaced by login or retry. An
            // in-place detail keeps its content.
            if (!inPlace && mode != null && mode.equals("loading")) showLoginOrRetry();
        }});
    }

    // يجمع قيم الحقول من عناصر الإدخال + الزر الأساسي
    private Map<String, String> values(Qs.Form form, Map<String, Object> inputs){
        Map<String, String> out = new LinkedHashMap<>();
        for (Qs.Field fd : Qs.fields(form)){
            Object in = inputs.get(fd.name);
            // Inputs with no entry in the map are skipped. A switch adds its field only when
            // checked, like an HTML checkbox, and a String[] holder sends its first element.
            if (in instanceof EditText) out.put(fd.name, ((EditText) in).getText().toString());
            else if (in instanceof Switch){ if (((Switch) in).isChecked()) out.put(fd.name, fd.value); }
            else if (in instanceof String[]) out.put(fd.name, ((String[]) in)[0]);
        }
        if (!form.buttons.isEmpty() && !form.buttons.get(0).name.isEmpty())
            out.put(form.buttons.get(0).name, form.buttons.get(0).value);
        return out;
    }

    /* ===== Account ===== */

    private Switch sw(boolean on){
        Switch s = new Switch(act);
        s.setChecked(on);
        s.setThumbTintList(ColorStateList.valueOf(0xFF7C3AED));
        s.setTrackTintList(ColorStateList.valueOf(0xFFE3D9FF));
        return s;
    }

    private void uploadAvatar(final byte[] data){
        final Qs.Form f = profileForm;
        // Without a loaded profile form there are no hidden fields or action to post, so the
        // upload is dropped.
        if (f == null) return;
        toast("جارٍ رفع الصورة…");
        async(new Job(){ public Object run() throws Exception {
            final String page = "https://app.example/qs/profile.php";
            Map<String, String> fields = new LinkedHashMap<>(f.hidden);
            String err = Qs.alertError(Qs.postMultipart(
                    f.action.isEmpty() ? page : new URL(new URL(page), f.action).toString(), fields,
                    f.fileField.isEmpty() ? "avatar" : f.fileField, "avatar.jpg", "image/jpeg", data).html);
            // A non-empty error comes back as a String. The callback tells it apart from a Resp by
            // its type.
            if (!err.isEmpty()) return err;
            return Qs.get(page);
        }}, new Done(){ public void ok(Object o){
            if (o instanceof String){ toast((String) o); return; }
            String av = Qs.avatar(((Qs.Resp) o).html);
            // An empty avatar URL in the reloaded profile counts as a failed update.
            if (av.isEmpty()){ toast("لم يتم تحديث الصورة. حاول مرة أخرى."); return; }
            myAvatar = av;
            saveAvatar();
            // Clears cached bitmaps so the old avatar is fetched again rather than shown from
            // cache.
            IMGS.evictAll();
            profileLoaded = true;
            showAccount();
            toast("تم تحديث الصورة");
        }});
    }

    private byte[] pickedBytes;

    /* ===== شريط الرفع ===== */

    private boolean uploading=false;
    private final java.util.List<TextView> upChip=new java.util.ArrayList<>();
    private final java.util.List<View> upFill=new java.util.ArrayList<>();
    private final java.util.List<View> upSpace=new java.util.ArrayList<>();
    private final java.util.List<TextView> upSub=new java.util.ArrayList<>();

    // يحدّث صف جزء واحد: الشارة + شريط التقدم + السطر الفرعي
    private void upSet(int i, String label, int fg, int bg, int line, int pct, String sub, int fill){
        // Indexes outside the built rows are ignored, so progress for extra parts does nothing.
        if (i < 0 || i >= upChip.size()) return;
        TextView c = upChip.get(i);
        c.setText(label);
        c.setTextColor(fg);
        c.setBackground(T.boxLine(act, bg, 999, line, 1));
        upFill.get(i).setBackground(T.box(act, fill, 99));
        // Fill and space share the row by weight, so pct 60 gives weights 60 and 40. The 0.001
        // floor keeps both weights positive at 0 and 100, and also catches a pct above 100.
        upFill.get(i).setLayoutParams(new LinearLayout.LayoutParams(0, T.dp(act,5), Math.max(0.001f, pct)));
        upSpace.get(i).setLayoutParams(new LinearLayout.LayoutParams(0, T.dp(act,5), Math.max(0.001f, 100 - pct)));
        TextView s = upSub.get(i);
        s.setText(sub);
        s.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // parts[i] = {بداية, نهاية} لكل جزء؛ sent = ما رُفع حتى الآن؛ attempt = رقم المحاولة
    private void uploadProgress(long[][] parts, long sent, int attempt){
        // Progress events that arrive after the upload UI is closed are dropped.
        if (!uploading) return;
        for (int i = 0; i < parts.length && i < upChip.size(); i++){
            long from = parts[i][0], to = parts[i][1];
            // parts holds byte ranges measured against the running total. A part is done once sent
            // reaches its end, but an end of 0 never counts as done.
            if (to > 0 && sent >= to){
                upSet(i, "تم", 0xFF15803D, 0xFFE9F9EF, 0xFFC9F0D7, 100, "", 0xFF16A34A);
            } else if (sent > from){
                // For example, from 1000, to 3000 and sent 2000 gives 50. An empty or reversed
                // range shows 0.
                int pct = to > from ? (int) ((sent - from) * 100 / (to - from)) : 0;
                // The retry note appears only from the second attempt on.
                String sub = attempt > 1
                        ? "النت ضعيف · بيعيد المحاولة تلقائي · محاولة " + L(attempt + " من 5") + " · " + L(pct + "%")
                        : L(pct + "%");
                upSet(i, "بيكمل", 0xFF9A5B00, 0xFFFDF3E3, 0xFFF6E2BD, pct, sub, 0xFF7C3AED);
            } else {
                upSet(i, "دور", 0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF, 0, "", 0xFF7C3AED);
            }
        }
    }

    final View withPlaceholder(EditText et, String ph){
        // The hint is replaced by a right-aligned overlay label. Its visibility follows the text
        // length, starting from the current content.
        et.setHint(null);
        FrameLayout f = new FrameLayout(act);

        f.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        f.addView(et, new FrameLayout.LayoutParams(-1, -2));
        TextView t = T.tv(act, ph, 11.5f, 0xFF9AA5BA, 700);
        t.setPadding(T.dp(act,14), 0, T.dp(act,14), 0);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -1);
        tp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        f.addView(t, tp);
        t.setVisibility(et.length()==0 ? View.VISIBLE : View.GONE);
        final TextView fp = t;
        et.addTextChangedListener(new android.text.TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s){ fp.setVisibility(s.length()==0 ? View.VISIBLE : View.GONE); } });
        return f;
    }

    // بطاقة فيديو يوتيوب: صورة مصغّرة + زر تشغيل، وزر لفتحه في تطبيق يوتيوب

    private View ytCard(final String id){
        LinearLayout card = new LinearLayout(act); card.setOrientation(LinearLayout.VERTICAL);

        card.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        FrameLayout box = new FrameLayout(act);
        box.setBackground(T.box(act, 0x22000000, 12));
        box.setClipToOutline(true);
        final ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        box.addView(iv, new FrameLayout.LayoutParams(-1, -1));

        loadImage("https://img.youtube.com/vi/"+id+"/hqdefault.jpg", 640, iv, null);

        View scrim = new View(act); scrim.setBackgroundColor(0x55000000);
        box.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        TextView play = T.tv(act, "▶", 20, 0xFFFFFFFF, 900);
        play.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        gd.setColor(0xE6E11D48);
        play.setBackground(gd);
        box.addView(play, new FrameLayout.LayoutParams(T.dp(act,54), T.dp(act,54), Gravity.CENTER));

        TextView lbl = T.tv(act, "فيديو يوتيوب · اضغط للتشغيل", 9.5f, 0xFFFFFFFF, 800);
        lbl.setPadding(T.dp(act,10), T.dp(act,8), T.dp(act,10), T.dp(act,8));
        lbl.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(-2, -2); lp2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        box.addView(lbl, lp2);

        box.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ playYoutube(id); } });
        card.addView(box, new LinearLayout.LayoutParams(-1, T.dp(act,172)));

        TextView open = chip("فتح في يوتيوب", 0xFF5B21B6, 0xFFFFFFFF, 0xFFE3D9FF,
                new View.OnClickListener(){
                    public void onClick(View v){
                        try { Intent it = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.youtube.com/watch?v="+id));
                            // NEW_TASK lets the activity be started as its own task. The catch
                            // covers devices where nothing can open the link.
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(it);
                        } catch (Exception e){ toast("تعذر فتح يوتيوب"); }
                    }});
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2, -2);
        op.topMargin = T.dp(act, 6); op.gravity = Gravity.LEFT;
        card.addView(open, op);
        return card;
    }

    void debugUploadPreview(){ // معاينة ثابتة لشريط الرفع (تم / بيكمل مع رسالة إعادة المحاولة / دور) بلا شبكة
        if(createUpBox==null) return;
        beginUploadUi(3);
        upSet(0,"تم",0xFF15803D,0xFFE9F9EF,0xFFC9F0D7,100,"",0xFF16A34A);
        upSet(1,"بيكمل",0xFF9A5B00,0xFFFDF3E3,0xFFF6E2BD,60,
                "النت ضعيف · بيعيد المحاولة تلقائي · محاولة "+L("2 من 5")+" · "+L("60%"),0xFF7C3AED);
        upSet(2,"دور",0xFF5B21B6,0xFFF2EDFF,0xFFE3D9FF,0,"",0xFF7C3AED);
    }

    private void wipe(){

        // Also drops the image cache, so a later account does not see the previous user's avatars.
        // mode is left as it is.
        Qs.clearSession();
        act.getSharedPreferences("xceed",0).edit()
                .remove("prof_name").remove("prof_role").remove("prof_av").apply();
        staff=false; roleLabel=""; roleKey=""; userName=""; statusChip=""; query="";

        detail=null; lastList=null; listUrl=null; detailUrl=null; pickedBytes=null;
        IMGS.evictAll();
    }

    /* ===== Activity hooks ===== */

    @Override public boolean onBack(){
        // Returning false leaves back handling to the activity.
        if (mode == null) return false;
        if (mode.equals("detail") || mode.equals("create")){ openList(listUrl); return true; }
        if (mode.equals("register") || mode.equals("forgot") || mode.equals("reset")){
            showLogin("", Qs.savedEmail()); return true; }
        if (mode.startsWith("admin_")){ showAdmin(); return true; }
        if (mode.equals("admin")){
            // Leaving admin reloads the default list instead of reusing listUrl.
            showLoading("جارٍ التحميل…"); openList(null); return true;
        }
        return false;
    }

    @Override public void onShow(){
        CURRENT = this;

        // The one-shot link is always consumed, but it is opened only with a session. Otherwise it
        // is lost.
        if (OPEN_HREF != null){ String h=OPEN_HREF; OPEN_HREF=null;
            if (Qs.hasSession()){ openDetail(h); return; } }
        // Honored only once the screen has a mode. Before that the flag is still cleared and the
        // normal first load runs.
        if (OPEN_ACCOUNT){ OPEN_ACCOUNT = false; if (mode != null){ openAccountNow(); return; } }
        if (OPEN_NOTIF){ OPEN_NOTIF = false; showNotifications(); return; }
        if (mode != null) return; // الشاشة معروضة بالفعل: لا إعادة تحميل
        if (Qs.hasSession()){ showLoading("جارٍ التحميل…"); openList(null); }
        else showLogin("", Qs.savedEmail());
    }

    public void pendingFlushed(){

        // Reloads only while a ticket is on screen.
        if ("detail".equals(mode) && detailUrl != null) openDetail(detailUrl);
    }

    @Override public void onHide(){}

    @Override public View view(){
        // The layout is built once, and later calls return the same shell.
        if (shell != null) return shell;
        root = new FrameLayout(act); root.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);

        shell = new Ui.Box(act); shell.setOrientation(LinearLayout.VERTICAL); shell.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        // شريط الرأس: شعار + عنوان + شارات
        headBox = new Ui.Box(act); headBox.setOrientation(LinearLayout.HORIZONTAL); headBox.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        headBox.setGravity(Gravity.CENTER_VERTICAL); headBox.setBackgroundColor(0xFFFFFFFF);
        headBox.setPadding(T.dp(act,14), T.dp(act,10), T.dp(act,14), T.dp(act,10));
        headBox.setElevation(T.dp(act,3));
        headBox.addView(new Logo(act), new LinearLayout.LayoutParams(T.dp(act,40), T.dp(act,40)));
        LinearLayout tx = new LinearLayout(act); tx.setOrientation(LinearLayout.VERTICAL);
        hdTitle = T.tv(act, "", 13.5f, 0xFF0F172A, 900);
        hdSub = T.tv(act, "", 9f, 0xFF64748B, 700);
        tx.addView(hdTitle); tx.addView(hdSub);
        LinearLayout.LayoutParams txp = new LinearLayout.LayoutParams(0, -2, 1f); txp.rightMargin=T.dp(act,10);
        txp.leftMargin = T.dp(act, 8);
        headBox.addView(tx, txp);
        hdBadgeBox = new LinearLayout(act);
        headBox.addView(hdBadgeBox, new LinearLayout.LayoutParams(-2, -2));
        shell.addView(headBox, new LinearLayout.LayoutParams(-1, -2));

        tabsBox = new Ui.Box(act); tabsBox.setOrientation(LinearLayout.HORIZONTAL); tabsBox.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        tabsBox.setGravity(Gravity.CENTER_VERTICAL); tabsBox.setBackgroundColor(0xFFFFFFFF);
        // بلا خط فاصل
        tabsBox.setPadding(T.dp(act,16), T.dp(act,10), T.dp(act,16), T.dp(act,6));
        shell.addView(tabsBox, new LinearLayout.LayoutParams(-1,-2));

        // Zero height with weight 1 lets the content area take whatever the header and tabs leave.
        shell.addView(root, new LinearLayout.LayoutParams(-1, 0, 1));
        refreshChrome();
        return shell;
    }
}
