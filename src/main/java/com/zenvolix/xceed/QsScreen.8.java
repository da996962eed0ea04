package com.zenvolix.xceed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QsScreen implements Screen {

  /**
   * Without a sizeOf override, LruCache counts entries, not bytes, so this holds at most 24
   * bitmaps of any size.
   */
  static final LruCache<String, Bitmap> IMGS = new LruCache<>(24);

  final MainActivity act;
  private String roleKey = "";
  private String myAvatar = "";
  private Qs.Form removeForm = null;
  private boolean profileLoaded = false;
  private String detailUrl = null;

  private String composerDraft = "";
  private final List<byte[]> createImgs = new ArrayList<>();
  private final List<String> createNames = new ArrayList<>();
  private final List<String> createMimes = new ArrayList<>();
  private LinearLayout createImgRow; private HorizontalScrollView createImgScroll;
  private TextView createImgCount; private Runnable createPick;
  private byte[] pickedBytes; private String pickedName, pickedMime;

  private interface Fail { void fail(Exception e); }

  private interface Job { Object run() throws Exception; }

  interface Done { void ok(Object result); }

  /**
   * Does nothing until both the row and its scroll container exist.
   */
  private void refreshCreateImgs() {
    if (createImgRow == null || createImgScroll == null) return;
    createImgRow.removeAllViews();
    // The add tile appears only while fewer than 5 images are picked, which caps the set at 5.
    if (createImgs.size() < 5) {
      TextView add = T.tv(act, "+", 24, 0xFF7C3AED, 700);
      add.setGravity(Gravity.CENTER);
      GradientDrawable dd = new GradientDrawable(); dd.setCornerRadius(T.dp(act, 10));
      dd.setColor(0xFFF2EDFF); dd.setStroke(T.dp(act, 1.5f), 0xFFE3D9FF, T.dp(act, 4), T.dp(act, 3));
      add.setBackground(dd); add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (createPick != null) createPick.run(); } });
      LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(T.dp(act, 66), T.dp(act, 66)); alp.setMarginStart(T.dp(act, 0)); alp.rightMargin = T.dp(act, 0);
      createImgRow.addView(add, alp);
    }
    for (int i = 0; i < createImgs.size(); i++) {
      final int idx = i;
      FrameLayout cell = new FrameLayout(act);
      ImageView iv = new ImageView(act); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      iv.setClipToOutline(true); iv.setBackground(T.box(act, 0x11000000, 10));
      cell.addView(iv, new FrameLayout.LayoutParams(T.dp(act, 66), T.dp(act, 66)));
      iv.setImageBitmap(decode(createImgs.get(idx), 200));
      TextView x = T.tv(act, "×", 11, 0xFFFFFFFF, 900); x.setGravity(Gravity.CENTER);
      GradientDrawable xd = new GradientDrawable(); xd.setShape(GradientDrawable.OVAL); xd.setColor(0xCC1B2233); x.setBackground(xd);
      FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(T.dp(act, 20), T.dp(act, 20)); xlp.gravity = Gravity.TOP | Gravity.LEFT; xlp.setMargins(T.dp(act, 4), T.dp(act, 4), T.dp(act, 4), T.dp(act, 4));
      cell.addView(x, xlp);
      // The three lists are parallel and must shrink together at the same index. The full rebuild
      // that follows is required because every other cell's captured idx goes stale after a
      // removal.
      x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { createImgs.remove(idx); createNames.remove(idx); createMimes.remove(idx); refreshCreateImgs(); } });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(T.dp(act, 66), T.dp(act, 66)); lp.setMarginStart(T.dp(act, 8));
      createImgRow.addView(cell, lp);
    }
    createImgScroll.setVisibility(View.VISIBLE);
    if (createImgCount != null) createImgCount.setText(L(createImgs.size() + " / 5"));
  }

  /**
   * Poll.check failures are swallowed, so the list redraw and finishPull always run, even when the
   * refresh failed.
   */
  private void refreshNotifs() {
    toast("جارٍ التحديث…");
    new Thread(new Runnable() { public void run() {
      try { Poll.check(act); } catch (Exception ig) {}
      act.runOnUiThread(new Runnable() { public void run() {
        showNotifications(); finishPull();
      } });
    } }).start();
  }

  private void removeAvatar() {
    final Qs.Form f = removeForm;
    if (f == null) return;
    // The job returns either a String error message or the reloaded profile Qs.Resp. The callback
    // branches on that type.
    async(new Job() { public Object run() throws Exception {
      Map<String, String> d = new LinkedHashMap<>(f.hidden);
      // An empty form action posts back to the profile page. A relative action is resolved against
      // it.
      String af = f.action.isEmpty() ? "https://xceed.example/qs/profile.php" : new URL(new URL("https://xceed.example/qs/profile.php"), f.action).toString();
      Qs.Resp r = Qs.postForm(af, d);
      String w = Qs.alertError(r.html);
      if (!w.isEmpty()) return w;
      return Qs.get("https://xceed.example/qs/profile.php");
    } }, new Done() { public void ok(Object out) {
      if (out instanceof String) { toast((String) out); return; }
      Qs.Resp pr = (Qs.Resp) out;
      // The profile is re-fetched to confirm the avatar is really gone, rather than trusting the
      // post's response.
      if (!Qs.avatar(pr.html).isEmpty()) { toast("لم تتم إزالة الصورة. حاول مرة أخرى."); return; }
      myAvatar = "";
      // The whole image cache is cleared so no cached copy of the old avatar is drawn again.
      saveAvatar(); IMGS.evictAll();
      profileLoaded = true; showAccount();
      toast("تمت إزالة الصورة");
    } });
  }

  /**
   * The palette is [accent stripe, card fill, outline and badge border, badge fill]. Any
   * unrecognised role gets the amber default, the same as agent.
   */
  static int[] roleColors(String role) {
    if (role.equals("admin")) return new int[]{0xFF7C3AED, 0xFFF2EDFF, 0xFFE3D9FF, 0xFF5B21B6};
    if (role.equals("leader")) return new int[]{0xFF2563EB, 0xFFE9F0FF, 0xFFCFDCFB, 0xFF2563EB};
    if (role.equals("assistant")) return new int[]{0xFF16A34A, 0xFFE9F9EF, 0xFFC9F0D7, 0xFF15803D};
    return new int[]{0xFFD97706, 0xFFFDF3E3, 0xFFF6E2BD, 0xFF9A5B00};
  }

  private View replyCard(final Qs.Reply rp) {
    final int[] pal = roleColors(rp.role);
    final LinearLayout card = new Ui.Box(act); card.setOrientation(LinearLayout.HORIZONTAL);
    card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    card.setBackground(T.boxLine(act, pal[1], 14, pal[2], 1)); card.setClipToOutline(true); T.glow(card, 2);
    View acc = new View(act); acc.setBackgroundColor(pal[0]);
    card.addView(acc, new LinearLayout.LayoutParams(T.dp(act, 4), ViewGroup.LayoutParams.MATCH_PARENT));

    Ui.Box body = new Ui.Box(act); body.setOrientation(LinearLayout.VERTICAL);
    body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    body.setPadding(T.dp(act, 14), T.dp(act, 12), T.dp(act, 14), T.dp(act, 12));
    card.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    String who = rp.name.isEmpty() ? roleName(rp.role) : rp.name;
    LinearLayout head = Ui.row(act); head.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(T.dp(act, 30), T.dp(act, 30));
    ap.leftMargin = T.dp(act, 9);
    head.addView(avatarView(who, rp.avatar, 30), ap);
    Ui.Box nb = new Ui.Box(act); nb.setOrientation(LinearLayout.VERTICAL);
    nb.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    nb.addView(T.tv(act, who, 11.5f, 0xFF0F172A, 900));
    TextView rb = Ui.badge(act, roleName(rp.role), pal[3], 0xFFFFFFFF, pal[2]);
    LinearLayout.LayoutParams rpx = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rpx.topMargin = T.dp(act, 3); nb.addView(rb, rpx);
    head.addView(nb, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Ui.fullWidth(head, body);

    if (!rp.text.isEmpty()) {
      TextView tx = T.tv(act, rp.text, 12.5f, 0xFF0F172A, 600);
      tx.setLineSpacing(T.dp(act, 5), 1f); tx.setTextIsSelectable(true);
      tx.setPadding(0, T.dp(act, 10), 0, T.dp(act, 2));
      Ui.fullWidth(tx, body);
    }
    // Older replies carry a single img field. It is used only when the imgs list is empty.
    List<String> imgs = (rp.imgs.isEmpty() && !rp.img.isEmpty()) ? Collections.singletonList(rp.img) : rp.imgs;
    if (!imgs.isEmpty()) {
      LinearLayout irow = Ui.row(act); irow.setPadding(0, T.dp(act, 8), 0, 0);
      for (int ii = 0; ii < imgs.size(); ii++) {
        String im = imgs.get(ii);
        // The full-size URL comes from imgFulls at the same index. Otherwise imgFull is used, for
        // the first image only. Otherwise the thumbnail itself is used.
        String full = rp.imgFulls.size() > ii ? rp.imgFulls.get(ii) : ((ii == 0 && !rp.imgFull.isEmpty()) ? rp.imgFull : im);
        // One image is 200×140 dp. Several are 148×110 dp each and scroll horizontally.
        int w = imgs.size() == 1 ? 200 : 148, hh = imgs.size() == 1 ? 140 : 110;
        View cell = imgCell(im, full);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(T.dp(act, w), T.dp(act, hh));
        ip.leftMargin = T.dp(act, 8); irow.addView(cell, ip);
      }
      if (imgs.size() == 1) Ui.fullWidth(irow, body);
      else { HorizontalScrollView hs = new HorizontalScrollView(act); hs.setHorizontalScrollBarEnabled(false); hs.addView(irow); Ui.fullWidth(hs, body); }
    }
    for (String vid : rp.yt) { View vc = ytCard(vid); vc.setPadding(0, T.dp(act, 9), 0, 0); Ui.fullWidth(vc, body); }

    // The " · " separator is added only when there is a time to separate from.
    String meta = L(rp.time) + (rp.edited ? (rp.time.isEmpty() ? "تم التعديل" : " · تم التعديل") : "");
    LinearLayout foot = Ui.row(act); foot.setGravity(Gravity.CENTER_VERTICAL);
    foot.setPadding(0, T.dp(act, 13), 0, T.dp(act, 1));
    LinearLayout timeBox = Ui.row(act); timeBox.setGravity(Gravity.CENTER_VERTICAL);
    timeBox.addView(T.tv(act, meta, 8.5f, 0xFF64748B, 700));
    if (!rp.timeAbs.isEmpty()) {
      TextView ab = Ui.badge(act, S(rp.timeAbs), 0xFF64748B, 0xFFF8FAFF, 0x140F172A);
      LinearLayout.LayoutParams asx = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      asx.setMarginStart(T.dp(act, 9)); timeBox.addView(ab, asx);
    }
    foot.addView(timeBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Only edit and delete forms get chips. Other form kinds are skipped.
    for (final Qs.Form f : rp.forms) {
      final String kind = Qs.formKind(f);
      String lbl; int tc, tbg; View.OnClickListener cl;
      if (kind.equals("rm_edit")) { lbl = "تعديل"; tc = 0xFF64748B; tbg = 0x140F172A;
        cl = new View.OnClickListener() { public void onClick(View vv) { editDialog(f, rp); } }; }
      else if (kind.equals("rm_delete")) { lbl = "حذف"; tc = 0xFFB91C1C; tbg = 0xFFF8CACA;
        cl = new View.OnClickListener() { public void onClick(View vv) {
          confirm("متأكد إنك عايز تحذف الرد ده؟", "تأكيد الحذف", new Runnable() { public void run() { deleteReplyNow(f, card); } });
        } }; }
      else continue;
      foot.addView(actChip(lbl, tc, 0xFFFFFFFF, tbg, cl), gapLp());
    }
    // The footer is attached only if it has text or at least one form.
    if (!meta.isEmpty() || !rp.forms.isEmpty()) Ui.fullWidth(foot, body);
    return card;
  }

  final void roleDialog(final Qs.UserRow u, final String page) {
    if (u.roleForm == null) { toast("الأدوار غير متاحة في هذه الصفحة"); return; }
    final List<String[]> opts = u.roleForm.selects.containsKey("role") ? u.roleForm.selects.get("role") : new ArrayList<String[]>();
    if (opts.isEmpty()) { toast("الأدوار غير متاحة في هذه الصفحة"); return; }
    CharSequence[] items = new CharSequence[opts.size()];
    String cur = u.roleForm.selected.containsKey("role") ? u.roleForm.selected.get("role") : "";
    int chk = 0;
    // Each option is [value, label]. If the current value matches no option, the first item is
    // preselected.
    for (int k = 0; k < opts.size(); k++) { items[k] = opts.get(k)[1]; if (opts.get(k)[0].equals(cur)) chk = k; }
    new AlertDialog.Builder(act).setTitle("دور " + (u.name.isEmpty() ? "المستخدم" : u.name))
      .setSingleChoiceItems(items, chk, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d, int w) {
          d.dismiss();
          String newv = opts.get(w)[0];
          // Picking the role that is already selected sends nothing.
          if (newv.equals(u.roleForm.selected.get("role"))) return;
          Map<String, String> ex = new LinkedHashMap<>(); ex.put("role", newv);
          adminSubmit(u.roleForm, ex, "users.php", new Runnable() { public void run() { showUsers(page); } });
        } })
      .setNegativeButton("إلغاء", null).show();
  }

  static String roleName(String role) {
    if (role.equals("admin")) return "أدمن";
    if (role.equals("leader")) return "ليدر";
    if (role.equals("assistant")) return "أسيست";
    return "إيجنت";
  }

  /**
   * Both spellings, with and without hamza, are accepted. The first match wins, and anything
   * unmatched counts as agent.
   */
  private static String roleOfText(String s) {
    if (s.contains("أدمن") || s.contains("ادمن")) return "admin";
    if (s.contains("ليدر")) return "leader";
    if (s.contains("أسيست") || s.contains("اسيست")) return "assistant";
    return "agent";
  }

  private String roleText() {
    // "staff" has its own label. An empty key is shown as agent.
    return roleKey.equals("staff") ? "فريق الدعم" : roleName(roleKey.isEmpty() ? "agent" : roleKey);
  }

  private void saveAvatar() {
    try { act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit()
      .putString("prof_av", myAvatar.isEmpty() ? "" : abs(myAvatar)).apply(); } catch (Exception e) {}
  }

  // Returns, for each <select> with the given name, the value of its selected option.
  private static List<String[]> sel(String html, String name) {
    List<String[]> out = new ArrayList<>();
    // The name is quoted, so regex characters in it match literally. The non-greedy body stops at
    // the first </select>.
    Matcher m = Pattern.compile("(?is)<select[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>(.*?)</select>").matcher(html);
    while (m.find()) {
      String val = ""; Matcher om = Pattern.compile("(?is)<option[^>]*>").matcher(m.group(1));
      while (om.find()) if (om.group(0).toLowerCase().contains("selected")) val = Qs.attr(om.group(0), "value");
      out.add(new String[]{val});
    }
    return out;
  }

  private void sendReply(final TextView btn, final Qs.Form f, final String text) {
    // Snapshot the picked image and the page now. A later pick or navigation must not change what
    // this send uploads or where the reply gets queued.
    final byte[] im = this.pickedBytes;
    final String nm = this.pickedName, mt = this.pickedMime;
    final String page = detailUrl;
    // When offline, the reply is queued instead of posted, and the button is left untouched.
    if (!Online.up()) { queueReply(page, text, im, nm, mt); return; }
    btn.setEnabled(false); btn.setText("جارٍ الإرسال…");
    async3(new Job() { public Object run() throws Exception {
      Map<String, String> d = new LinkedHashMap<>(f.hidden); d.put("message", text);
      String up = f.action.isEmpty() ? page : new URL(new URL(page), f.action).toString();
      Qs.Resp r = Qs.postMultipart(up, d, "image", nm == null ? "photo.jpg" : nm, mt == null ? "image/jpeg" : mt, im);
      // A 403 gets a fixed message. Any other response is checked for a ri-err div, and an empty
      // text means success.
      String e = r.code == 403 ? "الطلب غير صالح، حدّث الصفحة وحاول مرة أخرى"
        : Qs.text(Qs.first(r.html, "(?is)<div[^>]*class=\"[^\"]*ri-err[^\"]*\"[^>]*>(.*?)</div>"));
      // Errors are wrapped in Object[] so the callback can tell them apart from the Qs.Resp of a
      // successful reload.
      if (!e.isEmpty()) return new Object[]{e};
      return Qs.get(page);
    } }, new Done() { public void ok(Object out) {
      btn.setEnabled(true); btn.setText("إرسال");
      if (out instanceof Object[]) { toast((String) ((Object[]) out)[0]); return; }
      // The image and draft are cleared only after the post succeeded. On an error toast the user
      // keeps both to retry.
      pickedBytes = null; composerDraft = "";
      showDetail((Qs.Resp) out);
    } }, new Fail() { public void fail(Exception e) {
      btn.setEnabled(true); btn.setText("إرسال");
      queueReply(page, text, im, nm, mt);
    } });
  }

}
