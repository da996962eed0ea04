package com.zenvolix.xceed;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.util.Map;

import org.json.JSONObject;

public class QsScreen implements Screen {

  private static String pageUrl(String base, String ref) {
    String r = ref.trim();
    if (r.startsWith("?")) {
      int q = base.indexOf('?');
      String b = q >= 0 ? base.substring(0, q) : base;
      return b + r;
    }
    try { return new URI(base).resolve(r).toString(); }
    catch (Exception e) { return ref; }
  }

  final MainActivity act;
  String mode = null;

  private Qs.Resp lastDetailResp;
  private LinearLayout tabsBox;
  private TextView hdTitle, hdSub;
  private LinearLayout hdBadgeBox, headBox;

  private String userName = "";
  private String roleKey = "";
  private boolean profileLoaded = false;
  private byte[] pickedBytes;
  private String composerDraft = "";

  private View pendingCard(final PendingReply.Item it) {
    // "staff" uses the leader colors and an empty role uses the agent colors. c[0] is the stripe
    // color, c[1] the fill, c[2] the border and c[3] the role badge fill.
    int[] c = roleColors(roleKey.equals("staff") ? "leader" : (roleKey.isEmpty() ? "agent" : roleKey));
    // كارت الرد المعلّق بألوان دور المستخدم.
    Ui.Box m = new Ui.Box(act); m.setOrientation(LinearLayout.HORIZONTAL); m.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    m.setBackground(T.boxLine(act, c[1], 14, c[2], 1)); m.setClipToOutline(true); T.glow(m, 2);
    // شريط جانبي بلون الدور.
    View stripe = new View(act); stripe.setBackgroundColor(c[0]);
    m.addView(stripe, new LinearLayout.LayoutParams(T.dp(act, 4), -1));
    Ui.Box mBody = new Ui.Box(act); mBody.setOrientation(LinearLayout.VERTICAL); mBody.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    mBody.setPadding(T.dp(act, 14), T.dp(act, 12), T.dp(act, 14), T.dp(act, 12));
    m.addView(mBody, new LinearLayout.LayoutParams(0, -2, 1f));
    // الرأس: صورتك والاسم والدور.
    String me = userName.isEmpty() ? roleText() : userName;
    LinearLayout mh = Ui.row(act); mh.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams mav = new LinearLayout.LayoutParams(T.dp(act, 30), T.dp(act, 30));
    mav.leftMargin = T.dp(act, 9);
    mh.addView(avatarView(me, "", 30), mav);
    Ui.Box mn = new Ui.Box(act); mn.setOrientation(LinearLayout.VERTICAL); mn.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    mn.addView(T.tv(act, me, 11.5f, 0xFF0F172A, 900));
    TextView rb = Ui.badge(act, roleText(), c[3], Color.WHITE, c[2]);
    LinearLayout.LayoutParams rbLp = new LinearLayout.LayoutParams(-2, -2); rbLp.topMargin = T.dp(act, 3);
    mn.addView(rb, rbLp);
    mh.addView(mn, new LinearLayout.LayoutParams(0, -2, 1f));
    Ui.fullWidth(mh, mBody);
    if (!it.text.isEmpty()) {
      TextView mt = T.tv(act, it.text, 12.5f, 0xFF0F172A, 600);
      mt.setLineSpacing(T.dp(act, 5), 1f);
      mt.setPadding(0, T.dp(act, 10), 0, T.dp(act, 2));
      Ui.fullWidth(mt, mBody);
    }
    // The image is shown only when PendingReply.readImg returns bytes. A stored path that can no
    // longer be read just leaves the card without it.
    if (!it.imgPath.isEmpty()) {
      byte[] ib = PendingReply.readImg(it);
      if (ib != null) {
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setClipToOutline(true); iv.setBackground(T.box(act, 0x11000000, 12));
        iv.setImageBitmap(decode(ib, 400));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(T.dp(act, 200), T.dp(act, 140));
        ilp.topMargin = T.dp(act, 8);
        mBody.addView(iv, ilp);
      }
    }
    LinearLayout footer = Ui.row(act); footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.setPadding(0, T.dp(act, 12), 0, T.dp(act, 1));
    footer.addView(Ui.badge(act, "في الانتظار · هتتبعت أول ما النت يرجع", 0xFF9A5B00, 0xFFFDF3E3, 0xFFF6E2BD));
    footer.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
    // After removing the queued reply, the detail view is rebuilt from the last loaded response so
    // the card disappears. Nothing is redrawn if no detail was loaded.
    TextView cancel = chip("إلغاء", 0xFF64748B, Color.WHITE, 0x140F172A, new View.OnClickListener() { public void onClick(View x) {
      PendingReply.remove(act, it.id);
      if (lastDetailResp != null) showDetail(lastDetailResp);
    } });
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2); clp.setMarginStart(T.dp(act, 9));
    footer.addView(cancel, clp);
    Ui.fullWidth(footer, mBody);
    return m;
  }

  // اختيار صورة البروفايل ورفعها.
  private void pickAvatar() {
    act.pickImage(new MainActivity.PickCb() { public void picked(byte[] data, String name, String type) {
      if (data == null) { toast("تعذر قراءة الصورة"); return; }
      uploadAvatar(data);
    } }, 320, 90000);
  }

  // بيشغّل فيديو يوتيوب في ديالوج بملء الشاشة، مع زر يفتحه في يوتيوب نفسه.
  private void playYoutube(final String id) {
    final Dialog dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    LinearLayout root = new LinearLayout(act); root.setOrientation(LinearLayout.VERTICAL);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(0xFF0B1020);
    final int vw = act.getResources().getDisplayMetrics().widthPixels;
    // 16:9 of the screen width, so a width of 1080 px gives a height of 608 px.
    final int vh = Math.round(vw * 9f / 16f);
    WebView wv = new WebView(act);
    WebSettings ws = wv.getSettings();
    ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
    ws.setMediaPlaybackRequiresUserGesture(false); ws.setAllowFileAccess(false); ws.setAllowContentAccess(false);
    wv.setBackgroundColor(0xFF000000);
    wv.loadUrl("https://www.youtube-nocookie.com/embed/" + id + "?autoplay=1&playsinline=1&rel=0");
    root.addView(wv, new LinearLayout.LayoutParams(-1, vh));
    LinearLayout bar = Ui.row(act); bar.setPadding(T.dp(act, 12), T.dp(act, 12), T.dp(act, 12), T.dp(act, 12));
    TextView close = T.tv(act, "إغلاق", 11, 0xFFFFFFFF, 900); close.setGravity(Gravity.CENTER);
    close.setBackground(T.boxLine(act, 0x33FFFFFF, 999, 0x55FFFFFF, 1)); close.setPadding(T.dp(act, 16), T.dp(act, 9), T.dp(act, 16), T.dp(act, 9));
    close.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { dlg.dismiss(); } });
    bar.addView(close); bar.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
    TextView yt = T.tv(act, "فتح في يوتيوب", 11, 0xFFFFFFFF, 800); yt.setGravity(Gravity.CENTER);
    yt.setBackground(T.boxLine(act, 0x33FFFFFF, 999, 0x55FFFFFF, 1)); yt.setPadding(T.dp(act, 16), T.dp(act, 9), T.dp(act, 16), T.dp(act, 9));
    yt.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
      try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + id));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(i); }
      catch (Exception e) { toast("تعذر فتح يوتيوب"); }
    } });
    bar.addView(yt);
    root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    final TextView note = T.tv(act, "", 9.5f, 0xB3FFFFFF, 700); note.setGravity(Gravity.CENTER);
    note.setPadding(0, 0, 0, T.dp(act, 10));
    root.addView(note, new LinearLayout.LayoutParams(-1, -2));
    // لو الإيمبد فشل بنقول للمستخدم يفتحه في يوتيوب.
    wv.setWebViewClient(new WebViewClient() {
      public void onReceivedError(WebView v, int code, String desc, String url) {
        note.setText("الفيديو مش بيشتغل جوه التطبيق · افتحه في يوتيوب");
      }
    });
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) {
      // Loading a blank page before destroy stops playback and sound when the dialog closes.
      // Failures here are ignored.
      try { wv.loadUrl("about:blank"); wv.destroy(); } catch (Exception e) {}
    } });
    dlg.setContentView(root); dlg.show();
  }

  // رفع الجسم مع إعادة محاولة لحد 5 مرات. نعيد المحاولة بس لما الرفع يفشل من غير ما يكون الطلب
  // احتمال وصل للسيرفر (fail.maybeDelivered == false)؛ لو احتمال وصل بنوقف فورًا. وقبل كل محاولة
  // جديدة بنستنى رجوع النت لحد دقيقتين.
  private Qs.Resp postWithRetry(final String url, final Qs.UpBody body) throws Exception {
    final int MAX = 5;
    for (int attempt = 1; ; attempt++) {
      // The attempt counter changes each loop, so the progress callback needs its own final copy.
      final int a = attempt;
      try {
        return Qs.request(url, body.data, body.contentType, new Qs.Prog() { public void prog(final long done, final long total) {
          act.runOnUiThread(new Runnable() { public void run() { uploadProgress(body.spans, done, a); } });
        } });
      } catch (Qs.UpFail e) {
        // A failure that may have reached the server, or a fifth failed attempt, is rethrown at
        // once.
        if (e.maybeDelivered || attempt >= MAX) throw e;
        // Polls every 500 ms for up to 120000 ms (two minutes). If the device is still offline
        // after that, the last failure is rethrown.
        long deadline = System.currentTimeMillis() + 120000;
        while (!Online.up() && System.currentTimeMillis() < deadline) {
          try { Thread.sleep(500); } catch (InterruptedException ie) {}
        }
        if (!Online.up()) throw e;
        // Linear backoff: 800 ms after attempt 1 and 3200 ms after attempt 4. Interrupts during
        // these sleeps are ignored.
        try { Thread.sleep(800L * attempt); } catch (InterruptedException ie) {}
      }
    }
  }

  private static String pwNote(String msg) {
    return msg;
  }

  // صفحة مشتركة فيها لوحة ورسالة اختيارية؛ الرسالة اللي تبدأ بـ OK: بتظهر كنجاح. الرجوع بيفتح تسجيل الدخول.
  private LinearLayout pwPage(String title, String sub, String note, boolean withLogo) {
    LinearLayout root = newPage(title, sub, new Ui.OnBack() { public void back() { showLogin("", Qs.savedEmail()); } }, null);
    LinearLayout body = Ui.panel(act);
    if (note != null && note.length() > 0) {
      // The "OK:" prefix is three characters and is cut before the text is shown.
      boolean ok = note.startsWith("OK:");
      TextView nt = T.tv(act, ok ? note.substring(3) : note, 10.5f, ok ? 0xFF15803D : 0xFFB91C1C, 800);
      nt.setBackground(T.boxLine(act, ok ? 0xFFE9F9EF : 0xFFFDECEC, 12, ok ? 0xFFC9F0D7 : 0xFFF8CACA, 1));
      nt.setPadding(T.dp(act, 10), T.dp(act, 8), T.dp(act, 10), T.dp(act, 8));
      Ui.fullWidth(nt, body);
      Ui.gap(act, body, 10);
    }
    // Returns the inner panel, not the page, so callers add their form rows under the note.
    Ui.fullWidth(body, root);
    return body;
  }

  // بيجيب الصفحة عشان توكن CSRF وبعدين يبعت الفورم ويطلب الرد JSON؛ لو الرد مش JSON بنرجع خطأ.
  private static JSONObject pwPost(String action, Map<String, String> fields) throws Exception {
    Qs.Resp pg = Qs.get(action);
    fields.put("csrf_token", Qs.csrf(pg.html));
    fields.put("format", "json");
    Qs.Resp r = Qs.postForm("https://helpdesk.example/qs/" + action, fields);
    // A reply that is not JSON is turned into {"ok": false, "error": ...}. The message comes from
    // the page, or else from a fixed text that depends on whether the code is 403.
    try { return new JSONObject(r.html.trim()); }
    catch (Exception e) {
      JSONObject j = new JSONObject(); j.put("ok", false);
      String msg = Qs.message(r.html);
      if (msg.isEmpty()) msg = r.code == 403 ? "الطلب غير صالح، حاول مرة أخرى" : "تعذر إتمام الطلب، حاول لاحقًا";
      j.put("error", msg); return j;
    }
  }

  private LinearLayout shell;
  private String roleLabel = "";
  private boolean staff = false;

  // بنحفظ الرد على الجهاز (PendingReply) عشان يتبعت لما النت يرجع.
  private void queueReply(final String ticketId, final String txt, final byte[] img, final String imgMime, final String imgName) {
    PendingReply.add(act, ticketKey(ticketId), ticketId, txt, img, imgMime, imgName);
    // The picked image and the draft are cleared so the rebuilt composer starts empty.
    pickedBytes = null;
    composerDraft = "";
    toast("الرد اتحفظ على الجهاز · هيتبعت أول ما النت يرجع");
    if (lastDetailResp != null) showDetail(lastDetailResp);
  }

  private void readRole(String html) {
    // The user counts as staff only when the page links to tickets_all.php.
    staff = html.contains("tickets_all.php");
    roleLabel = Qs.text(Qs.first(html, "(?is)<span[^>]*class=\"[^\"]*user-name[^\"]*\"[^>]*>(.*?)</span>"));
    roleKey = keyFromLabel(roleLabel);
  }

  // بيحدّث الهيدر والتابات حسب حالة الدخول والدور.
  private void refreshChrome() {
    // Does nothing before the shell is built. Once it exists, hdTitle, hdSub, hdBadgeBox and
    // tabsBox are used without null checks.
    if (shell == null) return;
    boolean into = signedIn();
    if (headBox != null) headBox.setVisibility(into ? View.GONE : View.VISIBLE);
    if (into) {
      // The display name and role are saved to the "xceed" preferences on every refresh while
      // signed in.
      act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit().putString("prof_name", userName).putString("prof_role", roleText()).apply();
      hdTitle.setText(T.rtl("مرحبا، " + (userName.isEmpty() ? "بك" : userName)));
      hdSub.setText(T.rtl(roleKey.equals("admin") ? "أدمن · تحكم كامل في الاستفسارات" : (staff ? (roleText() + " · كل الاستفسارات") : "تابع استفساراتك وردود الفريق")));
    } else {
      hdTitle.setText(T.rtl("مرحبا بك في مركز الاستفسارات"));
      hdSub.setText(T.rtl("سجّل الدخول أو أنشئ حسابًا للمتابعة"));
    }
    hdBadgeBox.removeAllViews();
    if (into) {
      int[] bc = roleColors(roleKey.equals("staff") ? "leader" : (roleKey.isEmpty() ? "agent" : roleKey));
      hdBadgeBox.addView(Ui.badge(act, roleText(), bc[3], bc[1], bc[2]));
    }
    tabsBox.removeAllViews();
    tabsBox.setVisibility(into ? View.VISIBLE : View.GONE);
    if (!into) return;
    // الأدمن بس ليه تاب الإدارة.
    String[][] base = roleKey.equals("admin")
        ? new String[][]{ {"list", "استفسارات"}, {"admin", "الإدارة"} }
        : new String[][]{ {"list", "استفسارات"} };
    // When signed in, mode must be non-null here, because it is compared with equals.
    for (final String[] tab : base) {
      // The list tab stays highlighted in the list, detail, loading and retry modes. The admin tab
      // stays highlighted in any mode starting with "admin".
      boolean on = (tab[0].equals("list") && (mode.equals("list") || mode.equals("detail") || mode.equals("loading") || mode.equals("retry")))
          || (tab[0].equals("create") && mode.equals("create"))
          || (tab[0].equals("account") && mode.equals("account"))
          || (tab[0].equals("admin") && mode.startsWith("admin"));
      TextView t = T.tv(act, tab[1], 9, on ? Color.WHITE : 0xFF64748B, 800);
      t.setGravity(Gravity.CENTER);
      t.setMaxLines(1);
      t.setBackground(on ? T.brand(act, 11) : T.boxLine(act, 0xFFF8FAFF, 11, 0x140F172A, 1));
      t.setPadding(T.dp(act, 2), T.dp(act, 8), T.dp(act, 2), T.dp(act, 8));
      fit(t);
      t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        if (tab[0].equals("list")) { openListFast(null); return; }
        else if (tab[0].equals("create")) showCreate("", "", "");
        else if (tab[0].equals("admin")) showAdmin();
        else if (profileLoaded) showAccount(); else loadProfile();
      } });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
      // Only tabs after the first get a start margin, so the row lines up with the screen edge.
      if (tabsBox.getChildCount() > 0) lp.setMarginStart(T.dp(act, 8));
      tabsBox.addView(t, lp);
    }
    // زر استفسار جديد بجنب التابات.
    boolean cr = mode.equals("create");
    // The new-request button is added after the tabs, so it always sits at the end of the row.
    FrameLayout fab = new FrameLayout(act);
    fab.addView(new Icons(act, 17, cr ? Color.WHITE : 0xFF5B21B6),
        new FrameLayout.LayoutParams(T.dp(act, 20), T.dp(act, 20), Gravity.CENTER));
    fab.setBackground(cr ? T.brand(act, 18) : T.boxLine(act, 0xFFF2EDFF, 18, 0xFFE3D9FF, 1));
    if (cr) T.glow(fab, 6);
    T.pressFx(fab);
    fab.setContentDescription("استفسار جديد");
    fab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showCreate("", "", ""); } });
    LinearLayout.LayoutParams fb = new LinearLayout.LayoutParams(T.dp(act, 36), T.dp(act, 36));
    fb.setMarginStart(T.dp(act, 8));
    tabsBox.addView(fab, fb);
  }
}
