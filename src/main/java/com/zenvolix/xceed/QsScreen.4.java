package com.zenvolix.xceed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Quick Support screen: pages are fetched from the server and parsed, and actions are posted
 * back to the server as forms.
 */
public class QsScreen implements Screen {

    final MainActivity act;
    private FrameLayout root;
    String mode = null;
    private boolean staff = false; // staff accounts see the list of all tickets
    private String detailUrl = null;                              // page of the ticket being shown
    private String composerDraft = "";                            // survives re-renders of the composer
    private byte[] pickedBytes; private String pickedName; private String pickedMime; // composer attachment
    private ImageView composerPrev; private TextView composerPrevName; private LinearLayout composerPrevBox;
    // create-ticket image attachments

    private final List<byte[]> createImgs = new ArrayList<>();
    private final List<String> createNames = new ArrayList<>();
    private final List<String> createMimes = new ArrayList<>();

    /** Composer for a ticket reply: text, quick-reply chips and an image attachment. */

    private View composer(Qs.Form f) {
        Ui.Box box = new Ui.Box(act);
        box.setOrientation(LinearLayout.VERTICAL); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setBackground(T.boxLine(act, Color.WHITE, 20, 0x140F172A, 1));
        box.setElevation(T.dp(act, 6));
        box.setPadding(T.dp(act, 10), T.dp(act, 8), T.dp(act, 10), T.dp(act, 8));
        final EditText msg = edit("اكتب ردك…", InputType.TYPE_CLASS_TEXT, true, false);
        msg.setMinLines(1); msg.setMaxLines(4); msg.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        msg.setPadding(T.dp(act, 12), T.dp(act, 9), T.dp(act, 12), T.dp(act, 9));
        msg.setTextSize(13);
        // The draft is restored with the cursor at the end. The watcher below keeps it current, so
        // it survives the composer being rebuilt.
        if (!composerDraft.isEmpty()) { msg.setText(composerDraft); msg.setSelection(msg.getText().length()); }
        msg.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { composerDraft = s.toString(); }
        });
        // quick-reply chips, hidden until the field is focused or has text
        final int DPRI = 0xFF5B21B6, DPRItxt = 0xFFF2EDFF, DPRIbd = 0xFFE3D9FF; // violet chip colours
        LinearLayout qrow = Ui.row(act);
        final String[][] QRP = {
            {"تم الاستلام",   "تم استلام طلبك وجاري المتابعة."},
            {"تفاصيل أكتر",   "محتاجين تفاصيل أكتر من فضلك."},
            {"اتحل",          "اتحل الموضوع، في انتظار تأكيدك."},
            {"شكرًا",         "شكرًا لتواصلك معانا."}};

        for (final String[] q : QRP) {
            TextView c = chip(q[0], DPRI, DPRItxt, DPRIbd, new View.OnClickListener() { public void onClick(View v) {
                // A template replaces an empty field, or is added on a new line after text already
                // typed.
                String n = msg.getText().toString().trim();          // append the template to any typed text
                msg.setText(n.isEmpty() ? q[1] : n + "\n" + q[1]); msg.setSelection(msg.getText().length());
            }});
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cp.setMarginStart(T.dp(act, 8)); qrow.addView(c, cp);
        }
        HorizontalScrollView qScroll = new HorizontalScrollView(act);
        qScroll.setHorizontalScrollBarEnabled(false); qScroll.addView(qrow);
        final View qgap = new View(act); // separates the row from the textbox
        Ui.fullWidth(qScroll, box);
        box.addView(qgap, new LinearLayout.LayoutParams(1, T.dp(act, 8)));
        qScroll.setVisibility(View.GONE); qgap.setVisibility(View.GONE); // hidden until the field is focused
        msg.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean has) {
            // The row stays visible after focus leaves if the field holds text. It hides again
            // only when the field is empty.
            boolean on = has || msg.getText().length() > 0;
            qScroll.setVisibility(on ? View.VISIBLE : View.GONE); qgap.setVisibility(on ? View.VISIBLE : View.GONE);
        }});
        // preview chip, shown once the user picks an image
        composerPrevBox = Ui.row(act);
        composerPrev = new ImageView(act); composerPrev.setScaleType(ImageView.ScaleType.CENTER_CROP);
        composerPrev.setClipToOutline(true); composerPrev.setBackground(T.box(act, 0x11000000, 8));
        composerPrevBox.addView(composerPrev, new LinearLayout.LayoutParams(T.dp(act, 44), T.dp(act, 44)));
        composerPrevName = T.tv(act, "", 9.5f, 0xFF64748B, 700);
        LinearLayout.LayoutParams pn = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        pn.rightMargin = T.dp(act, 10); composerPrevBox.addView(composerPrevName, pn);
        // Removing clears only the bytes. Sending checks pickedBytes alone, so the leftover name
        // and type are ignored.
        composerPrevBox.addView(chip("إزالة", 0xFFB91C1C, 0xFFFDECEC, 0xFFF8CACA, new View.OnClickListener() { public void onClick(View v) { pickedBytes = null; composerPrevBox.setVisibility(View.GONE); } }));
        composerPrevBox.setVisibility(View.GONE);
        Ui.fullWidth(composerPrevBox, box); Ui.gap(act, box, 6);
        // textbox with the send and attach buttons beside it
        LinearLayout actRow = Ui.row(act);
        actRow.setGravity(Gravity.CENTER_VERTICAL); // field beside buttons
        actRow.addView(msg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView send = T.tv(act, "إرسال", 12f, 0xFFFFFFFF, 900);
        send.setGravity(Gravity.CENTER); send.setBackground(T.brand(act, 13));
        T.glow(send, 6); T.pressFx(send);
        send.setPadding(T.dp(act, 16), 0, T.dp(act, 16), 0);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, T.dp(act, 42));
        sp.setMarginStart(T.dp(act, 8)); actRow.addView(send, sp);
        // icon button for attaching an image
        Icons iPaper = new Icons(act, 26, DPRI);
        FrameLayout attach = new FrameLayout(act);

        attach.setBackground(T.boxLine(act, DPRItxt, 13, DPRIbd, 1));
        attach.addView(iPaper, new FrameLayout.LayoutParams(T.dp(act, 22), T.dp(act, 22), Gravity.CENTER));
        attach.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
            act.pickImage(new MainActivity.PickCb() { public void picked(byte[] b, String name, String mime) {
                // When reading fails, any image picked earlier is kept.
                if (b == null) { toast("تعذر قراءة الصورة"); return; }
                pickedBytes = b; pickedName = name; pickedMime = mime;
                Bitmap bm = decode(b, 200);       // downsample, not OOM
                composerPrev.setImageBitmap(bm);
                // The size is shown in whole kilobytes by integer division, so 1,536,000 bytes
                // shows as 1500.
                composerPrevName.setText("صورة مرفقة · " + (b.length / 1024) + " ك.ب"); composerPrevBox.setVisibility(View.VISIBLE);
            }});
        }});
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(T.dp(act, 42), T.dp(act, 42));
        ap.setMarginStart(T.dp(act, 8)); actRow.addView(attach, ap);
        Ui.fullWidth(actRow, box);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String n = msg.getText().toString().trim();
            // A reply needs text, an image, or both. Whitespace alone counts as empty.
            if (n.isEmpty() && pickedBytes == null) { toast("اكتب رسالة أو أرفق صورة"); return; }
            sendReply(send, f, n);
        }});
        return box;
    }

    /** Sample-size a decode to roughly {@code maxPx} wide so a huge photo can't OOM the preview. */
    static Bitmap decode(byte[] b, int maxPx) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the image bounds and allocates no pixels. Those bounds drive
        // the sample size for the real decode below.
        o.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(b, 0, b.length, o);
        // Doubles the sample size while the halved width still reaches maxPx, so the decoded width
        // never drops below maxPx unless the source is already narrower. For example, a 4000 px
        // wide photo with maxPx 200 ends at s = 16 and decodes about 250 px wide. A source under 2
        // × maxPx keeps s = 1.
        int s = 1; while (o.outWidth / (s * 2) >= maxPx) s *= 2;
        o.inJustDecodeBounds = false; o.inSampleSize = s;
        return BitmapFactory.decodeByteArray(b, 0, b.length, o);
    }

    final void confirm(String msg, String ok, final Runnable go) {
        new AlertDialog.Builder(act).setMessage(msg).setPositiveButton(ok, new DialogInterface.OnClickListener() {
            // The action runs only on the positive button. Cancel just dismisses the dialog.
            public void onClick(DialogInterface d, int w) { go.run(); }
        }).setNegativeButton("إلغاء", null).show();
    }

    // ── Deadline pill ───────────────────────────────────────────────────────

    private String[] deadlineChip(Qs.Detail d) {
        // Returns {label, tone} for the deadline pill, or null when no pill is shown. That covers
        // deadlines turned off, closed tickets and unparsable times.
        if ("off".equals(d.dlMode)) return null;
        boolean isClosed = d.status.equals("closed") || d.dlClosed == 1;
        if (isClosed) return null;
        long now = System.currentTimeMillis();
        if ("custom".equals(d.dlMode)) {
            long due = Sla.parseIso(d.dlDue);
            if (due <= 0) return null;
            // A ticket marked late by the server counts as overdue even before its due time.
            if (d.dlLate == 1 || now >= due) return new String[]{"متأخر عن موعد الرد", "rose"};
            String left = Sla.leftText(d.dlUnit, due, now);
            return left.isEmpty() ? null : new String[]{left, "amber"};
        }
        // Without a custom deadline, the due time is counted in working days from the creation
        // time.
        long created = Sla.parseCairo(d.timeAbs);
        if (created <= 0) return null;
        long dueDate = Sla.due(act, created);
        if (now >= dueDate) return new String[]{"متأخر عن موعد الرد", "rose"};
        int left = Sla.daysLeft(act, created, now);
        // Exactly one day takes the singular wording. Every other count takes the plural.
        return new String[]{"باقي " + left + (left == 1 ? " يوم عمل" : " أيام عمل"), "amber"};
    }

    /** Callbacks for background work. */
    interface Done { void ok(Object p0); }
    private interface Job { Object run() throws Exception; }
    private interface Fail { void fail(Exception e); }

    /** Hide the reply card at once, post the form's delete action, then reload the ticket page
     * before showing it; on failure the card comes back. */
    private void deleteReplyNow(final Qs.Form f, final View card) {
        card.setVisibility(View.GONE);
        final String page = detailUrl;
        final ScrollView sv0 = findScroll(root);
        final int sy = sv0 == null ? 0 : sv0.getScrollY();
        async3(new Job() { public Object run() throws Exception {
            LinkedHashMap<String,String> fields = new LinkedHashMap<String,String>(f.hidden);
            // Only the first button is sent, and only if it has a name, so the server sees which
            // submit was pressed.
            if (!f.buttons.isEmpty() && !f.buttons.get(0).name.isEmpty()) {
                fields.put(f.buttons.get(0).name, f.buttons.get(0).value);
            }
            // A relative form action is resolved against the ticket page URL. An empty action
            // posts back to the page itself.
            Qs.Resp updated = Qs.postForm(f.action.isEmpty() ? page :
                    new URL(new URL(page), f.action).toString(), fields);
            // The ticket page is fetched again only when the post succeeded. For a post at 400 or
            // above, the post response itself is returned, so the card comes back.
            if (updated.code != 403 && updated.code < 400) updated = Qs.get(page); // read before confirming success
            return updated;
        }}, new Done() { public void ok(Object result) {
            Qs.Resp updated = (Qs.Resp) result;
            if (updated.code >= 400) { card.setVisibility(View.VISIBLE); toast("تعذر حذف الرد، حاول مرة أخرى"); return; }
            // The page and scroll position were captured before the request. The result is applied
            // only if the user is still on the same ticket, so a late reply never replaces another
            // screen.
            if ("detail".equals(mode) && page.equals(detailUrl)) {
                showDetail(updated);
                ScrollView latest = findScroll(root);
                // The scroll is restored in a posted runnable because the new ScrollView has no
                // laid-out content yet at this point.
                if (latest != null) latest.post(new Runnable() { public void run() { latest.scrollTo(0, sy); } });
            }
        }}, new Fail() { public void fail(Exception e) {
            card.setVisibility(View.VISIBLE); toast("تعذر حذف الرد. تحقق من الإنترنت وحاول مرة أخرى.");
        }});
    }

    private void doCreate(final TextView sendBtn, final String title, final String desc) {
        if (title.isEmpty() || desc.isEmpty()) { toast("اكتب العنوان والتفاصيل"); return; }
        // When offline, the method returns before the button is disabled, and the saved draft is
        // left alone.
        if (!Online.up()) { toast("مفيش نت · العنوان والتفاصيل محفوظين في المسودة، ابعته لما النت يرجع");
            return; }
        sendBtn.setEnabled(false); sendBtn.setText("جارٍ الإرسال…");
        // The lists are copied, so picking or removing images while the upload runs cannot change
        // what is sent.
        final List<byte[]> imgs = new ArrayList<byte[]>(createImgs);
        final List<String> names = new ArrayList<String>(createNames);
        final List<String> mimes = new ArrayList<String>(createMimes);
        final List<byte[]> upImgs = imgs;
        if (!upImgs.isEmpty()) beginUploadUi(upImgs.size());
        async(new Job() { public Object run() {
            try {
            Qs.Resp page = Qs.get("ticket_create.php");
            if (page.signedOut()) return page;
            LinkedHashMap<String,String> f = new LinkedHashMap<String,String>();
            f.put("title", title); f.put("description", desc); f.put("csrf_token", Qs.csrf(page.html));
            // Resolve the submit action from the page's own file form, falling back to the known endpoint.
            String submitUrl = "https://app.example/qs/ticket_create.php";
            Qs.Form pageForm = null;
            for (Qs.Form p : Qs.forms(page.html)) { if (p.hasFile) { pageForm = p; break; } }
            // Images with no file form on the page are refused rather than dropped without notice.
            if (!upImgs.isEmpty() && pageForm == null) return new Object[]{"الموقع لا يقبل صورًا في الاستفسار الجديد بعد"};
            Qs.Resp rr;
            if (pageForm != null) {
                f.putAll(pageForm.hidden);
                String action = pageForm.action.isEmpty() ? submitUrl : new URL(new URL(page.url), pageForm.action).toString();
                // Without images, the form is still sent as multipart with no file parts. With
                // images, the spanned body goes through the retrying poster.
                if (upImgs.isEmpty()) {
                    rr = Qs.postMultipartMulti(action, f, pageForm.fileField.isEmpty() ? "images[]" : pageForm.fileField, upImgs, names, mimes);
                } else {
                    Qs.UpBody up = Qs.multipartBodySpanned(f, pageForm.fileField.isEmpty() ? "images[]" : pageForm.fileField, upImgs, names, mimes);
                    rr = postWithRetry(action, up);
                }
            } else {
                // No file form on the page: plain form post of the text.
                rr = Qs.postForm("https://app.example/qs/ticket_create.php", f);
            }
            // A validation error comes back as an alert block in the returned page.
            String err = Qs.text(Qs.first(rr.html, "(?is)<div[^>]*class=\"[^\"]*alert[^\"]*(?:danger|error)[^\"]*\"[^>]*>(.*?)</div>"));
            // The error text comes from the first div whose class has "alert" plus "danger" or
            // "error". The match ignores case and spans newlines.
            if (!err.isEmpty()) return new Object[]{err};
            return Qs.get(staff ? "tickets_all.php" : "tickets.php");
            } catch (Qs.UpFail uf) {
                return new Object[]{uf.maybeDelivered ? "MAYBE_DELIVERED" : "UPLOAD_FAILED"};
            } catch (Exception e) {
                return new Object[]{"تعذر الاتصال بالموقع. تحقق من الإنترنت وحاول مرة أخرى."};
            }
        }}, new Done() { public void ok(Object result) {
            sendBtn.setEnabled(true); sendBtn.setText("إرسال الاستفسار");
            // An Object[] holds an error text or an upload flag, and the drafts stay saved. A
            // Qs.Resp means success, and that includes a signed-out page returned as is.
            if (result instanceof Object[]) {
                String flag = (String) ((Object[]) result)[0];
                if ("MAYBE_DELIVERED".equals(flag)) toast("الاتصال اتقطع بعد الرفع · ممكن الاستفسار يكون وصل، راجع قائمة الاستفسارات قبل ما تعيد الإرسال");
                else if ("UPLOAD_FAILED".equals(flag)) toast("فشل الرفع بعد ٥ محاولات · الاستفسار محفوظ في المسودة");
                else toast(flag);
                endUploadUi();
                return;
            }
            endUploadUi();
            // The drafts are removed only on this success path. Every failure keeps them so the
            // ticket can be sent again.
            act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit().remove("draft_title").remove("draft_desc").apply(); // sent, so the saved draft is cleared
            toast("تم إرسال الاستفسار"); showList((Qs.Resp) result);
        }});
    }
}
