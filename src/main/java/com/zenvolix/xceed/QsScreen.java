package com.zenvolix.xceed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Each page is drawn into root, the FrameLayout that view() places below the header and tab bar.
 * Navigation state lives in plain fields rather than a back stack, and onBack maps the current
 * mode to the page that should come next.
 */
public class QsScreen implements Screen {
    /**
     * A unit of blocking work handed to async or async3; anything it throws ends up in the failure
     * branch on the UI thread instead of escaping the worker thread.
     */
    private interface Job { Object run() throws Exception; }

    /**
     * view() builds shell once as a column of headBox, tabsBox and root. Every page, the
     * pull-to-refresh wrapper, the detail composer bar and the busy overlay are children of root,
     * so newPage clearing root removes all of them together.
     */
    final MainActivity act; private FrameLayout root; private LinearLayout shell, headBox, tabsBox;
    /**
     * Holds the overlay added by showBusy so hideBusy can take it off root again; null while no
     * overlay is up.
     */
    private View busy;
    /**
     * logUrl reads this together with logType; openTool and showAdminPage reset both to empty
     * before opening logs.php, so a new visit starts unfiltered.
     */
    String logQuery = ""; // فلتر سجل النشاط
    /**
     * Set by loadProfile to a multipart profile form that has a file input. While it stays null,
     * showAccount draws no photo buttons and uploadAvatar returns without doing anything.
     */
    private Qs.Form profileForm = null;
    /**
     * Raw text of the header's user-name span; keyFromLabel turns it into roleKey, and showList
     * only overwrites it when a page supplies a non-empty span.
     */
    private String roleLabel = "";
    /**
     * lastList is the response last drawn by showList, reused when a status chip, the group toggle
     * or the options button redraws the list without a new request. softHtml is the cached list
     * html shown by openListFast; the silent refresh compares its result against it and skips
     * redrawing when the html is identical.
     */
    private Qs.Resp lastList; private String softHtml;
    /**
     * softDetail plays the same role for the ticket page: openDetailFast sets it to the cached
     * html, and openDetail moves it into a local before fetching so only that one refresh compares
     * against it. detail is the parsed form of the ticket last shown.
     */
    private String softDetail = null; private Qs.Detail detail;
    /**
     * The response showDetail last drew. It is redrawn without a request when connectivity
     * changes, when a pending reply is cancelled and when a reply is queued, so those changes show
     * at once.
     */
    private Qs.Resp lastDetailResp;
    /**
     * Header title and subtitle created in view(); refreshChrome rewrites them for the signed-in
     * and signed-out states.
     */
    private TextView hdSub, hdTitle;
    /**
     * Guards Online.listen so the listener is registered once, on the first showDetail, instead of
     * on every redraw.
     */
    private boolean onlineWired = false;
    /**
     * Listener passed to Online.listen; it redraws the open ticket so the offline note and the
     * send path match the new connectivity state.
     */
    private final Online.Chg onlineChg = new Online.Chg() {
        @Override
        public void chg(final boolean online) {
            // Only a ticket page with a stored response is redrawn; in any other mode the change
            // is ignored so lists and admin pages are not replaced under the user.
            if ("detail".equals(QsScreen.this.mode) && QsScreen.this.lastDetailResp != null) QsScreen.this.showDetail(QsScreen.this.lastDetailResp);
        }
    };
    /**
     * Preview views for the reply attachment. composer() creates new ones on every call, so the
     * attach callback always writes into those belonging to the page being shown.
     */
    private ImageView composerPrev; private LinearLayout composerPrevBox; private TextView composerPrevName;
    /**
     * File name of the picked reply image; sendReply falls back to photo.jpg when it is null.
     */
    private String pickedName;
    /**
     * Names and MIME types of the new-ticket images, kept in step with createImgs: entry i of each
     * list describes the same image, which is why adding and removing always touch all three lists
     * together.
     */
    private final List<String> createNames = new ArrayList<>(), createMimes = new ArrayList<>();
    private static final int MAX_CREATE_IMGS = 5;
    /**
     * createImgRow holds the "+" tile and the thumbnails that refreshCreateImgs rebuilds;
     * createImgCount shows "n / 5".
     */
    private LinearLayout createImgRow; private TextView createImgCount;
    /**
     * Set by showCreate to open the multi-image picker with the room left; the "+" tile runs it
     * and does nothing while it is null.
     */
    private Runnable createPick;
    /**
     * fromCache is true only when openList or openDetail fell back to a saved copy after a failed
     * request, and cacheAgo then holds that copy's age in milliseconds. List and ticket pages add
     * cacheNote while it is set, and each new openList or openDetail clears it first.
     */
    private boolean fromCache = false; private long cacheAgo = 0L;
    /**
     * Whether the list's options row was opened with the filter button; the row also shows while
     * grouping is on.
     */
    private boolean optsOpen = false;
    /**
     * Path of the admin page on screen without its query string, so a link that is only "?…" can
     * be joined to it in showAdminPage.
     */
    private String adminPage = "";

    /**
     * Registers the newest instance in CURRENT so the static openXFrom helpers can reach a screen
     * that is already showing.
     */
    public QsScreen(MainActivity act) { this.act = act; Qs.init(act); CURRENT = this; }
    /**
     * Anything starting with "http" is kept; other hrefs are taken as relative to the site's qs/
     * folder, so "ticket.php?id=7" becomes Qs.site() + "qs/ticket.php?id=7".
     */
    private String abs(String h) { return h.startsWith("http") ? h : Qs.site() + "qs/" + h; }
    /**
     * A chip with wider padding and a 54dp minimum width, used for tappable actions in card rows
     * so short labels still give a usable target.
     */
    final TextView actChip(String t, int fg, int bg, int border, View.OnClickListener c) {
        TextView tv = this.chip(t, fg, bg, border, c);
        tv.setPadding(T.dp(this.act,14.0F), T.dp(this.act,8.0F), T.dp(this.act,14.0F), T.dp(this.act,8.0F));
        tv.setMinWidth(T.dp(this.act,54.0F)); return tv;
    }
    /**
     * Draws one chip per [href, label] pair from Qs.pages and hands the href to go when tapped;
     * nothing is added when the page has no pager links.
     */
    final void addPager(LinearLayout col, String html, String cur, final Done go) {
        List<String[]> pg = Qs.pages(html); if (pg.isEmpty()) return;
        LinearLayout row = Ui.row(this.act);
        for (final String[] p : pg) {
            TextView b = this.chip(p[1], 0xFF5B21B6, 0xFFFFFFFF, 0xFFE3D9FF, new View.OnClickListener() {
                public void onClick(View w) { go.ok(p[0]); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMarginStart(T.dp(act,8.0F)); row.addView(b, lp);
        }
        Ui.fullWidth(row, col);
    }

    /**
     * Renders the announcements admin page: the first form carrying a hidden "add" field becomes
     * an inline editor, then each ticket-card block becomes a card with its title, body, date and
     * edit or delete chips taken from the forms inside that block.
     */
    private void adminAnnouncements(LinearLayout col, String page, String html) {
        List<Qs.Form> fs = Qs.forms(html); Qs.Form add = null;
        for (Qs.Form f : fs) if (f.hidden.containsKey("add")) { add = f; break; }
        if (add != null) this.adminEditor(col, add, page, "إضافة تحديث");
        col.addView(Ui.sectionTitle(this.act, "التحديثات"));
        for (String[] cb : Qs.blocks(html, "ticket-card")) {
            String b = cb[1];
            String t = Qs.text(Qs.first(b, "(?is)<strong[^>]*>(.*?)</strong>"));
            String body = Qs.text(Qs.first(b, "(?is)<p[^>]*>(.*?)</p>"));
            String date = Qs.text(Qs.first(b, "(?is)<small[^>]*>(.*?)</small>"));
            // The delete and edit forms inside a block are told apart by which hidden field they
            // carry, "delete" or "edit"; either may be missing and its chip is then left out.
            final Qs.Form del = formWith(b, "delete"), ed = formWith(b, "edit");
            // Blocks with no title and no delete form carry nothing to manage and are skipped, so
            // stray elements sharing the class do not become empty cards.
            if (t.isEmpty() && del == null) continue;
            LinearLayout card = Ui.panel(this.act);
            TextView tt = T.tv(this.act, t, 11.5F, 0xFF0F172A, 900); tt.setMaxLines(2); tt.setEllipsize(TextUtils.TruncateAt.END);
            Ui.fullWidth(tt, card);
            if (!body.isEmpty()) { TextView bt = T.tv(this.act, body, 9.5F, 0xFF64748B, 700); bt.setMaxLines(3); bt.setEllipsize(TextUtils.TruncateAt.END); bt.setPadding(0, T.dp(this.act,5.0F), 0, 0); Ui.fullWidth(bt, card); }
            if (!date.isEmpty()) { TextView dt = T.tv(this.act, date, 8.5F, 0xFF94A3B8, 700); dt.setPadding(0, T.dp(this.act,7.0F), 0, 0); Ui.fullWidth(dt, card); }
            // This local row named act shadows the activity field for the rest of the loop body,
            // which is why the context is reached through this.act from here on.
            LinearLayout act = Ui.row(this.act); act.setPadding(0, T.dp(this.act,11.0F), 0, 0);
            if (ed != null) { act.addView(chipRowAction("تعديل", false, new View.OnClickListener() {
                // Saving in the dialog posts the edit form, and the Runnable then reloads the same
                // admin page so the card shows the stored text.
                public void onClick(View w) { adminDialog(ed, page, "تعديل التحديث", new Runnable() { public void run() { showAdminPage(page, null); } }); }
            })); }
            // Delete asks first, then posts the form with no extra fields and reloads the page.
            if (del != null) { act.addView(chipRowAction("حذف", true, new UpdateDeleteClick(this, del, page)), gapLp()); }
            Ui.fullWidth(act, card); Ui.fullWidth(card, col); Ui.gap(this.act, col, 9.0F);
        }
    }

    // === بوابة الموقع ===
    private String cardLogo = ""; private List<String[]> cardRows; private boolean cardLoaded = false;
    /**
     * Portal cards editor. cardRows holds one String[7] per card and survives redraws, so moving,
     * adding and deleting happen locally until save posts everything; cardLoaded false forces the
     * next render to parse the page again, and showAdminPage clears it when another admin page
     * opens. Every button first runs each grab Runnable to copy typed text and switch states back
     * into cardRows and cardLogo, then changes the list and calls showAdminPage to redraw from it.
     */
    private void adminCards(LinearLayout col, final String page, String html) {
        // The cards form is recognised by containing an input named title[]; without it the page
        // shows a notice and nothing else.
        Qs.Form f = null; for (Qs.Form g : Qs.forms(html)) if (g.raw.contains("title[]")) { f = g; break; }
        final Qs.Form frm = f;
        if (frm == null) { adminPageEmpty(col, "تعذر قراءة الكروت من الصفحة."); return; }
        if (!cardLoaded) {
            cardRows = new ArrayList<>();
            // The logo input's value attribute becomes the starting logo text; an empty value
            // leaves the field blank.
            cardLogo = Qs.attr(Qs.first(frm.raw, "(?is)(<input[^>]*name=\"logo_url\"[^>]*>)"), "value");
            List<String> ic = arr(frm.raw, "icon[]"), ti = arr(frm.raw, "title[]"), de = arr(frm.raw, "desc[]"), ur = arr(frm.raw, "url[]");
            List<String[]> co = sel(frm.raw, "color[]"), st = sel(frm.raw, "status[]");
            // arrChecks gives "1" or "" per visible[] checkbox in document order, so card i takes
            // the i-th checkbox.
            List<String> vi = arrChecks(frm.raw, "visible[]");
            // Cards are built by index across the parallel input lists, and the number of title[]
            // inputs decides the card count; shorter lists pad with "" through at() and the size
            // checks. Example: three titles but two icons gives the third card an empty icon. Row
            // layout is icon, title, desc, url, color, status, visible ("1" or "").
            for (int i = 0; i < ti.size(); i++) cardRows.add(new String[]{ at(ic,i), ti.get(i), at(de,i), at(ur,i), (co.size()>i?co.get(i)[0]:""), (st.size()>i?st.get(i)[0]:""), (vi.size()>i && vi.get(i).equals("1") ? "1" : "") });
            cardLoaded = true;
        }
        // لوجو البوابة + حفظ
        LinearLayout lp = Ui.panel(this.act); lp.addView(Ui.label(this.act, "لوجو البوابة"));
        final EditText logo = this.edit("رابط اللوجو (https://...) أو سيبه فاضي للوجو الحالي", InputType.TYPE_CLASS_TEXT, false, true); logo.setText(cardLogo);
        Ui.fullWidth(logo, lp); Ui.fullWidth(lp, col); Ui.gap(this.act, col, 10.0F);
        col.addView(Ui.sectionTitle(this.act, "الكروت (" + cardRows.size() + ")"));
        // Runnables that copy the current widget values back into the model. Every action runs all
        // of them before touching cardRows, because showAdminPage rebuilds every view and any text
        // typed since the last render would otherwise be lost.
        final List<Runnable> grab = new ArrayList<>();
        grab.add(new Runnable() { public void run() { cardLogo = logo.getText().toString(); } });
        for (int i = 0; i < cardRows.size(); i++) {
            // idx and w are captured per card so each button acts on its own row after the loop
            // has moved on.
            final int idx = i; final String[] w = cardRows.get(i);
            LinearLayout card = Ui.panel(this.act);
            LinearLayout head = Ui.row(this.act);
            head.addView(T.tv(this.act, (i+1) + ". " + (w[1].isEmpty() ? "كارت جديد" : w[1]), 11.0F, 0xFF0F172A, 900), new LinearLayout.LayoutParams(0, -2, 1));
            final Switch sv = this.sw("1".equals(w[6]));
            head.addView(sv); Ui.fullWidth(head, card);
            final EditText t = this.edit("الاسم", InputType.TYPE_CLASS_TEXT, false, false); t.setText(w[1]); final EditText d = this.edit("الوصف", InputType.TYPE_CLASS_TEXT, false, false); d.setText(w[2]);
            final EditText u = this.edit("الرابط", InputType.TYPE_CLASS_TEXT, false, true); u.setText(w[3]);
            final EditText ic = this.edit("الأيقونة", InputType.TYPE_CLASS_TEXT, false, false); ic.setText(w[0]);
            Ui.gap(this.act, card, 8.0F); Ui.fullWidth(t, card);
            Ui.gap(this.act, card, 8.0F); Ui.fullWidth(d, card);
            Ui.gap(this.act, card, 8.0F); Ui.fullWidth(u, card);
            Ui.gap(this.act, card, 8.0F); Ui.fullWidth(ic, card);
            LinearLayout row = Ui.row(this.act); row.setPadding(0, T.dp(this.act,10.0F), 0, 0);
            row.addView(this.actChip("فوق", 0xFF64748B, 0xFFFFFFFF, 0x140F172A, new View.OnClickListener() { public void onClick(View v) {
                // The top card cannot move up; otherwise the row swaps with the one above, e.g.
                // idx 2 swaps rows 2 and 1, and the page is redrawn in the new order.
                if (idx == 0) return; for (Runnable g : grab) g.run(); Collections.swap(cardRows, idx, idx-1); showAdminPage(page, null); } }));
            row.addView(this.actChip("تحت", 0xFF64748B, 0xFFFFFFFF, 0x140F172A, new View.OnClickListener() { public void onClick(View v) {
                // The last card cannot move down; the bound is read from cardRows at tap time.
                if (idx >= cardRows.size()-1) return; for (Runnable g : grab) g.run(); Collections.swap(cardRows, idx, idx+1); showAdminPage(page, null); } }), gapLp());
            row.addView(this.actChip("حذف", 0xFFB91C1C, 0xFFFFFFFF, 0xFFF8CACA, new View.OnClickListener() { public void onClick(View v) {
                // Deletion waits for confirmation, then copies the edits, removes this index and
                // redraws; nothing reaches the site until save.
                confirm("تحذف الكارت ده؟", "حذف", new Runnable() { public void run() { for (Runnable g : grab) g.run(); cardRows.remove(idx); showAdminPage(page, null); } }); } }), gapLp());
            Ui.fullWidth(row, card); Ui.fullWidth(card, col); Ui.gap(this.act, col, 9.0F);
            // نسخ قيم الحقول الحالية إلى صف الكارت
            w[1] = t.getText().toString(); w[2] = d.getText().toString(); w[3] = u.getText().toString(); w[0] = ic.getText().toString(); w[6] = sv.isChecked() ? "1" : "";
            // نفس النسخ وقت الحفظ عشان التعديلات اللي اتكتبت بعد الرسم
            grab.add(new Runnable() { public void run() {
                w[1] = t.getText().toString(); w[2] = d.getText().toString(); w[3] = u.getText().toString(); w[0] = ic.getText().toString(); w[6] = sv.isChecked() ? "1" : ""; } });
        }
        LinearLayout arow = Ui.row(this.act);
        arow.addView(this.actChip("إضافة كارت", 0xFF5B21B6, 0xFFFFFFFF, 0xFFE3D9FF, new View.OnClickListener() {
            // A new card starts empty, purple, available and visible, matching the defaults the
            // save step fills in for an empty color or status.
            public void onClick(View v) { for (Runnable g : grab) g.run(); cardRows.add(new String[]{"","","","","purple","available","1"}); showAdminPage(page, null); } }));
        Ui.fullWidth(arow, col); Ui.gap(this.act, col, 12.0F);
        LinearLayout save = Ui.panel(this.act);
        TextView sb = this.button("حفظ وتطبيق على البوابة", 0, new View.OnClickListener() { public void onClick(View w) {
            // Fields are rebuilt from scratch: logo_url, then for each card icon[i], title[i],
            // desc[i], url[i], color[i] and status[i], with visible[i] only for visible cards, so
            // a hidden card sends no visible value at all. Example: two cards where only the
            // second is visible send visible[1] and no visible[0].
            for (Runnable g : grab) g.run();
            Map<String,String> ex = new LinkedHashMap<>(); ex.put("logo_url", logo.getText().toString());
            for (int i = 0; i < cardRows.size(); i++) { String[] ww = cardRows.get(i);
                if (!ww[6].isEmpty()) ex.put("visible["+i+"]", ww[6]); ex.put("icon["+i+"]", ww[0]); ex.put("title["+i+"]", ww[1]);
                ex.put("desc["+i+"]", ww[2]); ex.put("url["+i+"]", ww[3]);
                ex.put("color["+i+"]", ww[4].isEmpty() ? "purple" : ww[4]); ex.put("status["+i+"]", ww[5].isEmpty() ? "available" : ww[5]); }
            // After a successful save cardLoaded is cleared so the redraw parses the page the site
            // now returns instead of the local rows.
            adminSubmit(frm, ex, page, new Runnable() { public void run() { cardLoaded = false; showAdminPage(page, null); } }); } });
        save.addView(sb, new LinearLayout.LayoutParams(-1,-2));
        Ui.fullWidth(save, col);
    }

    // === حوار تحرير متعدد الحقول ===
    private void adminDialog(final Qs.Form frm, final String page, final String title, final Runnable done) {
        // Shows a form's editable fields in a scrolling dialog; Save collects them with values()
        // and posts through adminSubmit, which then runs done, while Cancel closes and discards
        // the edits.
        LinearLayout col = Ui.column(this.act, 2, 2);
        final Map<String, Object> controls = this.buildFields(col, frm);
        ScrollView sc = Ui.scroller(this.act); sc.addView(col);
        new AlertDialog.Builder(this.act).setTitle(title).setView(sc)
            .setPositiveButton("حفظ", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { adminSubmit(frm, values(frm, controls), page, done); } })
            .setNegativeButton("إلغاء", null).show();
    }

    // === محرر نموذج واحد (التحديثات) ===
    private void adminEditor(LinearLayout col, final Qs.Form frm, final String page, String title) {
        // Draws a form inline on a panel with an optional title. The button label is the form's
        // first button label, or a fixed save label when there is none or it cleans to empty, and
        // saving reloads the same admin page.
        LinearLayout panel = Ui.panel(this.act);
        if (title != null && !title.isEmpty()) panel.addView(Ui.sectionTitle(this.act, title));
        final Map<String, Object> controls = this.buildFields(panel, frm);
        Ui.gap(this.act, panel, 13.0F);
        String label = frm.buttons.isEmpty() ? "حفظ" : clean(frm.buttons.get(0).label);
        panel.addView(this.button(label.isEmpty() ? "حفظ" : label, 0, new View.OnClickListener() {
            public void onClick(View w) { adminSubmit(frm, values(frm, controls), page, new Runnable() { public void run() { showAdminPage(page, null); } }); }
        }), new LinearLayout.LayoutParams(-1, -2));
        Ui.fullWidth(panel, col); Ui.gap(this.act, col, 10.0F);
    }

    /**
     * Fallback page when adminFetch refuses a path; it only states that the page is for admins or
     * failed to load.
     */
    private void adminDenied() {
        LinearLayout col = this.newPage("الإدارة", null, null, null);
        LinearLayout b = Ui.panel(this.act);
        b.addView(T.tv(this.act, "هذه الصفحة للأدمن فقط أو تعذر تحميلها.", 11.0F, 0xFF64748B, 700));
        Ui.fullWidth(b, col);
    }

    // جلب صفحة إدارة (GET فقط - الروابط اللي بتمسح أو بتنفذ إجراء مرفوضة)
    private void adminFetch(String p, final Done then) {
        String lo = p.toLowerCase();
        // The test runs on the lowercased path, so "Delete" or "ACTION=" are refused as well; a
        // refused path shows adminDenied and nothing is fetched.
        if (lo.contains("delete") || lo.contains("clear") || lo.contains("ban") || lo.contains("action=")) { adminDenied(); return; }
        // A full http URL is used as is, a path starting with "/" is joined to the site root with
        // its trailing slashes removed, and anything else goes under admin/, so "settings.php"
        // becomes Qs.site() + "admin/settings.php".
        final String url = p.startsWith("http") ? p : (p.startsWith("/") ? Qs.site().replaceAll("/+$", "") : Qs.site() + "admin/") + p;
        this.async(new Job() { public Object run() throws Exception { return Qs.get(url); } },
            new Done() { public void ok(Object r) {
                // finishPull runs first so a pull-to-refresh spinner ends whatever the outcome; a
                // signed-out response clears the session and shows login, and only a live page
                // reaches then.
                QsScreen.this.finishPull(); Qs.Resp rp = (Qs.Resp)r;
                if (rp.signedOut()) { QsScreen.this.wipe(); QsScreen.this.showLogin("انتهت الجلسة، سجّل الدخول من جديد", Qs.savedEmail()); return; }
                then.ok(rp);
            } });
    }

    // عزل نص LTR داخل سطر عربي
    static String L(String s) { return "\u2066" + s + "\u2069"; }
    // تنسيق تاريخ/وقت (مع ص/م) للعرض من اليمين لليسار
    static String S(String s) {
        // Empty or null input gives "". A string that already starts with the right-to-left mark
        // U+200F is returned unchanged, so passing S output through S again does not stack marks.
        if (s == null || s.isEmpty()) return "";
        if (s.charAt(0) == 0x200f) return s;
        int sp = s.lastIndexOf(' ');
        // When the last word is one of the two Arabic time-of-day markers, the rest splits into a
        // date part and a time part, each wrapped by L with no-break spaces between them and the
        // marker kept last. Example: "DATE 3:15 م" becomes RLM, L("DATE"), NBSP, L("3:15"), NBSP,
        // "م".
        if (sp > 0) { String last = s.substring(sp + 1);
            if (last.equals("ص") || last.equals("م")) { String pre = s.substring(0, sp);
                int sp2 = pre.lastIndexOf(' ');
                // The date part loses trailing punctuation such as a separator dot. The split is
                // kept only when that part is non-empty and the time part holds a digit; otherwise
                // the whole prefix is isolated as one run before the marker.
                if (sp2 > 0) { String a = pre.substring(0, sp2).replaceAll("[^0-9A-Za-z]+$", "").trim(); String b = pre.substring(sp2 + 1);
                    if (!a.isEmpty() && b.matches(".*\\d.*")) return "\u200f" + L(a) + "\u00A0" + L(b) + "\u00A0" + last; }
                return "\u200f" + L(pre) + "\u00A0" + last; }
            // Without a marker, an ISO "yyyy-MM-dd" followed by a token containing a digit is
            // isolated as two LTR runs, so the time stays after the date inside right-to-left
            // text.
            if (last.matches(".*\\d.*") && s.substring(0, sp).matches("\\d{4}-\\d{2}-\\d{2}"))
                return "\u200f" + L(s.substring(0, sp)) + "\u00A0" + L(last); }
        // Anything else becomes a single isolated LTR run after the RLM.
        return "\u200f" + L(s);
    }
    /**
     * The four upload lists are filled together by beginUploadUi, one entry per image, so index i
     * in each refers to the same row; upSet indexes all four and bounds-checks against upChip.
     */
    private final List<TextView> upChip = new ArrayList<>();
    private final List<View> upFill = new ArrayList<>();
    private final List<View> upSpace = new ArrayList<>();
    private final List<TextView> upSub = new ArrayList<>();
    /**
     * Failure callback for async3, run on the UI thread with the exception the Job threw.
     */
    private interface Fail { void fail(Exception e); }

    /**
     * Renders the SLA holidays admin page: the form whose hidden action is "add" becomes the add
     * editor, the heading comes from the hol-count element, and each hol-row block becomes a panel
     * with name, date badge and edit or delete chips.
     */
    private void adminHolidays(final LinearLayout body, final String page, String html) {
        for (Qs.Form f : Qs.forms(html)) {
            // A form with no hidden action compares as "", so equals never meets a null value.
            if ("add".equals(f.hidden.containsKey("action") ? f.hidden.get("action") : "")) {
                adminEditor(body, f, page, "إضافة عطلة");
                break;
            }
        }
        String count = Qs.text(Qs.first(html, "(?is)class=\"hol-count\"[^>]*>(.*?)</div>"));
        body.addView(Ui.sectionTitle(act, count.isEmpty() ? "العطلات" : count));
        for (String[] row : Qs.blocks(html, "hol-row")) {
            String h = row[1];
            String date = Qs.text(Qs.first(h, "(?is)<b[^>]*>(.*?)</b>"));
            String note = Qs.text(Qs.first(h, "(?is)<small[^>]*>(.*?)</small>"));
            String name = Qs.text(Qs.first(h, "(?is)class=\"hol-name\"[^>]*>(.*?)</div>"));
            // formWith picks the first form in the row that has any hidden action; it is kept as
            // the delete form only when that action is "delete", and is dropped by the check below
            // otherwise.
            Qs.Form del = formWith(h, "action");
            // The last form whose action is "edit" is the row's edit form
            Qs.Form edit = null;
            for (Qs.Form f : Qs.forms(h)) {
                String v = f.hidden.containsKey("action") ? f.hidden.get("action") : "";
                if (v.equals("edit")) edit = f;
            }
            if (del != null && !"delete".equals(del.hidden.get("action"))) {
                del = null;
            }
            LinearLayout panel = Ui.panel(act);
            ViewGroup head = Ui.row(act);
            head.addView(T.tv(act, name.isEmpty() ? "عطلة" : name, 11.5f, 0xFF0F172A, 900), new LinearLayout.LayoutParams(0, -2, 1.0f));
            head.addView(Ui.badge(act, date + (note.isEmpty() ? "" : " · " + note), 0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF));
            Ui.fullWidth(head, panel);
            LinearLayout acts = Ui.row(act);
            acts.setPadding(0, T.dp(act, 10.0f), 0, 0);
            if (edit != null) {
                final Qs.Form f2 = edit;
                acts.addView(chipRowAction("تعديل", false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adminDialog(f2, page, "تعديل العطلة", new Runnable() {
                            @Override
                            public void run() {
                                showAdminPage(page, null);
                            }
                        });
                    }
                }));
            }
            if (del != null) {
                acts.addView(chipRowAction("حذف", true, new HolidayDeleteClick(this, del, page)), gapLp());
            }
            Ui.fullWidth(acts, panel);
            Ui.fullWidth(panel, body);
            Ui.gap(act, body, 8.0f);
        }
    }

    /**
     * Footer note added under every admin page, telling the user that saves apply to the site
     * directly.
     */
    final TextView adminNote() {
        TextView note = T.tv(act, "أي حفظ هنا يتم على الموقع مباشرة، وبعد تأكيدك.", 9.0f, 0xFF94A3B8, 700);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, T.dp(act, 10.0f), 0, 0);
        return note;
    }

    /**
     * Renders the notifications admin page: the page's empty-state text when it has one, and a
     * mark-all button when a form carries a hidden mark_all field; the button posts that form with
     * no extra values and reloads the page.
     */
    private void adminNotifications(final LinearLayout body, final String page, String html) {
        Qs.Form mark = formWith(html, "mark_all");
        String empty = Qs.text(Qs.first(html, "(?is)class=\"empty-state\"[^>]*>(.*?)</div>"));
        if (!empty.isEmpty()) {
            LinearLayout e = Ui.panel(act);
            TextView t = T.tv(act, empty, 11.0f, 0xFF64748B, 700);
            t.setGravity(Gravity.CENTER);
            e.addView(t);
            Ui.fullWidth(e, body);
            Ui.gap(act, body, 10.0f);
        }
        if (mark != null) {
            LinearLayout b = Ui.panel(act);
            b.addView(button("تعليم الكل كمقروء", 1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adminSubmit(mark, null, page, new Runnable() {
                        @Override
                        public void run() {
                            showAdminPage(page, null);
                        }
                    });
                }
            }), new LinearLayout.LayoutParams(-1, -2));
            Ui.fullWidth(b, body);
        }
    }

    /**
     * Draws the admin page's own tab links, then hands the html to the renderer chosen by the page
     * name prefix. Pages without a dedicated renderer get the first form that has a csrf_token and
     * visible fields as a generic editor, or an empty notice when none qualifies.
     */
    private void adminPageBody(LinearLayout body, final String page, String html) {
        List<String[]> tabs = Qs.adminTabs(html);
        if (!tabs.isEmpty()) {
            Flow flow = new Flow(act, 7);
            for (final String[] t : tabs) {
                // A tab entry may carry a third element; it counts as the active tab only when
                // that element is "1".
                boolean active = t.length > 2 && t[2].equals("1");
                flow.addView(chip(t[1], active ? 0xFFFFFFFF : 0xFF64748B, active ? 0xFF7C3AED : 0xFFFFFFFF, active ? 0xFF7C3AED : 0x140F172A, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tab hrefs go through showAdminPage, which joins a bare "?…" query to the
                        // current adminPage.
                        showAdminPage(t[0], null);
                    }
                }));
            }
            Ui.fullWidth(flow, body);
            Ui.gap(act, body, 10.0f);
        }
        // Prefix checks let "announcements.php?page=2" still reach the announcements renderer.
        if (page.startsWith("announcements")) {
            adminAnnouncements(body, page, html);
            return;
        }
        if (page.startsWith("sla_holidays")) {
            adminHolidays(body, page, html);
            return;
        }
        if (page.startsWith("site_sections")) {
            adminSections(body, page, html);
            return;
        }
        if (page.startsWith("cards")) {
            adminCards(body, page, html);
            return;
        }
        if (page.startsWith("notifications")) {
            adminNotifications(body, page, html);
            return;
        }
        boolean rendered = false;
        for (Qs.Form f : Qs.forms(html)) {
            if (f.hidden.containsKey("csrf_token") && !Qs.fields(f).isEmpty()) {
                adminEditor(body, f, page, null);
                rendered = true;
                break;
            }
        }
        if (!rendered) {
            adminPageEmpty(body, "مفيش إعدادات ظاهرة في الصفحة دي.");
        }
    }

    private void adminPageEmpty(LinearLayout body, String text) {
        LinearLayout e = Ui.panel(act);
        e.addView(T.tv(act, text, 10.5f, 0xFF64748B, 700));
        Ui.fullWidth(e, body);
    }

    /**
     * Renders the site sections page: one switch per section-row block, keyed by its checkbox
     * input name, plus a text field when the row has a msg_ input. controls maps each input name
     * to its widget, and save walks the form's declared fields to build the values.
     */
    private void adminSections(LinearLayout body, final String page, String html) {
        Qs.Form sectionForm = null;
        for (Qs.Form f : Qs.forms(html)) {
            // The sections form is the first one whose html mentions an enabled_ input.
            if (f.raw.contains("enabled_")) {
                sectionForm = f;
                break;
            }
        }
        if (sectionForm == null) {
            adminPageEmpty(body, "مفيش إعدادات ظاهرة في الصفحة دي.");
            return;
        }
        final Map<String, Object> controls = new LinkedHashMap<>();
        LinearLayout panel = Ui.panel(act);
        for (String[] row : Qs.blocks(html, "section-row")) {
            String h = row[1];
            String title = Qs.text(Qs.first(h, "(?is)class=\"section-title\"[^>]*>(.*?)</div>"));
            String enabledInput = Qs.first(h, "(?is)(<input[^>]*type=\"checkbox\"[^>]*>)");
            String enabledName = Qs.attr(enabledInput, "name");
            String msgInput = Qs.first(h, "(?is)(<input[^>]*name=\"msg_[^\"]*\"[^>]*>)");
            String msgName = Qs.attr(msgInput, "name");
            // A row without a named checkbox has nothing to toggle and is skipped; controls stays
            // unchanged, so the gap check below still treats the next real row as the first.
            if (enabledName.isEmpty()) continue;
            if (controls.size() > 0) Ui.gap(act, panel, 12.0f);
            LinearLayout top = Ui.row(act);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(T.tv(act, title, 11.0f, 0xFF0F172A, 900), new LinearLayout.LayoutParams(0, -2, 1.0f));
            // The switch starts on when the raw checkbox tag contains "checked" anywhere, compared
            // after lowercasing.
            Switch toggle = sw(enabledInput.toLowerCase().contains("checked"));
            top.addView(toggle);
            Ui.fullWidth(top, panel);
            controls.put(enabledName, toggle);
            if (!msgName.isEmpty()) {
                EditText msg = edit("رسالة الإغلاق للزوار (اختياري)", InputType.TYPE_CLASS_TEXT, false, false);
                msg.setText(Qs.attr(msgInput, "value"));
                msg.setPadding(T.dp(act, 12.0f), T.dp(act, 9.0f), T.dp(act, 12.0f), T.dp(act, 9.0f));
                Ui.fullWidth(msg, panel);
                controls.put(msgName, msg);
            }
        }
        Ui.gap(act, panel, 13.0f);
        final Qs.Form formCopy = sectionForm;
        panel.addView(button("حفظ حالة الأقسام", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> extra = new LinkedHashMap<>();
                // Only names the form declares are sent. A text field sends its text, a checked
                // switch sends that field's own value, and an unchecked switch sends nothing, as a
                // browser omits an unchecked checkbox.
                for (Qs.Field f : Qs.fields(formCopy)) {
                    Object c = controls.get(f.name);
                    if (c instanceof EditText) extra.put(f.name, ((EditText) c).getText().toString());
                    else if (c instanceof Switch && ((Switch) c).isChecked()) extra.put(f.name, f.value);
                }
                adminSubmit(formCopy, extra, page, new Runnable() {
                    @Override
                    public void run() {
                        showAdminPage(page, null);
                    }
                });
            }
        }), new LinearLayout.LayoutParams(-1, -2));
        Ui.fullWidth(panel, body);
    }

    /**
     * Posts an admin form on a worker thread and reports back on the UI thread. The body is the
     * form's hidden fields with extra laid over them, so a key in extra replaces the hidden value.
     * Because showLoading sets mode to "loading", a network failure goes through async's
     * retry-or-login path.
     */
    final void adminSubmit(Qs.Form f, Map<String, String> extra, final String page, final Runnable after) {
        showLoading("جارٍ التنفيذ…");
        Map<String, String> ex = extra;
        async(new Job() {
            @Override
            public Object run() throws Exception {
                Map<String, String> data = new LinkedHashMap<>();
                data.putAll(f.hidden);
                if (ex != null) data.putAll(ex);
                // The referer is the admin page itself; an empty action posts back to it and a
                // relative one is resolved against it, e.g. action "save.php" from
                // admin/settings.php gives admin/save.php.
                String referer = Qs.site() + "admin/" + page;
                Qs.Resp r = Qs.postForm(f.action.isEmpty() ? referer : new URL(new URL(referer), f.action).toString(), data);
                // A 403 or a signed-out post returns the POST response itself, so the caller can
                // show the invalid-request toast or the login page without a second request.
                if (r.code == 403 || r.signedOut()) return r;
                // On success the admin page is fetched again so the callback can redraw from what
                // the site now holds.
                return Qs.get(referer);
            }
        }, new Done() {
            @Override
            public void ok(Object value) {
                Qs.Resp r = (Qs.Resp) value;
                if (r.signedOut()) {
                    wipe();
                    showLogin("انتهت الجلسة، سجّل الدخول من جديد", Qs.savedEmail());
                    return;
                }
                // A 403 only adds a toast; after still runs, so the page is reloaded and picks up
                // fresh hidden fields.
                if (r.code == 403) toast("الطلب غير صالح، حدّث الصفحة وحاول مرة أخرى");
                if (after != null) after.run();
            }
        });
    }

    /**
     * Turns a millisecond age into floored minutes, hours or days. Under an hour the minutes are
     * at least 1, so 20 seconds reads as 1 minute; 90 minutes gives 1 hour and 50 hours gives 2
     * days.
     */
    private static String agoText(long ms) {
        long m = ms / 60000;
        if (m < 60) return "قبل " + Math.max(1L, m) + " دقيقة";
        long h = m / 60;
        if (h < 24) return "قبل " + h + " ساعة";
        return "قبل " + (h / 24) + " يوم";
    }

    /**
     * Returns the value attribute of every input named exactly name, in document order;
     * Pattern.quote keeps the brackets in names like "title[]" literal.
     */
    private static List<String> arr(String h, String name) {
        ArrayList<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("(?is)<input[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>").matcher(h);
        while (m.find()) out.add(Qs.attr(m.group(0), "value"));
        return out;
    }

    /**
     * Like arr, but yields "1" for an input whose tag contains "checked" and "" otherwise, one
     * entry per input.
     */
    private static List<String> arrChecks(String h, String name) {
        ArrayList<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("(?is)<input[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>").matcher(h);
        while (m.find()) out.add(m.group(0).toLowerCase().contains("checked") ? "1" : "");
        return out;
    }

    /**
     * Runs job on a new thread and posts the outcome to the UI thread. On an exception done is
     * never called: a generic connection toast is shown, and if the screen is still on the loading
     * page showLoginOrRetry replaces it so the user is not left on a skeleton.
     */
    private void async(final Job job, final Done done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object r = null;
                Exception e = null;
                try {
                    r = job.run();
                } catch (Exception ex) {
                    e = ex;
                }
                final Exception ef = e;
                final Object rf = r;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ef != null) {
                            toast("تعذر الاتصال بالموقع. تحقق من الإنترنت وحاول مرة أخرى.");
                            if (mode != null && mode.equals("loading")) showLoginOrRetry();
                        } else done.ok(rf);
                    }
                });
            }
        }).start();
    }

    /**
     * Same threading as async, but failures go to the caller's fail callback with no toast or page
     * change, for paths that need their own fallback such as restoring a hidden card or reading a
     * saved copy.
     */
    private void async3(final Job job, final Done done, final Fail fail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object r = null;
                Exception e = null;
                try {
                    r = job.run();
                } catch (Exception ex) {
                    e = ex;
                }
                final Exception ef = e;
                final Object rf = r;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ef != null) fail.fail(ef);
                        else done.ok(rf);
                    }
                });
            }
        }).start();
    }

    /**
     * Element i of l, or "" when the list is shorter.
     */
    private static String at(List<String> l, int i) {
        return i < l.size() ? l.get(i) : "";
    }

    /**
     * Picks one of six colours from the name's hashCode. The remainder is taken before Math.abs,
     * so a negative hash still lands in range: -7 % 6 is -1 and abs gives index 1. A null name
     * uses the hash of "", which is 0, so it maps to index 0.
     */
    private int avatarColor(String name) {
        int[] p = {0xFF6A3FE0, 0xFF1A73D0, 0xFF16A34A, 0xFFD97706, 0xFFE11D48, 0xFF0F766E};
        int h = (name == null ? "" : name).hashCode();
        return p[Math.abs(h % p.length)];
    }

    /**
     * Stacks an ImageView over a coloured circle with the name's initials; loadAvatar fills the
     * image later, so the initials show until it arrives and stay if it fails. With no url only
     * the initials are drawn.
     */
    private View avatarView(String name, String url, float sizeDp) {
        int px = T.dp(act, (int) sizeDp);
        FrameLayout f = new FrameLayout(act);
        TextView ini = T.tv(act, initials(name), sizeDp * 0.36f, -1, 900);
        ini.setGravity(Gravity.CENTER);
        GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL);
        c.setColor(avatarColor(name));
        ini.setBackground(c);
        f.addView(ini, new FrameLayout.LayoutParams(px, px));
        if (url != null && !url.isEmpty()) {
            ImageView iv = new ImageView(act);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            f.addView(iv, new FrameLayout.LayoutParams(px, px));
            loadAvatar(url, iv, px);
        }
        return f;
    }

    /**
     * Swaps the thumbnail row for one progress row per image and sets uploading so uploadProgress
     * starts updating them. Each row has a number tile, a label, a status badge, a track whose
     * fill and spacer start at weights 0.001 and 100 so the fill is almost empty, and a hidden
     * sub-line; the views go into the four up lists at the same index.
     */
    private void beginUploadUi(int n) {
        if (createUpBox == null) return;
        uploading = true;
        createImgScroll.setVisibility(View.GONE);
        createUpBox.removeAllViews();
        upChip.clear();
        upFill.clear();
        upSpace.clear();
        upSub.clear();
        for (int i = 0; i < n; i++) {
            Ui.Box item = new Ui.Box(act);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            LinearLayout top = Ui.row(act);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView num = T.tv(act, L(String.valueOf(i + 1)), 13.0f, 0xFF5B21B6, 900);
            num.setGravity(Gravity.CENTER);
            num.setBackground(T.box(act, 0xFFF2EDFF, 12.0f));
            top.addView(num, new LinearLayout.LayoutParams(T.dp(act, 40.0f), T.dp(act, 40.0f)));
            Ui.Box text = new Ui.Box(act);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(0, 0, T.dp(act, 12.0f), 0);
            text.addView(T.tv(act, "صورة " + L(String.valueOf(i + 1)), 11.5f, 0xFF0F172A, 800));
            top.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView ch = Ui.badge(act, "دور", 0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.setMarginStart(T.dp(act, 10.0f));
            top.addView(ch, cp);
            Ui.fullWidth(top, item);
            Ui.gap(act, item, 9.0f);
            LinearLayout track = Ui.row(act);
            track.setBackground(T.box(act, 0xFFF8FAFF, 99.0f));
            track.setPadding(T.dp(act, 2.0f), T.dp(act, 2.0f), T.dp(act, 2.0f), T.dp(act, 2.0f));
            View f = new View(act);
            f.setBackground(T.box(act, 0xFF7C3AED, 99.0f));
            View sp = new View(act);
            // The fill and spacer share the track by weight; upSet later sets them to pct and 100
            // - pct.
            track.addView(f, new LinearLayout.LayoutParams(0, T.dp(act, 5.0f), 0.001f));
            track.addView(sp, new LinearLayout.LayoutParams(0, T.dp(act, 5.0f), 100.0f));
            Ui.fullWidth(track, item);
            TextView sub = T.tv(act, "", 8.5f, 0xFF64748B, 700);
            sub.setVisibility(View.GONE);
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, -2);
            sp2.topMargin = T.dp(act, 5.0f);
            item.addView(sub, sp2);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
            // The first row sits closer to the top than the rest.
            pp.topMargin = T.dp(act, i == 0 ? 2.0f : 14.0f);
            createUpBox.addView(item, pp);
            upChip.add(ch);
            upFill.add(f);
            upSpace.add(sp);
            upSub.add(sub);
        }
        createUpBox.setVisibility(View.VISIBLE);
        if (upNote != null) upNote.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one input per field of spec into host and returns a map from field name to its
     * control: a Switch for check fields, a one-element String array for select fields and an
     * EditText for the rest. values() reads the same map back by checking each control's type.
     */
    private Map<String, Object> buildFields(LinearLayout host, Qs.Form spec) {
        final Map<String, Object> refs = new LinkedHashMap<String, Object>();
        List<Qs.Field> fields = Qs.fields(spec);
        for (int i = 0; i < fields.size(); i++) {
            final Qs.Field fd = fields.get(i);
            // Check fields get their label beside a switch instead of above, so they skip the
            // label path below.
            if (fd.kind.equals("check")) {
                if (i > 0) Ui.gap(act, host, 7);
                LinearLayout row = Ui.row(act);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView lab = T.tv(act, fd.label.isEmpty() ? fd.name : fd.label, 10.5f,
                        0xFF0F172A, 700);
                row.addView(lab, new LinearLayout.LayoutParams(0, -2, 1));
                Switch sw = sw(fd.checked);
                row.addView(sw);
                Ui.fullWidth(row, host);
                refs.put(fd.name, sw);
                continue;
            }
            if (i > 0) Ui.gap(act, host, 9);
            host.addView(Ui.label(act, fd.label.isEmpty() ? fd.name : fd.label));
            if (fd.kind.equals("select")) {
                // The one-element array holds the chosen option value. The dialog listener writes
                // into it and the same array is stored in refs, so values() reads whatever was
                // picked last.
                final String[] pick = {fd.value};
                final TextView chip = actChip(optLabel(fd, pick[0]), 0xFF5B21B6, 0xFFFFFFFF,
                        0xFFE3D9FF, null);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CharSequence[] labels = new CharSequence[fd.options.size()];
                        int sel = 0;
                        for (int s = 0; s < fd.options.size(); s++) {
                            labels[s] = fd.options.get(s)[1];
                            // The dialog opens with the option whose value matches the current
                            // pick selected, or the first option if none matches.
                            if (fd.options.get(s)[0].equals(pick[0])) sel = s;
                        }
                        new AlertDialog.Builder(act).setTitle(fd.label)
                                .setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        pick[0] = fd.options.get(which)[0];
                                        chip.setText(optLabel(fd, pick[0]));
                                        di.dismiss();
                                    }
                                }).show();
                    }
                });
                host.addView(chip);
                refs.put(fd.name, pick);
                continue;
            }
            // Text runs left to right for date and number fields and for names containing url or
            // link; textarea fields become multi-line.
            EditText et = edit(fd.placeholder, InputType.TYPE_CLASS_TEXT, fd.kind.equals("textarea"),
                    fd.kind.equals("date") || fd.kind.equals("number")
                            || fd.name.contains("url") || fd.name.contains("link"));
            et.setText(fd.value);
            // Date fields switch to the date input type after edit() has set the plain text type.
            if (fd.kind.equals("date")) et.setInputType(InputType.TYPE_CLASS_DATETIME
                    | InputType.TYPE_DATETIME_VARIATION_DATE);
            Ui.fullWidth(et, host);
            refs.put(fd.name, et);
        }
        return refs;
    }

    /**
     * Fallback dashboard tiles used when the page offers none. Each entry is [href, title,
     * subtitle]; a tile with an empty href makes openTool show the unknown-page toast.
     */
    private List<String[]> builtInTools() {
        List<String[]> t = new ArrayList<String[]>();
        t.add(new String[]{"tickets.php", "إدارة الاستفسارات", "الرد والمتابعة"});
        t.add(new String[]{"users.php", "", "الصلاحيات والحسابات"});
        t.add(new String[]{"announcements.php", "", "إضافة وتعديل"});
        t.add(new String[]{"notifications.php", "", "إرسال ومتابعة"});
        t.add(new String[]{"cards.php", "كروت البوابة", "إظهار وترتيب وحالة"});
        t.add(new String[]{"site_sections.php", "أقسام الموقع", "قفل وفتح كل قسم"});
        t.add(new String[]{"", "عطالات الـSLA", "إضافة وتعديل وحذف"});
        t.add(new String[]{"page_settings.php", "الصفحات التفصيلية", "نصوص وكلمات سر"});
        t.add(new String[]{"settings.php", "إعدادات الموقع", "التسجيل والصيانة"});
        t.add(new String[]{"", "سجل العمليات", "كل ما حدث"});
        return t;
    }

    /**
     * kind 0 is the filled brand button with a glow, kind 1 a white button with a violet outline,
     * and any other kind the red danger style used for logout and removing a photo.
     */
    final TextView button(String t, int kind, View.OnClickListener l) {
        TextView b = T.tv(act, t, 11.5f, kind == 0 ? 0xFFFFFFFF
                : kind == 1 ? 0xFF5B21B6 : 0xFFB91C1C, 900);
        b.setGravity(Gravity.CENTER);
        b.setPadding(T.dp(act, 14), T.dp(act, 12),
                T.dp(act, 14), T.dp(act, 12));
        b.setBackground(kind == 0 ? T.brand(act, 13)
                : kind == 1
                        ? T.boxLine(act, 0xFFFFFFFF, 13, 0x406A3FE0, 1)
                        : T.boxLine(act, 0xFFFDECEC, 13, 0xFFF8CACA, 1));
        if (kind == 0) T.glow(b, 8);
        T.pressFx(b);
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Amber banner for pages drawn from a saved copy; the age text from agoText is appended only
     * when cacheAgo is positive.
     */
    private TextView cacheNote() {
        TextView n = T.tv(act, "بيانات محفوظة من آخر تحميل"
                + (cacheAgo > 0 ? "" + agoText(cacheAgo) : ""), 9.0f, 0xFF9A5B00, 800);
        n.setBackground(T.boxLine(act, 0xFFFDF3E3, 10, 0xFFF6E2BD, 1));
        n.setPadding(T.dp(act, 10), T.dp(act, 7), T.dp(act, 10), T.dp(act, 7));
        n.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.bottomMargin = T.dp(act, 10);
        n.setLayoutParams(nlp);
        return n;
    }

    /**
     * Builds a list card: a status stripe, "#id" and title, an optional sub line with a
     * role-coloured icon, and a date or age warning. Tapping opens the ticket through
     * openDetailFast and a long press copies "#id" to the clipboard.
     */
    private View cardFor(final Qs.Ticket t) {
        Ui.Box row = new Ui.Box(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, T.dp(act, 2), T.dp(act, 12), 0);

        // Closed tickets get grey, working ones amber, and any other status green.
        int color = t.status.equals("closed") ? 0xFF98A2B8
                : t.status.equals("working") ? 0xFFB45309 : 0xFF16A34A;
        View stripe = new View(act);
        stripe.setBackground(T.box(act, color, 3));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                T.dp(act, 4), T.dp(act, 34));
        slp.setMarginEnd(T.dp(act, 10));
        row.addView(stripe, slp);

        Ui.Box body = new Ui.Box(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, T.dp(act, 10), 0, T.dp(act, 10));
        LinearLayout titleLine = Ui.row(act);
        TextView tid = T.tv(act, "#" + t.id, 10.5f, 0xFF5B21B6, 900);
        tid.setTextDirection(View.TEXT_DIRECTION_LTR);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
        plp.setMarginEnd(T.dp(act, 6));
        titleLine.addView(tid, plp);
        TextView tt = T.tv(act, t.title, 12f, 0xFF0F172A, 900);
        tt.setMaxLines(2);
        titleLine.addView(tt, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(titleLine, new LinearLayout.LayoutParams(-1, -2));

        if (!t.sub.isEmpty()) {
            LinearLayout subLine = Ui.row(act);
            subLine.setGravity(Gravity.CENTER_VERTICAL);
            subLine.setPadding(0, T.dp(act, 3), 0, 0);
            // roleOfText guesses the role from the sub text, and that role's accent colour tints
            // the icon.
            int rc = roleColors(roleOfText(t.sub))[0];
            Icons ico = new Icons(act, 27, rc);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                    T.dp(act, 11), T.dp(act, 11));
            ilp.setMarginEnd(T.dp(act, 4));
            subLine.addView(ico, ilp);
            TextView su = T.tv(act, t.sub, 9.5f, 0xFF64748B, 700);
            su.setMaxLines(1);
            su.setEllipsize(TextUtils.TruncateAt.END);
            subLine.addView(su, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(subLine, new LinearLayout.LayoutParams(-1, -2));
        }
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));

        if (!t.date.isEmpty()) {
            String stamp = Qs.cairoStamp(t.date);
            // Open tickets at least three days old show the day count in place of the date, amber
            // up to six days and red from seven; closed tickets always show the date. Example: a
            // working ticket 5 days old shows "5" in amber.
            int days = staleDays(t);
            boolean stale = days >= 3 && !t.status.equals("closed");
            // shortDate gets the Cairo stamp when one can be made, otherwise the raw date text.
            String m = shortDate(stamp.isEmpty() ? t.date : stamp);
            TextView tm = T.tv(act, stale ? days + "" : m, 9.0f,
                    stale ? (days >= 7 ? 0xFFB91C1C : 0xFF9A5B00) : 0xFF94A3B8,
                    stale ? 900 : 700);
            tm.setTextDirection(View.TEXT_DIRECTION_RTL);
            tm.setMaxLines(1);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
            tlp.setMarginStart(T.dp(act, 8));
            tlp.setMarginEnd(T.dp(act, 12));
            row.addView(tm, tlp);
        }
        Ui.Box card = new Ui.Box(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setBackground(T.popCard(act, 0xFFFFFFFF));
        card.setClipToOutline(true);
        T.glow(card, 3);
        T.pressFx(card);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailFast(t.href);
            }
        });
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clipboard access is wrapped so a failure only shows a toast.
                try {
                    ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("ticket", "#" + t.id));
                    toast("تم نسخ رقم الاستفسار #" + t.id);
                } catch (Exception e) {
                    toast("تعذر النسخ");
                }
                return true;
            }
        });
        return card;
    }

    /**
     * Small pill label. The press effect and click listener are attached only when l is given, so
     * a null listener leaves a plain badge-like chip.
     */
    final TextView chip(String t, int fg, int bg, int stroke, View.OnClickListener l) {
        TextView c = T.tv(act, t, 9.5f, fg, 800);
        c.setGravity(Gravity.CENTER);
        c.setBackground(T.boxLine(act, bg, 999, stroke, 1));
        c.setPadding(T.dp(act, 11), T.dp(act, 6),
                T.dp(act, 11), T.dp(act, 6));
        if (l != null) {
            T.pressFx(c);
            c.setOnClickListener(l);
        }
        return c;
    }

    /**
     * Violet or red action chip for card rows, chosen by danger.
     */
    final TextView chipRowAction(String t, boolean danger, View.OnClickListener l) {
        return actChip(t, danger ? 0xFFB91C1C : 0xFF5B21B6, 0xFFFFFFFF,
                danger ? 0xFFF8CACA : 0xFFE3D9FF, l);
    }

    /**
     * Crops src to its centred square and paints it through a BitmapShader as a circle on a new
     * ARGB bitmap. Example: 300x200 gives s = 200, cropped from x = 50, y = 0.
     */
    public static Bitmap circle(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight(), s = Math.min(w, h);
        if (s != w || s != h) {
            src = Bitmap.createBitmap(src, (w - s) / 2, (h - s) / 2, s, s);
        }
        Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        p.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = s / 2f;
        c.drawCircle(r, r, r, p);
        return out;
    }

    /**
     * Null becomes ""; any other string comes back trimmed.
     */
    static String clean(String k) {
        if (k == null) return "";
        return k.replaceAll("", "").trim();
    }

    /**
     * Drops any pending ticket, notification or account request so onShow does not act on it
     * later.
     */
    static void clearPending() {
        OPEN_HREF = null;
        OPEN_NOTIF = false;
        OPEN_ACCOUNT = false;
    }
    private boolean staff = false; // staff accounts see the list of all tickets
    private String detailUrl = null;                              // page of the ticket being shown
    private String composerDraft = "";                            // survives re-renders of the composer
    private String pickedMime; // composer attachment
    // create-ticket image attachments

    private final List<byte[]> createImgs = new ArrayList<>();

    /** Composer for a ticket reply: text, quick-reply chips and an image attachment. */

    private View composer(Qs.Form f) {
        // Reply composer pinned to the bottom of a ticket page: quick-reply chips, an attachment
        // preview, the text field and send and attach buttons. It reads and writes composerDraft
        // and the picked* fields, which outlive each rebuild.
        Ui.Box box = new Ui.Box(act);
        box.setOrientation(LinearLayout.VERTICAL); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setBackground(T.boxLine(act, Color.WHITE, 20, 0x140F172A, 1));
        box.setElevation(T.dp(act, 6));
        box.setPadding(T.dp(act, 10), T.dp(act, 8), T.dp(act, 10), T.dp(act, 8));
        final EditText msg = edit("اكتب ردك…", InputType.TYPE_CLASS_TEXT, true, false);
        msg.setMinLines(1); msg.setMaxLines(4); msg.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        msg.setPadding(T.dp(act, 12), T.dp(act, 9), T.dp(act, 12), T.dp(act, 9));
        msg.setTextSize(13);
        // A saved draft is put back with the caret at its end, so redrawing the ticket keeps what
        // was being typed.
        if (!composerDraft.isEmpty()) { msg.setText(composerDraft); msg.setSelection(msg.getText().length()); }
        msg.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // The draft is stored on every edit; showDetail recreates this composer on each redraw
            // and reads composerDraft back in.
            public void afterTextChanged(Editable s) { composerDraft = s.toString(); }
        });
        // quick-reply chips, hidden until the field is focused or has text
        final int DPRI = 0xFF5B21B6, DPRItxt = 0xFFF2EDFF, DPRIbd = 0xFFE3D9FF; // violet chip colours
        LinearLayout qrow = Ui.row(act);
        // Each entry is [chip label, text inserted].
        final String[][] QRP = {
            {"تم الاستلام",   "تم استلام طلبك وجاري المتابعة."},
            {"تفاصيل أكتر",   "محتاجين تفاصيل أكتر من فضلك."},
            {"اتحل",          "اتحل الموضوع، في انتظار تأكيدك."},
            {"شكرًا",         "شكرًا لتواصلك معانا."}};

        for (final String[] q : QRP) {
            TextView c = chip(q[0], DPRI, DPRItxt, DPRIbd, new View.OnClickListener() { public void onClick(View v) {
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
        // Both start hidden; the focus listener shows them while the field has focus or holds
        // text.
        qScroll.setVisibility(View.GONE); qgap.setVisibility(View.GONE); // hidden until the field is focused
        msg.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean has) {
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
        // Removing clears only pickedBytes; sendReply then sends text alone, since it reads the
        // bytes and not the name or type.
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
                // A null result means the image could not be read; the previous attachment stays
                // as it was.
                if (b == null) { toast("تعذر قراءة الصورة"); return; }
                pickedBytes = b; pickedName = name; pickedMime = mime;
                Bitmap bm = decode(b, 200);       // downsample, not OOM
                composerPrev.setImageBitmap(bm);
                // The size shown is the byte count divided by 1024 and rounded down, e.g. 153,600
                // bytes shows 150.
                composerPrevName.setText("صورة مرفقة · " + (b.length / 1024) + " ك.ب"); composerPrevBox.setVisibility(View.VISIBLE);
            }});
        }});
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(T.dp(act, 42), T.dp(act, 42));
        ap.setMarginStart(T.dp(act, 8)); actRow.addView(attach, ap);
        Ui.fullWidth(actRow, box);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String n = msg.getText().toString().trim();
            // A reply needs text or an image; with neither the send is refused before any work
            // starts.
            if (n.isEmpty() && pickedBytes == null) { toast("اكتب رسالة أو أرفق صورة"); return; }
            sendReply(send, f, n);
        }});
        return box;
    }

    /** Sample-size a decode to roughly {@code maxPx} wide so a huge photo can't OOM the preview. */
    static Bitmap decode(byte[] b, int maxPx) {
        // The first pass reads only the bounds. The sample size doubles while half the width still
        // reaches maxPx, so 4000 px wide with maxPx 200 steps 2, 4, 8, 16 and stops at 16,
        // decoding about 250 px wide. If the bounds cannot be read outWidth stays -1 and the loop
        // leaves s at 1.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(b, 0, b.length, o);
        int s = 1; while (o.outWidth / (s * 2) >= maxPx) s *= 2;
        o.inJustDecodeBounds = false; o.inSampleSize = s;
        return BitmapFactory.decodeByteArray(b, 0, b.length, o);
    }

    /**
     * Yes/cancel dialog; go runs only on the positive button.
     */
    final void confirm(String msg, String ok, final Runnable go) {
        new AlertDialog.Builder(act).setMessage(msg).setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { go.run(); }
        }).setNegativeButton("إلغاء", null).show();
    }

    // ── Deadline pill ───────────────────────────────────────────────────────

    private String[] deadlineChip(Qs.Detail d) {
        // Returns [text, colour key] for the reply-deadline badge, or null for no badge: when the
        // mode is "off", when the ticket is closed, or when a time cannot be parsed.
        if ("off".equals(d.dlMode)) return null;
        boolean isClosed = d.status.equals("closed") || d.dlClosed == 1;
        if (isClosed) return null;
        long now = System.currentTimeMillis();
        // In custom mode the due time comes from the ISO field; a late flag or a passed due time
        // gives the overdue text in "rose", otherwise Sla.leftText builds the remaining text in
        // "amber", and an empty text means no badge.
        if ("custom".equals(d.dlMode)) {
            long due = Sla.parseIso(d.dlDue);
            if (due <= 0) return null;
            if (d.dlLate == 1 || now >= due) return new String[]{"متأخر عن موعد الرد", "rose"};
            String left = Sla.leftText(d.dlUnit, due, now);
            return left.isEmpty() ? null : new String[]{left, "amber"};
        }
        // Otherwise the deadline is derived from the ticket's Cairo creation time through Sla.due,
        // and the badge shows Sla.daysLeft with a singular or plural working-day label.
        long created = Sla.parseCairo(d.timeAbs);
        if (created <= 0) return null;
        long dueDate = Sla.due(act, created);
        if (now >= dueDate) return new String[]{"متأخر عن موعد الرد", "rose"};
        int left = Sla.daysLeft(act, created, now);
        return new String[]{"باقي " + left + (left == 1 ? " يوم عمل" : " أيام عمل"), "amber"};
    }

    /** Hide the reply card at once, post the form's delete action, then reload the ticket page
     * before showing it; on failure the card comes back. */
    private void deleteReplyNow(final Qs.Form f, final View card) {
        // The card is hidden before any request so the delete feels instant; both failure paths
        // show it again.
        card.setVisibility(View.GONE);
        final String page = detailUrl;
        // The scroll offset is taken now because showDetail builds a new ScrollView; it is
        // restored after the redraw.
        final ScrollView sv0 = findScroll(root);
        final int sy = sv0 == null ? 0 : sv0.getScrollY();
        async3(new Job() { public Object run() throws Exception {
            LinkedHashMap<String,String> fields = new LinkedHashMap<String,String>(f.hidden);
            // The first button's name and value are added as a browser would when that button is
            // pressed.
            if (!f.buttons.isEmpty() && !f.buttons.get(0).name.isEmpty()) {
                fields.put(f.buttons.get(0).name, f.buttons.get(0).value);
            }
            Qs.Resp updated = Qs.postForm(f.action.isEmpty() ? page :
                    new URL(new URL(page), f.action).toString(), fields);
            if (updated.code != 403 && updated.code < 400) updated = Qs.get(page); // read before confirming success
            return updated;
        }}, new Done() { public void ok(Object result) {
            Qs.Resp updated = (Qs.Resp) result;
            // Any code of 400 or more counts as failure, from the post or from the reload, and the
            // card comes back.
            if (updated.code >= 400) { card.setVisibility(View.VISIBLE); toast("تعذر حذف الرد، حاول مرة أخرى"); return; }
            // The result is drawn only if the same ticket is still open, so a late answer does not
            // pull the user back from another page.
            if ("detail".equals(mode) && page.equals(detailUrl)) {
                showDetail(updated);
                ScrollView latest = findScroll(root);
                // scrollTo is posted so it runs after the new page is laid out and has its full
                // height.
                if (latest != null) latest.post(new Runnable() { public void run() { latest.scrollTo(0, sy); } });
            }
        }}, new Fail() { public void fail(Exception e) {
            card.setVisibility(View.VISIBLE); toast("تعذر حذف الرد. تحقق من الإنترنت وحاول مرة أخرى.");
        }});
    }

    /**
     * Sends a new ticket. Validation and the offline check return early with the text left in the
     * fields and the saved draft. The job returns either an Object[] whose first element is an
     * error text or an upload flag, or a Qs.Resp for the list page; the button is reset and the
     * upload rows removed on both paths.
     */
    private void doCreate(final TextView sendBtn, final String title, final String desc) {
        if (title.isEmpty() || desc.isEmpty()) { toast("اكتب العنوان والتفاصيل"); return; }
        if (!Online.up()) { toast("مفيش نت · العنوان والتفاصيل محفوظين في المسودة، ابعته لما النت يرجع");
            return; }
        sendBtn.setEnabled(false); sendBtn.setText("جارٍ الإرسال…");
        // The image lists are copied so removing a thumbnail during the upload does not change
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
            // The csrf_token comes from the create page fetched just before, so every send uses
            // the token of a fresh page.
            f.put("title", title); f.put("description", desc); f.put("csrf_token", Qs.csrf(page.html));
            // Resolve the submit action from the page's own file form, falling back to the known endpoint.
            String submitUrl = Qs.site() + "qs/ticket_create.php";
            Qs.Form pageForm = null;
            // The first form with a file input decides whether images can be sent and where the
            // form posts.
            for (Qs.Form p : Qs.forms(page.html)) { if (p.hasFile) { pageForm = p; break; } }
            // Images with no file form cannot be sent, so the job stops with a message instead of
            // dropping them.
            if (!upImgs.isEmpty() && pageForm == null) return new Object[]{"الموقع لا يقبل صورًا في الاستفسار الجديد بعد"};
            Qs.Resp rr;
            if (pageForm != null) {
                f.putAll(pageForm.hidden);
                // A relative action is resolved against the create page's own url.
                String action = pageForm.action.isEmpty() ? submitUrl : new URL(new URL(page.url), pageForm.action).toString();
                // Without images the form goes through postMultipartMulti with the empty lists;
                // with images the body is built once with byte spans per image and sent through
                // postWithRetry, which drives the progress rows and the retries.
                if (upImgs.isEmpty()) {
                    rr = Qs.postMultipartMulti(action, f, pageForm.fileField.isEmpty() ? "images[]" : pageForm.fileField, upImgs, names, mimes);
                } else {
                    Qs.UpBody up = Qs.multipartBodySpanned(f, pageForm.fileField.isEmpty() ? "images[]" : pageForm.fileField, upImgs, names, mimes);
                    rr = postWithRetry(action, up);
                }
            } else {
                // No file form on the page: plain form post of the text.
                rr = Qs.postForm(Qs.site() + "qs/ticket_create.php", f);
            }
            // A validation error comes back as an alert block in the returned page.
            String err = Qs.text(Qs.first(rr.html, "(?is)<div[^>]*class=\"[^\"]*alert[^\"]*(?:danger|error)[^\"]*\"[^>]*>(.*?)</div>"));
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
            // signed-out page goes to login with the drafts kept; any other Qs.Resp means success.
            if (result instanceof Object[]) {
                String flag = (String) ((Object[]) result)[0];
                if ("MAYBE_DELIVERED".equals(flag)) toast("الاتصال اتقطع بعد الرفع · ممكن الاستفسار يكون وصل، راجع قائمة الاستفسارات قبل ما تعيد الإرسال");
                else if ("UPLOAD_FAILED".equals(flag)) toast("فشل الرفع بعد ٥ محاولات · الاستفسار محفوظ في المسودة");
                else toast(flag);
                endUploadUi();
                return;
            }
            endUploadUi();
            // showList handles the signed-out response by clearing the session and showing login,
            // and the draft stays saved because the clearing step below is skipped.
            if (((Qs.Resp) result).signedOut()) { showList((Qs.Resp) result); return; }
            act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit().remove("draft_title").remove("draft_desc").apply(); // sent, so the saved draft is cleared
            toast("تم إرسال الاستفسار"); showList((Qs.Resp) result);
        }});
    }
    private TextView upNote;           // ملاحظة حالة الصورة داخل كارت الإنشاء
    private LinearLayout createUpBox;  // كارت "إرفاق صورة"
    private HorizontalScrollView createImgScroll; // الصف الأفقي للصور المختارة
    private List<Qs.Ticket> listAll; // آخر قائمة تذاكر (للبحث المحلي)
    private String statusChip = "";           // فلتر الشارة الملوّنة ("" = الكل)
    private LinearLayout listBox; // الحاوية الداخلية للقائمة (لإعادة البناء عند البحث)
    private boolean groupOn = false;   // وضع "المجموعات": تجميع القائمة حسب الحالة

    // ===== Busy =====
    // أزل مؤشر التحميل الفوقي.
    private void hideBusy() {
        if (busy != null) { root.removeView(busy); busy = null; }
    }

    /**
     * Takes pullDone and clears it before running it, so the pull spinner is completed at most
     * once even when several answers arrive.
     */
    private void finishPull() {
        Runnable r = pullDone;
        pullDone = null;
        if (r != null) r.run();
    }

    // ===== Login / Register / Logout =====
    private void doLogin(final TextView btn, final String email, final String pass) {
        // Both fields are required; otherwise only a toast is shown and no request is made.
        if (!email.isEmpty() && !pass.isEmpty()) {
            btn.setEnabled(false);
            btn.setText("\u062c\u0627\u0631\u064d \u0627\u0644\u062f\u062e\u0648\u0644\u2026");
            async(new Job() { public Object run() throws Exception {
                // The login page is fetched first. When it does not count as signed out the
                // session is still valid and that page is returned as is; otherwise email,
                // password and that page's csrf_token are posted to qs/login.php.
                Qs.Resp page = Qs.get("login.php");
                if (!page.signedOut()) return page; // الجلسة ما زالت قائمة
                Map<String, String> m = new LinkedHashMap<>();
                m.put("email", email);
                m.put("password", pass);
                m.put("csrf_token", Qs.csrf(page.html));
                return Qs.postForm(Qs.site() + "qs/login.php", m);
            }}, new Done() { public void ok(Object o) {
                Qs.Resp r = (Qs.Resp) o;
                btn.setEnabled(true);
                btn.setText("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644");
                // Success means a response that is not signed out with a code under 400. The email
                // and credentials are saved, readRole reads the role from the returned html, and
                // the ticket list loads behind a loading page.
                if (!r.signedOut() && r.code < 400) {
                    Qs.saveEmail(email);
                    Qs.saveCreds(email, pass);
                    readRole(r.html);
                    showLoading("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026");
                    openList(null);
                    return;
                }
                // The page's own message wins; without one a 403 gets its own text and any other
                // failure a generic one, and the login page is shown again with the email kept.
                String msg = Qs.message(r.html);
                String err = msg.isEmpty()
                        ? r.code == 403
                        ? "\u0627\u0644\u0637\u0644\u0628 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d\u060c \u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649"
                        : "\u062a\u0639\u0630\u0631 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644"
                        : msg;
                showLogin(err, email);
            }});
            return;
        }
        toast("\u0623\u062f\u062e\u0644 \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u062f\u062e\u0648\u0644 \u0648\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631");
    }

    /**
     * Stored credentials are cleared at once. Errors from the logout request are swallowed so the
     * callback always runs, wiping the local session and showing login; the loading page appears
     * first, since the callback cannot run before this method returns.
     */
    private void doLogout() {
        Qs.clearCreds();
        async(new Job() { public Object run() {
            try { Qs.get("logout.php"); } catch (Exception ignored) { }
            return null;
        }}, new Done() { public void ok(Object o) {
            wipe();
            showLogin("", Qs.savedEmail());
        }});
        showLoading("\u062c\u0627\u0631\u064d \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c\u2026");
    }

    private void doRegister(final TextView view, final String name, final String email, final String phoneRaw,
                            final String user, final String pass, final String conf) {
        // Checks run in order before any request: name, email and password present; a phone, if
        // given, normalises to a valid mobile number; a username, if given, is 3 to 20 letters,
        // digits, dots, underscores or hyphens; the password has at least 6 characters; and the
        // confirmation matches.
        if (!name.isEmpty() && !email.isEmpty() && !pass.isEmpty()) {
            final String phone = phoneRaw.isEmpty() ? "" : normPhone(phoneRaw);
            if (!phoneRaw.isEmpty() && phone.isEmpty()) {
                toast("\u0631\u0642\u0645 \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d (\u0645\u062b\u0627\u0644: 01012345678)");
                return;
            }
            if (!user.isEmpty() && !user.matches("[A-Za-z0-9._-]{3,20}")) {
                toast("\u0627\u0633\u0645 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645 \u0645\u0646 3 \u0625\u0644\u0649 20 \u062d\u0631\u0641: \u0623\u062d\u0631\u0641 \u0625\u0646\u062c\u0644\u064a\u0632\u064a\u0629 \u0648\u0623\u0631\u0642\u0627\u0645 \u0648 . _ - \u0641\u0642\u0637");
                return;
            }
            if (pass.length() < 6) {
                toast("\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631 \u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 6 \u0623\u062d\u0631\u0641 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644");
                return;
            }
            if (!pass.equals(conf)) {
                toast("\u0643\u0644\u0645\u062a\u0627 \u0627\u0644\u0645\u0631\u0648\u0631 \u063a\u064a\u0631 \u0645\u062a\u0637\u0627\u0628\u0642\u062a\u064a\u0646");
                return;
            }
            view.setEnabled(false);
            view.setText("\u062c\u0627\u0631\u064d \u0627\u0644\u0625\u0646\u0634\u0627\u0621\u2026");
            async(new Job() { public Object run() throws Exception {
                // Without a csrf_token on the register page the page itself is returned; it then
                // fails the success check and the form is shown again with the page's message or
                // the default error.
                Qs.Resp page = Qs.get("register.php");
                String token = Qs.csrf(page.html);
                if (token.isEmpty()) return page;
                Map<String, String> m = new LinkedHashMap<>();
                m.put("name", name);
                m.put("email", email);
                m.put("phone", phone);
                m.put("username", user);
                m.put("password", pass);
                m.put("confirm", conf);
                m.put("csrf_token", token);
                return Qs.postForm(Qs.site() + "qs/register.php", m);
            }}, new Done() { public void ok(Object o) {
                Qs.Resp r = (Qs.Resp) o;
                String msg = Qs.message(r.html);
                // Success is recognised by an "alert success" block in the returned html; the
                // email is saved and login opens with it filled in.
                if (r.html.contains("alert success")) {
                    Qs.saveEmail(email);
                    showLogin("", email);
                    toast(msg.isEmpty()
                            ? "\u062a\u0645 \u0625\u0646\u0634\u0627\u0621 \u0627\u0644\u062d\u0633\u0627\u0628\u060c \u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644"
                            : msg);
                    return;
                }
                String err = msg.isEmpty()
                        ? "\u062a\u0639\u0630\u0631 \u0625\u0646\u0634\u0627\u0621 \u0627\u0644\u062d\u0633\u0627\u0628"
                        : msg;
                // On failure the form is rebuilt with the typed name, email, phone and username;
                // both passwords start empty again.
                showRegister(err, name, email, phoneRaw, user);
            }});
            return;
        }
        toast("\u0627\u0644\u0627\u0633\u0645 \u0648\u0627\u0644\u0628\u0631\u064a\u062f \u0648\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631 \u0645\u0637\u0644\u0648\u0628\u0629");
    }

    // ===== Inputs =====
    // حقل إدخال بتنسيق الثيم؛ multiLine = متعدد الأسطر، ltr = اتجاه النص من اليسار.
    final EditText edit(String hint, int inputType, boolean multiLine, boolean ltr) {
        EditText e = new EditText(act);
        e.setHint(hint);
        e.setHintTextColor(0xFF9AA5BA);
        e.setTextColor(0xFF0F172A);
        e.setTypeface(T.font(act, 700));
        e.setTextSize(14.0f);
        e.setBackground(T.boxLine(act, 0xFFF8FAFF, 12.0f, 0xFFE3D9FF, 1.0f));
        e.setPadding(T.dp(act, 12.0f), T.dp(act, 11.0f), T.dp(act, 12.0f), T.dp(act, 11.0f));
        // The multi-line flag is added to whatever input type the caller passed.
        e.setInputType((multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0) | inputType);
        e.setTextDirection(ltr ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        e.setGravity((multiLine ? Gravity.TOP : Gravity.CENTER_VERTICAL) | Gravity.RIGHT);
        e.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Focus swaps the background for a white box with a violet border and a glow; losing focus
        // restores the resting background and drops the elevation.
        e.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.setBackground(T.boxLine(act, 0xFFFFFFFF, 12.0f, 0xFF7C3AED, 1.5f));
                T.glow(v, 4.0f);
            } else {
                v.setBackground(T.boxLine(act, 0xFFF8FAFF, 12.0f, 0xFFE3D9FF, 1.0f));
                v.setElevation(0.0f);
            }
        }});
        // Multi-line fields show 4 to 10 lines and the others a single line. The check that
        // follows masks text only when the class is TYPE_CLASS_TEXT and the variation is exactly
        // TYPE_TEXT_VARIATION_PASSWORD, so fields built with the visible-password variation, such
        // as the username and the reset code, stay readable.
        if (multiLine) { e.setMinLines(4); e.setMaxLines(10); }
        else e.setSingleLine(true);
        // نص + كلمة مرور → إخفاء الأحرف
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT && (inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
            e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        return e;
    }

    /**
     * Edits a reply in a dialog. The text starts from the form's own message value when it has
     * one, else from the reply's shown text; saving posts the form with the new message through
     * submitForm and redraws the ticket.
     */
    private void editDialog(final Qs.Form f, Qs.Reply reply) {
        final EditText e = edit("", InputType.TYPE_CLASS_TEXT, true, false);
        e.setText(f.textValue.containsKey("message") ? f.textValue.get("message") : reply.text);
        new AlertDialog.Builder(act).setTitle("\u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0631\u062f").setView(e)
                .setPositiveButton("\u062d\u0641\u0638 \u0627\u0644\u062a\u0639\u062f\u064a\u0644", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        Map<String, String> extra = new LinkedHashMap<>();
                        extra.put("message", e.getText().toString());
                        submitForm(f, extra, false);
                    }
                }).setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null).show();
    }

    /**
     * Hides the progress rows and note, shows the thumbnail row again and clears uploading so late
     * progress callbacks are ignored.
     */
    private void endUploadUi() {
        uploading = false;
        if (createUpBox != null) createUpBox.setVisibility(View.GONE);
        if (upNote != null) upNote.setVisibility(View.GONE);
        if (createImgScroll != null) createImgScroll.setVisibility(View.VISIBLE);
    }

    // ===== Admin =====
    // ينسخ قائمة المستخدمين (CSV) إلى الحافظة.
    final void exportUsers() {
        toast("\u062c\u0627\u0631\u064d \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0642\u0627\u0626\u0645\u0629\u2026");
        async(new Job() { public Object run() throws Exception {
            // The export page is requested by full URL under the site's admin folder; its body is
            // expected to be CSV text.
            return Qs.get(Qs.site() + "admin/export_users.php");
        }}, new Done() { public void ok(Object o) {
            String html = ((Qs.Resp) o).html;
            String csv = html == null ? "" : html.trim();
            // صفحة HTML بدل CSV تعني فشل التصدير
            if (!csv.isEmpty() && !csv.toLowerCase().startsWith("<!doctype") && !csv.toLowerCase().startsWith("<html")) {
                ((ClipboardManager) act.getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("users.csv", csv));
                // Example: a header line plus three user lines gives 3; a single line gives 0.
                int count = Math.max(0, csv.split("\n").length - 1); // بدون سطر العناوين
                toast("\u062a\u0645 \u0646\u0633\u062e " + count
                        + " \u0645\u0633\u062a\u062e\u062f\u0645 \u0625\u0644\u0649 \u0627\u0644\u062d\u0627\u0641\u0638\u0629");
                return;
            }
            toast("\u062a\u0639\u0630\u0631 \u062a\u0635\u062f\u064a\u0631 \u0627\u0644\u0642\u0627\u0626\u0645\u0629");
        }});
    }

    // ===== List =====
    // إعادة بناء القائمة حسب البحث والشارة، مع تجميع حسب الحالة لو مفعّل.
    private void fillList() {
        // Nothing happens before showList has created listBox.
        if (listBox == null) return;
        listBox.removeAllViews();
        List<Qs.Ticket> all = listAll;
        if (all == null) all = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase();
        String[] keys = {"new", "working", "closed"};
        String[] heads = {"\u062c\u062f\u064a\u062f", "\u062c\u0627\u0631\u064a \u0627\u0644\u0639\u0645\u0644",
                "\u062a\u0645 \u0627\u0644\u062d\u0644"};
        // Grouping applies only when no status chip is chosen; it then makes three passes in new,
        // working, closed order and adds each heading once, before its first match. In grouped
        // mode a ticket whose status is none of the three keys is not shown.
        boolean grouped = groupOn && statusChip.isEmpty();
        int shown = 0;
        for (int g = 0; g < (grouped ? 3 : 1); g++) {
            boolean headAdded = false;
            for (int k = 0; k < all.size(); k++) {
                Qs.Ticket t = all.get(k);
                // A ticket is shown when it matches the chip or no chip is set, matches the
                // current group in grouped mode, and matches the search text through matches().
                if ((statusChip.isEmpty() || t.status.equals(statusChip))
                        && (!grouped || t.status.equals(keys[g])) && (q.isEmpty() || matches(t, q))) {
                    if (grouped && !headAdded) {
                        listBox.addView(groupHead(heads[g]));
                        headAdded = true;
                    }
                    shown++;
                    listBox.addView(cardFor(t));
                    Ui.gap(act, listBox, 9.0f);
                }
            }
        }
        // With nothing shown, the panel says either that there are no tickets at all or that none
        // match, depending on whether the loaded list is empty.
        if (shown == 0) {
            ViewGroup card = Ui.panel(act);
            TextView t = T.tv(act,
                    all.isEmpty()
                    ? "\u0644\u0627 \u062a\u0648\u062c\u062f \u0627\u0633\u062a\u0641\u0633\u0627\u0631\u0627\u062a"
                    : "\u0644\u0627 \u062a\u0648\u062c\u062f \u0627\u0633\u062a\u0641\u0633\u0627\u0631\u0627\u062a \u0645\u0637\u0627\u0628\u0642\u0629",
                    11.0f, 0xFF64748B, 700);
            t.setGravity(Gravity.CENTER);
            card.addView(t);
            Ui.fullWidth(card, listBox);
        }
    }

    private View groupHead(String title) {
        TextView t = T.tv(act, title, 10.0f, 0xFF5B21B6, 900);
        t.setPadding(0, T.dp(act, 6.0f), 0, T.dp(act, 4.0f));
        return t;
    }

    /**
     * Legend item for the dashboard chart: a coloured dot followed by " label count".
     */
    private LinearLayout legend(String label, int color, int count) {
        LinearLayout l = Ui.row(act);
        l.setPadding(T.dp(act, 7.0f), T.dp(act, 10.0f), T.dp(act, 7.0f), 0);
        View dot = new View(act);
        dot.setBackground(T.box(act, color, 99.0f));
        l.addView(dot, new LinearLayout.LayoutParams(T.dp(act, 7.0f), T.dp(act, 7.0f)));
        TextView t = T.tv(act, " " + label + " " + count, 8.5f, 0xFF64748B, 800);
        t.setPadding(0, 0, T.dp(act, 8.0f), 0);
        l.addView(t);
        return l;
    }

    /**
     * Wrap-content params with a 9dp start margin, used to space a chip after the one before it.
     */
    final LinearLayout.LayoutParams gapLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(T.dp(act, 9.0f));
        return lp;
    }

    private static String listKey(String s) {
        // Cache key from the hex hashCode of the absolute list URL; openList writes under it and
        // openListFast reads it, so both must pass the same href through abs().
        return "lst_" + Integer.toHexString(s.hashCode());
    }

    // ===== Images & zoom =====
    private View imgCell(String url, final String full) {
        // Image tile: a placeholder note sits over the ImageView until loadImage succeeds, turns
        // into red error text on failure, and a tap opens the full-size URL in fullImage.
        FrameLayout cell = new FrameLayout(act);
        cell.setBackground(T.box(act, 0x0D0F172A, 12.0f));
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setClipToOutline(true);
        cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        final TextView note = T.tv(act,
                "\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0648\u0631\u0629\u2026",
                8.5f, 0xFF94A3B8, 700);
        note.setGravity(Gravity.CENTER);
        note.setTextDirection(View.TEXT_DIRECTION_RTL);
        cell.addView(note, new FrameLayout.LayoutParams(-1, -1));
        loadImage(url, 720, iv, new Runnable() { public void run() {
            note.setVisibility(View.GONE);
        }}, new Runnable() { public void run() {
            note.setText("\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0648\u0631\u0629");
            note.setTextColor(0xFFB91C1C);
        }});
        cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fullImage(full); } });
        return cell;
    }

    // عرض الصورة بالشاشة الكاملة، ولمسة عليها تغلقها
    private void fullImage(String url) {
        final Dialog dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackgroundColor(0xff000000);
        iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); } });
        dlg.setContentView(iv);
        dlg.show();
        // The full image is decoded with a 1600 width cap; with no callbacks a failure leaves the
        // black dialog empty, and a tap closes it either way.
        loadImage(url, 1600, iv, null);
    }

    /**
     * Depth-first search for the first ScrollView under v, checking v itself first; null when
     * there is none.
     */
    private ScrollView findScroll(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ScrollView s = findScroll(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    // تصغير الخط حتى 70% ليتسع النص في عرضه.
    private static void fit(final TextView t) {
        // The size before the first layout is kept as the upper bound, so text that later gets
        // more room grows back toward it.
        final float px = t.getTextSize();
        t.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int avail = (right - left) - t.getPaddingLeft() - t.getPaddingRight();
                if (avail <= 0) return;
                CharSequence s = t.getText();
                TextPaint p = new TextPaint(t.getPaint());
                float sz = px;
                // Shrinks in 0.5 px steps while the text is wider than the room, stopping once it
                // fits or the size is no longer above 70% of the start. Example: 30 px text can go
                // down to 21 px.
                while (sz > px * 0.7f) {
                    p.setTextSize(sz);
                    if (p.measureText(s, 0, s.length()) > avail) sz -= 0.5f; else break;
                }
                // Changes under 0.4 px are skipped, so the layout pass set off by setTextSize does
                // not keep resizing the view.
                if (Math.abs(t.getTextSize() - sz) > 0.4f) t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
            }
        });
    }

    /** يجد النموذج الذي يحوي حقلًا مخفيًا معينًا ضمن صفحة. */
    static Qs.Form formWith(String html, String hiddenName) {
        // The first form in document order that has the hidden field wins; null when none has it,
        // and every caller checks for that.
        for (Qs.Form f : Qs.forms(html))
            if (f.hidden.containsKey(hiddenName)) return f;
        return null;
    }

    // ===== Names & roles =====
    // الحرف الأول من أول كلمتين بالاسم.
    static String initials(String name) {
        String second = "";
        String s = name == null ? "" : name.trim();
        // An empty or null name gives a single placeholder character.
        if (s.isEmpty()) return "\u061f";
        String[] parts = s.split("\\s+");
        String a = parts[0];
        // The first code point of each of the first two words, so an emoji or other surrogate pair
        // is not split; "ab cd ef" gives "AC".
        String first = a.substring(0, a.offsetByCodePoints(0, 1));
        if (parts.length > 1) {
            String b = parts[1];
            second = b.substring(0, b.offsetByCodePoints(0, 1));
        }
        return (first + second).toUpperCase();
    }

    // مفتاح الدور من نصه المعروض بالصفحة.
    private String keyFromLabel(String label) {
        // The pair of strings tested first gives "admin", the next string "leader", and the pair
        // after that "assistant"; any other label gives "staff" when staff is set and "agent"
        // otherwise.
        if (!label.contains("\u0623\u062f\u0645\u0646") && !label.contains("\u0627\u062f\u0645\u0646")) {
            if (label.contains("\u0644\u064a\u062f\u0631")) return "leader";
            if (!label.contains("\u0623\u0633\u064a\u0633\u062a") && !label.contains("\u0627\u0633\u064a\u0633\u062a"))
                return staff ? "staff" : "agent";
            return "assistant";
        }
        return "admin";
    }
    /**
     * Bitmap cache shared by all instances. With the default sizeOf each entry counts as one, so
     * it keeps at most 24 bitmaps. Circular avatars are keyed with a "#c" suffix so they never
     * clash with a plain image of the same URL; a photo change or removal and wipe clear it.
     */
    static final LruCache<String, Bitmap> IMGS = new LruCache<>(24);
    private String userName = "";       // يُحمَّل متأخرًا
    private String query = "";          // بحث في نصوص التذاكر
    String userQuery = "";              // بحث اليوزرز (إدارة)
    String logType = "";                // فلتر أنواع اللوج ("" = الكل)

    // الحساب
    private Qs.Form removeForm = null;

    /** يُكمِّل السحب للتحديث عند وصول الصفحة الجديدة. */
    private Runnable pullDone;
    private String lastShownMode; // لتحريك ظهور الصفحة عند تغيّر الوضع فقط

    /** فتح صفحة الحساب (مشترك بين «فُتحت قبل وجود الواجهة» و«الشاشة مفتوحة فعلًا»). */
    private void openAccountNow() {
        // Only for a signed-in screen; the profile is fetched the first time and drawn from memory
        // after that.
        if (signedIn()) { if (profileLoaded) showAccount(); else loadProfile(); }
    }

    /** فتح تذكرة فورًا: إن كانت في الكاش تُعرض بلا انتظار (مع تحديث صامت)، وإلّا
     *  شريط تحميل ثم الاستفسار. */
    private void openDetailFast(final String href) {
        String abs = abs(href);
        // The key is "tk_" plus the ticket id, the same key openDetail writes, so a ticket opened
        // once before shows at once.
        String cached = Cache.get(act, "tk_" + ticketKey(abs));
        if (cached == null) showLoading("جارٍ التحميل…");
        else { // عرض قديم + تحديث صامت خلف الكواليس
            Qs.Resp r = new Qs.Resp(); r.html = cached; r.code = 200; r.url = abs;
            // softDetail gets the cached html so the refresh started below can skip redrawing when
            // nothing changed.
            fromCache = false; softDetail = cached; showDetail(r);
        }
        openDetail(href);
    }

    private void openDetail(final String href) {
        final String url = abs(href);
        fromCache = false;
        final String key = "tk_" + ticketKey(url);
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
                    // Both URLs are compared with the "i=1" parameter stripped, the same way
                    // showDetail sets detailUrl.
                    if (!r.url.replaceAll("[?&]i=1","").equals(detailUrl)) return;
                }
                showDetail(r);
            }},
            new Fail() { public void fail(Exception e) {
                finishPull();
                if (was != null) return; // كان المعروض الأصل من الكاش: يبقى كما هو
                // With no copy shown yet, a saved copy under the same key is drawn marked as
                // cached, with its age for the note; without one only a toast appears.
                String html = Cache.get(act, key);
                if (html != null) { Qs.Resp r = new Qs.Resp(); r.html = html; r.code = 200; r.url = url;
                    fromCache = true; cacheAgo = Cache.age(act, key);
                    toast("تعذر الاتصال. بتشوف آخر نسخة محفوظة.");
                    showDetail(r);
                } else toast("تعذر تحميل الاستفسار. تحقق من الإنترنت.");
            }});
    }

    private void openList(String href) { softHtml = null; openList(href, false); } // يُلغي أي تحديث صامت

    /**
     * soft true means a background refresh of a list already drawn from cache: its result replaces
     * the page only when the list is still shown and the html changed, and its failures are
     * silent.
     */
    private void openList(final String href, final boolean soft) {
        fromCache = false;
        async3(new Job() { public Object run() throws Exception {
            // With no href the index page decides the list: a link to tickets_all.php on it means
            // the account may see all tickets.
            if (href != null) return Qs.get(href);
            Qs.Resp first = Qs.get("index.php");
            if (first.signedOut()) return first;
            // تذاكر الكل لمن يستطيع رؤيتها، وإلّا تذاكر المستخدم العادي
            return Qs.get(first.html.contains("tickets_all.php") ? "tickets_all.php" : "tickets.php");
        }}, new Done() { public void ok(Object res) {
            Qs.Resp r = (Qs.Resp) res; finishPull();
            // نخزّن أول صفحة فقط (بلا page=)
            if (!r.signedOut() && !r.url.contains("page=")) Cache.put(act, r.url.contains("tickets_all.php") ? "list_staff" : "list_user", r.html);
            // A list opened by href is also saved under listKey so openListFast can show it
            // instantly next time.
            if (!r.signedOut() && href != null) Cache.put(act, listKey(abs(href)), r.html);
            if (soft) { // تحديث صامت: يبدّل المعروض فقط إن اختلف وما زالت القائمة معروضة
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
                // The made-up URL keeps tickets_all.php or tickets.php, so showList picks the view
                // from it as it would for a live page.
                r.url = "list_staff".equals(src) ? Qs.site() + "qs//tickets_all.php" : Qs.site() + "qs//tickets.php";
                fromCache = true; cacheAgo = Cache.age(act, src);
                toast("تعذر الاتصال. بتشوف آخر نسخة محفوظة.");
                showList(r);
            } else {
                // لا تبقِ الواجهة معلّقة في حالة تحميل دائم.
                toast("تعذر الاتصال بالموقع. تحقق من الإنترنت وحاول مرة أخرى.");
                // With no copy at all the loading page is replaced by retry or login.
                if ("loading".equals(mode)) showLoginOrRetry();
            }
        }});
    }

    /** فتح قائمة فورًا من الكاش وجلب الحديث صامتًا خلف الكواليس. */
    private void openListFast(String href) {
        // The key matches what openList saves: the role's first-page key when there is no href,
        // listKey of the absolute URL otherwise.
        String key = href == null ? (staff ? "list_staff" : "list_user") : listKey(abs(href));
        // The cache is read only while signedIn() holds, so a signed-out screen never draws a
        // saved list; it shows the loading page and fetches instead.
        String cached = signedIn() ? Cache.get(act, key) : null;
        if (cached == null) { showLoading("جارٍ التحميل…"); openList(href); return; }
        Qs.Resp r = new Qs.Resp(); r.html = cached; r.code = 200;
        r.url = href != null ? abs(href) : (staff ? Qs.site() + "qs//tickets_all.php" : Qs.site() + "qs//tickets.php");
        // softHtml is set to the cached html so the silent refresh can tell whether anything
        // changed.
        fromCache = false; softHtml = cached; showList(r);
        openList(href, true);
    }

    /**
     * Starts a new page and returns its column. It refreshes the bell count, builds a scroller
     * with a header, wraps it for pull-to-refresh, replaces everything in root with it, fades it
     * in only when mode differs from the last page's, and redraws the header and tabs. Most
     * callers set mode first so the fade and tab highlight see the new page.
     */
    final LinearLayout newPage(String title, String subtitle, Ui.OnBack onBack, final Runnable onRefresh) {
        // عدّاد جرس الإشعارات + فتح صفحة الإشعارات
        Ui.bellCount = Notif.unread(act);
        // The bell handler is set once and shared; it opens notifications on this instance.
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
                // The refresh callback is stored in pullDone and completed by finishPull when the
                // reload answers; pages with no refresh action complete it at once.
                if (onRefresh != null) { pullDone = done; onRefresh.run(); }
                else done.run();
            }
        });

        // Clearing root also removes the previous page's composer bar and busy overlay.
        root.removeAllViews();
        root.addView(pr, new FrameLayout.LayoutParams(-1, -1));
        // ظهور تدريجي عند تغيّر الوضع فقط، لا عند إعادة رسم نفس الوضع.
        if (mode != null && !mode.equals(lastShownMode)) {
            pr.setAlpha(0f); pr.animate().alpha(1f).setDuration(140).start();
        }
        lastShownMode = mode;
        refreshChrome();
        return col;
    }

    /** ينظّف رقم الجوال: يحوّل الأرقام العربية/الفارسية لإنجليزية، يزيل المسافات
     *  والأقواس والشرطات و+، ويضمن صيغة 01xxxxxxxxx. */
    static String normPhone(String raw) {
        // Arabic-Indic and Persian digits become ASCII and every other character is dropped. A
        // "0020" prefix, or a 12-digit number starting "20", turns into a leading 0, so the code's
        // own sample 01012345678 written as +20 1012345678 comes back as 01012345678. The result
        // must be 11 digits starting 010, 011, 012 or 015, else "" is returned.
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
        // The circular avatar is cached under the high-resolution URL plus "#c", so every view of
        // the same avatar shares one entry.
        final String hi = Qs.hiAvatar(abs(url));
        final String key = hi + "#c";
        Bitmap cached = IMGS.get(key);
        if (cached != null) { iv.setImageBitmap(cached); return; }
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            try {
                // النسخة عالية الدقة أولًا، ثم الرابط الأصلي
                Qs.Resp r = Qs.request(hi, null, null);
                // The original URL is tried only when the high-resolution one gives no 200 answer
                // with bytes.
                if (r.code != 200 || r.bytes == null) r = Qs.request(abs(url), null, null);
                if (r.code == 200 && r.bytes != null) {
                    // Decoding at twice the view size keeps the circle sharp; any failure leaves
                    // bmp null, the view keeps its initials and nothing is cached.
                    bmp = circle(decode(r.bytes, px * 2));
                }
            } catch (Exception ignored) {}
            final Bitmap res = bmp;
            act.runOnUiThread(new Runnable() { public void run() {
                if (res != null) { IMGS.put(key, res); iv.setImageBitmap(res); }
            }});
        }}).start();
    }

    /**
     * Overload with no failure callback.
     */
    private void loadImage(String url, final int dp, final ImageView iv, final Runnable after) {
        loadImage(url, dp, iv, after, null);
    }

    private void loadImage(String url, final int dp, final ImageView iv, final Runnable after, final Runnable fail) {
        final String u = abs(url);
        // Plain images are cached by absolute URL; a hit is drawn at once and after runs right
        // away.
        Bitmap cached = IMGS.get(u);
        if (cached != null) { iv.setImageBitmap(cached); if (after != null) after.run(); return; }
        final int px = dp;
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            try {
                Qs.Resp r = Qs.request(u, null, null);
                if (r.code == 200 && r.bytes != null) {
                    bmp = decode(r.bytes, px);
                }
            } catch (Exception ignored) {}
            final Bitmap res = bmp;
            act.runOnUiThread(new Runnable() { public void run() {
                // A null bitmap means a non-200 answer, no bytes or an exception; only then does
                // fail run.
                if (res != null) { IMGS.put(u, res); iv.setImageBitmap(res); if (after != null) after.run(); }
                else if (fail != null) fail.run();
            }});
        }}).start();
    }

    // ===== الحساب =====
    private void loadProfile() {
        // Loads profile.php, picks out the avatar and the photo forms, then draws the account
        // page.
        async(new Job() { public Object run() throws Exception { return Qs.get(Qs.site() + "qs/profile.php"); } },
            new Done() { public void ok(Object res) {
                // Set before the sign-out check; a signed-out page then wipes it with the session,
                // so the next account fetches its own profile.
                profileLoaded = true;
                Qs.Resp r = (Qs.Resp) res;
                if (r.signedOut()) { wipe(); showLogin("انتهت الجلسة، سجّل الدخول من جديد", Qs.savedEmail()); return; }
                String av = Qs.avatar(r.html); if (!av.isEmpty()) myAvatar = av;
                saveAvatar();
                removeForm = null; profileForm = null;
                // A multipart form with a file input becomes profileForm; any other form whose
                // hidden action contains "remove" becomes removeForm. Both are cleared first, so a
                // page without them hides the matching buttons.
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
            // The create page is tried before the index; a signed-out page ends the search with
            // "".
            String[] urls = {"ticket_create.php", "index.php"};
            for (String u : urls) {
                Qs.Resp r = Qs.get(u);
                if (r.signedOut()) return "";
                String n = nameFrom(r.html);
                if (!n.isEmpty()) return n;
            }
            return "";
        }}, new Done() { public void ok(Object res) {
            String n = (String) res;
            // An empty name leaves userName and the header as they are.
            if (!n.isEmpty()) { userName = n; refreshChrome(); }
        }});
    }

    /** رابط صفحة اللوج مع البحث والفلتر الحاليين. */
    final String logUrl() {
        // Builds "logs.php" with q and type only when set, e.g. query "abc" with type "x" gives
        // "logs.php?q=abc&type=x", and neither gives "logs.php". The query is URL-encoded; the
        // type is appended as stored.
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
     * q arrives already lowercased from fillList. The id check is a substring test on its digits,
     * so "12" also matches id 312.
     */
    private static boolean matches(Qs.Ticket t, String q) {
        return (t.title != null && t.title.toLowerCase().contains(q))
                || (t.sub != null && t.sub.toLowerCase().contains(q))
                || String.valueOf(t.id).contains(q);
    }

    // ===== تحليل HTML =====

    private static boolean looksLikeRole(String s) {
        // True when s holds one of the Arabic role words or one of four emoji written as surrogate
        // pairs; nameFrom uses it to skip a role badge standing in the user-name span.
        return s.contains("إيجنت") || s.contains("ايجنت") || s.contains("أدمن") || s.contains("ادمن")
            || s.contains("ليدر") || s.contains("أسيست") || s.contains("اسيست")
            || s.contains("\ud83d\udee0") || s.contains("\ud83d\udee1") || s.contains("\ud83d\udc51") || s.contains("\ud83e\udd1d");
    }

    /** يستخرج اسم صاحب الحساب من صفحة فيها الشريط الجانبي.
     *  1) سمة {@code data-name="…"} على وسم span فيه class يحتوي user-name.
     *  2) نص داخل نفس الوسم إن لم يكن اسم دور.
     *  يُرجع "" لو لم يجد. */
    private static String nameFrom(String html) {
        // Two passes over the same html: first any user-name span with a non-empty data-name
        // attribute, then the first span text that is non-empty and not a role word.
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
            if (looksLikeRole(n)) continue; // ليست اسم مستخدم («إيجنت» / «أدمن»)
            return n;
        }
        return "";
    }

    /**
     * Digits of the first element of row i, so "1,234" gives 1234. A missing row, no digits or a
     * number too large for an int gives 0.
     */
    private static int num(List<String[]> cards, int i) {
        if (cards == null || cards.size() <= i) return 0;
        String n = cards.get(i)[0].replaceAll("[^0-9]", "");
        try { return n.isEmpty() ? 0 : Integer.parseInt(n); } catch (Exception e) { return 0; }
    }

    // ===== أدوات واجهة مشتركة =====

    private TextView offlineNote() {
        // Banner shown on a ticket page while offline.
        TextView n = T.tv(act, "مفيش نت · ردودك محفوظة وهتتبعت لوحدها", 10, 0xFF9A5B00, 800);
        n.setBackground(T.boxLine(act, 0xFFFDF3E3, 10, 0xFFF6E2BD, 1));
        n.setPadding(T.dp(act,10), T.dp(act,8), T.dp(act,10), T.dp(act,8));
        n.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = T.dp(act, 10); n.setLayoutParams(lp);
        return n;
    }

    /**
     * Label of the option whose value equals val, or val itself when no option matches.
     */
    private static String optLabel(Qs.Field f, String val) {
        for (String[] o : f.options) if (o[0].equals(val)) return o[1];
        return val;
    }

    /**
     * Opens the account page right away when this screen is current under screen id 5; otherwise
     * the request waits in OPEN_ACCOUNT and go(5, false) switches, so onShow can act on it.
     */
    static void openAccountFrom(MainActivity act) {
        if (CURRENT != null && act.currentScreenId() == 5) CURRENT.openAccountNow();
        else { OPEN_ACCOUNT = true; act.go(5, false); }
    }

    /**
     * Same pattern for notifications, using OPEN_NOTIF.
     */
    static void openNotificationsFrom(MainActivity act) {
        if (CURRENT != null && act.currentScreenId() == 5) CURRENT.showNotifications();
        else { OPEN_NOTIF = true; act.go(5, false); }
    }

    /**
     * Same pattern for a ticket, holding the href in OPEN_HREF until onShow runs.
     */
    static void openTicketFrom(MainActivity act, String href) {
        if (CURRENT != null && act.currentScreenId() == 5) CURRENT.openDetail(href);
        else { OPEN_HREF = href; act.go(5, false); }
    }

    private void openTool(String href, String label) {
        // Routes a dashboard tile. Ticket tiles open the all-tickets list with chip and search
        // reset, users and logs tiles open their own pages with filters reset, an empty href shows
        // a toast, and anything else opens as an admin page titled with the tile label.
        href = href == null ? "" : href.trim();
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

  /**
   * Resolves a pager link. A link that is only a query replaces the base's query, e.g. base
   * "…/tickets_all.php?page=1" with "?page=2" gives "…/tickets_all.php?page=2"; other links are
   * resolved with java.net.URI, and ref comes back unchanged if that fails.
   */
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
  /**
   * Holds the role badge in the header; refreshChrome empties and refills it.
   */
  private LinearLayout hdBadgeBox;

  private View pendingCard(final PendingReply.Item it) {
    // A reply still waiting to be sent, drawn like a reply card in the user's own role colours;
    // "staff" uses leader colours and an empty role agent colours, the same mapping refreshChrome
    // uses for the header badge.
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
    // The avatar gets an empty URL, so only the initials of the shown name are drawn.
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
    if (!it.imgPath.isEmpty()) {
      // The stored image is read back and decoded at most 400 px wide; if it cannot be read the
      // card shows text only.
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
    TextView cancel = chip("إلغاء", 0xFF64748B, Color.WHITE, 0x140F172A, new View.OnClickListener() { public void onClick(View x) {
      // Cancelling removes the item from PendingReply and redraws the ticket from lastDetailResp
      // so the card disappears.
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
    // Plays a YouTube id in a full-screen dialog through YouTube's no-cookie embed page, with
    // JavaScript and DOM storage on, file and content access off, and autoplay allowed without a
    // tap. Close dismisses; the other button opens the watch page in an outside app.
    final Dialog dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    LinearLayout root = new LinearLayout(act); root.setOrientation(LinearLayout.VERTICAL);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(0xFF0B1020);
    final int vw = act.getResources().getDisplayMetrics().widthPixels;
    // The player is 16:9 on the screen width, e.g. 1080 px wide gives 608 px high.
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
    // On dismiss the page is blanked and the WebView destroyed so playback stops with the dialog.
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) {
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
      final int a = attempt;
      try {
        // Progress callbacks are posted to the UI thread with the attempt number, so the rows can
        // show which try is running.
        return Qs.request(url, body.data, body.contentType, new Qs.Prog() { public void prog(final long done, final long total) {
          act.runOnUiThread(new Runnable() { public void run() { uploadProgress(body.spans, done, a); } });
        } });
      } catch (Qs.UpFail e) {
        if (e.maybeDelivered || attempt >= MAX) throw e;
        long deadline = System.currentTimeMillis() + 120000;
        // Polls every 500 ms for the network until the two-minute deadline; still offline
        // afterwards rethrows the last failure.
        while (!Online.up() && System.currentTimeMillis() < deadline) {
          try { Thread.sleep(500); } catch (InterruptedException ie) {}
        }
        if (!Online.up()) throw e;
        // The pause before the next try grows with the attempt: 800 ms after the first failure,
        // 3.2 s after the fourth.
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
      boolean ok = note.startsWith("OK:");
      TextView nt = T.tv(act, ok ? note.substring(3) : note, 10.5f, ok ? 0xFF15803D : 0xFFB91C1C, 800);
      nt.setBackground(T.boxLine(act, ok ? 0xFFE9F9EF : 0xFFFDECEC, 12, ok ? 0xFFC9F0D7 : 0xFFF8CACA, 1));
      nt.setPadding(T.dp(act, 10), T.dp(act, 8), T.dp(act, 10), T.dp(act, 8));
      Ui.fullWidth(nt, body);
      Ui.gap(act, body, 10);
    }
    Ui.fullWidth(body, root);
    return body;
  }

  // بيجيب الصفحة عشان توكن CSRF وبعدين يبعت الفورم ويطلب الرد JSON؛ لو الرد مش JSON بنرجع خطأ.
  private static JSONObject pwPost(String action, Map<String, String> fields) throws Exception {
    // The action page is fetched first for its csrf_token, and format=json asks for a JSON reply.
    // An answer that does not parse as JSON becomes {"ok": false, "error": message}, using the
    // page's own message, a 403 text or a generic one.
    Qs.Resp pg = Qs.get(action);
    fields.put("csrf_token", Qs.csrf(pg.html));
    fields.put("format", "json");
    Qs.Resp r = Qs.postForm(Qs.site() + "qs/" + action, fields);
    try { return new JSONObject(r.html.trim()); }
    catch (Exception e) {
      JSONObject j = new JSONObject(); j.put("ok", false);
      String msg = Qs.message(r.html);
      if (msg.isEmpty()) msg = r.code == 403 ? "الطلب غير صالح، حاول مرة أخرى" : "تعذر إتمام الطلب، حاول لاحقًا";
      j.put("error", msg); return j;
    }
  }

  // بنحفظ الرد على الجهاز (PendingReply) عشان يتبعت لما النت يرجع.
  private void queueReply(final String ticketId, final String txt, final byte[] img, final String imgMime, final String imgName) {
    // A null result from PendingReply.add means nothing was stored, and the draft and image are
    // kept for another try. On success both are cleared and the ticket is redrawn so the pending
    // card shows under the replies.
    if (PendingReply.add(act, ticketKey(ticketId), ticketId, txt, img, imgMime, imgName) == null) { toast("تعذر حفظ الرد على الجهاز · حاول مرة أخرى"); return; }
    pickedBytes = null;
    composerDraft = "";
    toast("الرد اتحفظ على الجهاز · هيتبعت أول ما النت يرجع");
    if (lastDetailResp != null) showDetail(lastDetailResp);
  }

  private void readRole(String html) {
    // The staff flag comes from a link to tickets_all.php anywhere in the page, and the role from
    // the user-name span text.
    staff = html.contains("tickets_all.php");
    roleLabel = Qs.text(Qs.first(html, "(?is)<span[^>]*class=\"[^\"]*user-name[^\"]*\"[^>]*>(.*?)</span>"));
    roleKey = keyFromLabel(roleLabel);
  }

  // بيحدّث الهيدر والتابات حسب حالة الدخول والدور.
  private void refreshChrome() {
    // Nothing to update before view() has built the header.
    if (shell == null) return;
    boolean into = signedIn();
    if (headBox != null) headBox.setVisibility(into ? View.GONE : View.VISIBLE);
    if (into) {
      // The current name and role text are written to the "xceed" preferences; wipe removes the
      // same keys.
      act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit().putString("prof_name", userName).putString("prof_role", roleText()).apply();
      hdTitle.setText(T.rtl("مرحبا، " + (userName.isEmpty() ? "بك" : userName)));
      hdSub.setText(T.rtl(roleKey.equals("admin") ? "أدمن · تحكم كامل في الاستفسارات" : (staff ? (roleText() + " · كل الاستفسارات") : "تابع استفساراتك وردود الفريق")));
    } else {
      hdTitle.setText(T.rtl("مرحبا بك في مركز الاستفسارات"));
      hdSub.setText(T.rtl("سجّل الدخول أو أنشئ حسابًا للمتابعة"));
    }
    hdBadgeBox.removeAllViews();
    if (into) {
      // Badge colours follow the same role mapping as pendingCard.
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
    for (final String[] tab : base) {
      // mode is non-null here because signedIn() returned true. The list tab stays highlighted on
      // ticket, loading and retry pages as well, and the admin tab on any mode starting with
      // "admin".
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
        // The list tab uses openListFast, so a cached list shows at once while a fresh copy loads.
        if (tab[0].equals("list")) { openListFast(null); return; }
        else if (tab[0].equals("create")) showCreate("", "", "");
        else if (tab[0].equals("admin")) showAdmin();
        else if (profileLoaded) showAccount(); else loadProfile();
      } });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
      if (tabsBox.getChildCount() > 0) lp.setMarginStart(T.dp(act, 8));
      tabsBox.addView(t, lp);
    }
    // زر استفسار جديد بجنب التابات.
    boolean cr = mode.equals("create");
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

  /**
   * Rebuilds the image row: a "+" tile first while fewer than five images are picked, then a
   * thumbnail per image with a × button. The × removes index idx from all three lists and
   * rebuilds, so every tile is recreated with fresh indexes; the counter shows "n / 5".
   */
  private void refreshCreateImgs() {
    if (createImgRow == null || createImgScroll == null) return;
    createImgRow.removeAllViews();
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
      // Thumbnails are decoded about 200 px wide so large photos do not strain memory.
      iv.setImageBitmap(decode(createImgs.get(idx), 200));
      TextView x = T.tv(act, "×", 11, 0xFFFFFFFF, 900); x.setGravity(Gravity.CENTER);
      GradientDrawable xd = new GradientDrawable(); xd.setShape(GradientDrawable.OVAL); xd.setColor(0xCC1B2233); x.setBackground(xd);
      FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(T.dp(act, 20), T.dp(act, 20)); xlp.gravity = Gravity.TOP | Gravity.LEFT; xlp.setMargins(T.dp(act, 4), T.dp(act, 4), T.dp(act, 4), T.dp(act, 4));
      cell.addView(x, xlp);
      x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { createImgs.remove(idx); createNames.remove(idx); createMimes.remove(idx); refreshCreateImgs(); } });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(T.dp(act, 66), T.dp(act, 66)); lp.setMarginStart(T.dp(act, 8));
      createImgRow.addView(cell, lp);
    }
    createImgScroll.setVisibility(View.VISIBLE);
    if (createImgCount != null) createImgCount.setText(L(createImgs.size() + " / 5"));
  }

  /**
   * Runs Poll.check on a worker thread, ignoring any exception, then redraws notifications and
   * completes the pull.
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
    // Without a remove form nothing happens. The form's hidden fields are posted; a non-empty
    // alertError text is returned and shown as a toast, otherwise the profile is reloaded.
    final Qs.Form f = removeForm;
    if (f == null) return;
    async(new Job() { public Object run() throws Exception {
      Map<String, String> d = new LinkedHashMap<>(f.hidden);
      String af = f.action.isEmpty() ? Qs.site() + "qs/profile.php" : new URL(new URL(Qs.site() + "qs/profile.php"), f.action).toString();
      Qs.Resp r = Qs.postForm(af, d);
      String w = Qs.alertError(r.html);
      if (!w.isEmpty()) return w;
      return Qs.get(Qs.site() + "qs/profile.php");
    } }, new Done() { public void ok(Object out) {
      if (out instanceof String) { toast((String) out); return; }
      Qs.Resp pr = (Qs.Resp) out;
      // Removal counts as done only when the reloaded profile shows no avatar; then the stored
      // avatar and every cached bitmap are cleared and the account page is redrawn.
      if (!Qs.avatar(pr.html).isEmpty()) { toast("لم تتم إزالة الصورة. حاول مرة أخرى."); return; }
      myAvatar = "";
      saveAvatar(); IMGS.evictAll();
      profileLoaded = true; showAccount();
      toast("تمت إزالة الصورة");
    } });
  }

  /**
   * Four colours per role: accent stripe, card background, border and badge text. Admin, leader
   * and assistant have their own sets; any other role, agent included, gets the amber set.
   */
  static int[] roleColors(String role) {
    if (role.equals("admin")) return new int[]{0xFF7C3AED, 0xFFF2EDFF, 0xFFE3D9FF, 0xFF5B21B6};
    if (role.equals("leader")) return new int[]{0xFF2563EB, 0xFFE9F0FF, 0xFFCFDCFB, 0xFF2563EB};
    if (role.equals("assistant")) return new int[]{0xFF16A34A, 0xFFE9F9EF, 0xFFC9F0D7, 0xFF15803D};
    return new int[]{0xFFD97706, 0xFFFDF3E3, 0xFFF6E2BD, 0xFF9A5B00};
  }

  private View replyCard(final Qs.Reply rp) {
    // Reply card. The header shows the author's avatar, name and role badge; "who" falls back to
    // the role name when the reply has no name.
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
    // A reply with an empty image list but one single image field is shown as a one-image list.
    List<String> imgs = (rp.imgs.isEmpty() && !rp.img.isEmpty()) ? Collections.singletonList(rp.img) : rp.imgs;
    if (!imgs.isEmpty()) {
      LinearLayout irow = Ui.row(act); irow.setPadding(0, T.dp(act, 8), 0, 0);
      for (int ii = 0; ii < imgs.size(); ii++) {
        String im = imgs.get(ii);
        // The full-size link for image ii comes from imgFulls at the same index, else imgFull for
        // the first image, else the thumbnail itself.
        String full = rp.imgFulls.size() > ii ? rp.imgFulls.get(ii) : ((ii == 0 && !rp.imgFull.isEmpty()) ? rp.imgFull : im);
        // One image is drawn 200x140 dp; several are 148x110 dp and placed in a horizontal
        // scroller.
        int w = imgs.size() == 1 ? 200 : 148, hh = imgs.size() == 1 ? 140 : 110;
        View cell = imgCell(im, full);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(T.dp(act, w), T.dp(act, hh));
        ip.leftMargin = T.dp(act, 8); irow.addView(cell, ip);
      }
      if (imgs.size() == 1) Ui.fullWidth(irow, body);
      else { HorizontalScrollView hs = new HorizontalScrollView(act); hs.setHorizontalScrollBarEnabled(false); hs.addView(irow); Ui.fullWidth(hs, body); }
    }
    for (String vid : rp.yt) { View vc = ytCard(vid); vc.setPadding(0, T.dp(act, 9), 0, 0); Ui.fullWidth(vc, body); }

    // The time is isolated as LTR text, and an edited reply adds an edited note with a separator
    // only when there is a time.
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
    for (final Qs.Form f : rp.forms) {
      // Only edit and delete forms become chips; any other form kind on the reply is skipped.
      final String kind = Qs.formKind(f);
      String lbl; int tc, tbg; View.OnClickListener cl;
      if (kind.equals("rm_edit")) { lbl = "تعديل"; tc = 0xFF64748B; tbg = 0x140F172A;
        cl = new View.OnClickListener() { public void onClick(View vv) { editDialog(f, rp); } }; }
      else if (kind.equals("rm_delete")) { lbl = "حذف"; tc = 0xFFB91C1C; tbg = 0xFFF8CACA;
        cl = new View.OnClickListener() { public void onClick(View vv) {
          // Deleting asks first, then hides this card and sends the delete through deleteReplyNow.
          confirm("متأكد إنك عايز تحذف الرد ده؟", "تأكيد الحذف", new Runnable() { public void run() { deleteReplyNow(f, card); } });
        } }; }
      else continue;
      foot.addView(actChip(lbl, tc, 0xFFFFFFFF, tbg, cl), gapLp());
    }
    if (!meta.isEmpty() || !rp.forms.isEmpty()) Ui.fullWidth(foot, body);
    return card;
  }

  final void roleDialog(final Qs.UserRow u, final String page) {
    // The choices come from the role form's "role" select; without the form or its options only a
    // toast is shown.
    if (u.roleForm == null) { toast("الأدوار غير متاحة في هذه الصفحة"); return; }
    final List<String[]> opts = u.roleForm.selects.containsKey("role") ? u.roleForm.selects.get("role") : new ArrayList<String[]>();
    if (opts.isEmpty()) { toast("الأدوار غير متاحة في هذه الصفحة"); return; }
    CharSequence[] items = new CharSequence[opts.size()];
    String cur = u.roleForm.selected.containsKey("role") ? u.roleForm.selected.get("role") : "";
    int chk = 0;
    // The dialog opens on the option matching the currently selected role, or on the first one.
    for (int k = 0; k < opts.size(); k++) { items[k] = opts.get(k)[1]; if (opts.get(k)[0].equals(cur)) chk = k; }
    new AlertDialog.Builder(act).setTitle("دور " + (u.name.isEmpty() ? "المستخدم" : u.name))
      .setSingleChoiceItems(items, chk, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d, int w) {
          d.dismiss();
          String newv = opts.get(w)[0];
          // Picking the current role again sends nothing; any other pick posts the role form with
          // the new value and reloads the users page.
          if (newv.equals(u.roleForm.selected.get("role"))) return;
          Map<String, String> ex = new LinkedHashMap<>(); ex.put("role", newv);
          adminSubmit(u.roleForm, ex, "users.php", new Runnable() { public void run() { showUsers(page); } });
        } })
      .setNegativeButton("إلغاء", null).show();
  }

  /**
   * Display name for a role key; anything other than admin, leader or assistant reads as agent.
   */
  static String roleName(String role) {
    if (role.equals("admin")) return "أدمن";
    if (role.equals("leader")) return "ليدر";
    if (role.equals("assistant")) return "أسيست";
    return "إيجنت";
  }

  private static String roleOfText(String s) {
    // Maps display text to a role key by the Arabic role words, defaulting to agent.
    if (s.contains("أدمن") || s.contains("ادمن")) return "admin";
    if (s.contains("ليدر")) return "leader";
    if (s.contains("أسيست") || s.contains("اسيست")) return "assistant";
    return "agent";
  }

  private String roleText() {
    // "staff" shows as the support-team label, and an empty key reads as agent.
    return roleKey.equals("staff") ? "فريق الدعم" : roleName(roleKey.isEmpty() ? "agent" : roleKey);
  }

  private void saveAvatar() {
    // The avatar is stored as an absolute URL, or "" when there is none; any preference error is
    // ignored.
    try { act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit()
      .putString("prof_av", myAvatar.isEmpty() ? "" : abs(myAvatar)).apply(); } catch (Exception e) {}
  }

  // Returns, for each <select> with the given name, the value of its selected option.
  private static List<String[]> sel(String html, String name) {
    // For each select named name, the value of the last option whose tag contains "selected", or
    // "" when none does; one entry per select in document order.
    List<String[]> out = new ArrayList<>();
    Matcher m = Pattern.compile("(?is)<select[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>(.*?)</select>").matcher(html);
    while (m.find()) {
      String val = ""; Matcher om = Pattern.compile("(?is)<option[^>]*>").matcher(m.group(1));
      while (om.find()) if (om.group(0).toLowerCase().contains("selected")) val = Qs.attr(om.group(0), "value");
      out.add(new String[]{val});
    }
    return out;
  }

  private void sendReply(final TextView btn, final Qs.Form f, final String text) {
    // The attachment and page are read once up front, so later changes to these fields do not
    // affect this send. While offline the reply is queued at once instead of posted.
    final byte[] im = this.pickedBytes;
    final String nm = this.pickedName, mt = this.pickedMime;
    final String page = detailUrl;
    if (!Online.up()) { queueReply(page, text, im, nm, mt); return; }
    btn.setEnabled(false); btn.setText("جارٍ الإرسال…");
    async3(new Job() { public Object run() throws Exception {
      Map<String, String> d = new LinkedHashMap<>(f.hidden); d.put("message", text);
      String up = f.action.isEmpty() ? page : new URL(new URL(page), f.action).toString();
      // Always posts multipart with the image under "image"; a missing name or type becomes
      // photo.jpg and image/jpeg.
      Qs.Resp r = Qs.postMultipart(up, d, "image", nm == null ? "photo.jpg" : nm, mt == null ? "image/jpeg" : mt, im);
      // A 403 or a signed-out reply gets a fixed message. Any other response is checked for a
      // ri-err div, and an empty text means success.
      String e = r.code == 403 || r.signedOut() ? "الطلب غير صالح، حدّث الصفحة وحاول مرة أخرى"
        : Qs.text(Qs.first(r.html, "(?is)<div[^>]*class=\"[^\"]*ri-err[^\"]*\"[^>]*>(.*?)</div>"));
      if (!e.isEmpty()) return new Object[]{e};
      // Success reloads the ticket so the new reply is drawn from the site; an error comes back as
      // Object[] and only shows a toast, keeping the text and image.
      return Qs.get(page);
    } }, new Done() { public void ok(Object out) {
      btn.setEnabled(true); btn.setText("إرسال");
      if (out instanceof Object[]) { toast((String) ((Object[]) out)[0]); return; }
      pickedBytes = null; composerDraft = "";
      showDetail((Qs.Resp) out);
    } }, new Fail() { public void fail(Exception e) {
      btn.setEnabled(true); btn.setText("إرسال");
      // A network failure queues the reply for later instead of losing it.
      queueReply(page, text, im, nm, mt);
    } });
  }

    // "Today" / "yesterday" (Cairo time), otherwise dd/MM with a short year when it differs.
    private static String shortDate(String s) {
        try {
            // Accepts "yyyy-MM-dd" or "dd/MM/yyyy" anywhere in s; with neither, s is returned
            // unchanged.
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
            // Today and yesterday are computed on the Cairo calendar; stepping back a day through
            // Calendar handles month and year boundaries.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
            int cy = c.get(Calendar.YEAR), cm = c.get(Calendar.MONTH) + 1, cd = c.get(Calendar.DAY_OF_MONTH);
            if (y == cy && mo == cm && d == cd) return "اليوم";
            c.add(Calendar.DAY_OF_MONTH, -1);
            if (y == c.get(Calendar.YEAR) && mo == c.get(Calendar.MONTH) + 1 && d == c.get(Calendar.DAY_OF_MONTH))
                return "أمس";
            // Other dates become "dd/MM", adding "/yy" from year % 100 when the year differs from
            // the current one, each part isolated with L.
            s = L(String.format(Locale.US, "%02d/%02d", d, mo)) + (y != cy ? L("/" + y % 100) : "");
        } catch (Exception e) {
            // unparseable: keep the original text
        }
        return s;
    }

    final void showAdmin() {
        // Non-admins go to the account page instead. mode becomes "admin" right after showLoading,
        // so a failed fetch only shows a toast rather than switching to the retry page.
        if (!roleKey.equals("admin")) { showAccount(); return; }
        showLoading("جارٍ تحميل لوحة التحكم…");
        mode = "admin";

        adminFetch("dashboard.php", new Done() { public void ok(Object x) {
            final Qs.Resp r = (Qs.Resp) x;
            mode = "admin";
            LinearLayout page = newPage("لوحة التحكم", "كل أدوات التحكم من مكان واحد", null,
                new Runnable() { public void run() { showAdmin(); } });

            // Stats grid
            List<String[]> stats = Qs.parseStats(r.html);
            // Stats arrive as [value, label] pairs laid out two per row; the colours cycle through
            // five, so the sixth item reuses the first colour.
            int[] sc = {0xFF7C3AED, 0xFF16A34A, 0xFFD97706, 0xFFDC2626, 0xFF2563EB};
            LinearLayout cur = null;
            for (int i = 0; i < stats.size(); i++) {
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
            // When the page lists no tools the built-in tiles are used.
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
            // Stats 1, 2 and 3 are read as new, in-progress and closed counts for the donut, and
            // with a total of 0 the chart is left out. Example: counts 4, 2 and 2 fill half, a
            // quarter and a quarter of the ring.
            int tot = nw + pz + cl;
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
        // The users, tickets and logs pages have their own screens and skip the generic renderer;
        // a tickets link carrying ticket_id= does not take that shortcut.
        if (!ep.startsWith("?") && ep.startsWith("users.php")) { userQuery = ""; showUsers("users.php"); return; }
        if (!ep.startsWith("?") && ep.startsWith("tickets.php") && !ep.contains("ticket_id=")) {
            statusChip = ""; query = ""; showLoading("جارٍ التحميل…"); openList("tickets_all.php"); return; }
        if (!ep.startsWith("?") && ep.startsWith("logs.php")) { logType=""; logQuery=""; showLogs("logs.php"); return; }
        // A bare query string applies to the current admin page
        if (ep.startsWith("?")) ep = adminPage + ep; else adminPage = ep.split("\\?")[0];
        // A bare "?…" is joined to the current page, e.g. adminPage "announcements.php" with
        // "?page=2" fetches "announcements.php?page=2"; any other ep sets adminPage to its path
        // without the query. Leaving the cards page drops its unsaved local edits, so coming back
        // parses it again.
        if (!adminPage.startsWith("cards")) cardLoaded = false;
        showLoading("جارٍ التحميل…");
        adminFetch(ep, new Done(){public void ok(Object x){
            Qs.Resp r=(Qs.Resp)x;
            mode="admin_page";
            final String base = adminPage;
            // The title given by the caller wins, then the page's own title, then a fixed
            // fallback.
            String found = (title==null||title.isEmpty())?Qs.pageTitle(r.html):title;
            final String head = found.isEmpty()?"الإدارة":found;
            // Back returns to the dashboard, and pull-to-refresh reloads the page path without its
            // query under the same title.
            LinearLayout page = newPage(head, null, new Ui.OnBack(){public void back(){showAdmin();}},
                new Runnable(){public void run(){ showAdminPage(base, title); }});
            adminPageBody(page, base, r.html);
            page.addView(adminNote());
            Ui.gap(act, page, 20);
        }});
    }

    /**
     * Account page. Photo buttons appear only when loadProfile found profileForm, and the remove
     * button only with removeForm. The collapsible help text depends on the role, checking admin,
     * then leader, then the staff flag.
     */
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
        meta.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        meta.addView(T.tv(act, userName.isEmpty() ? "—" : userName, 13f, 0xFF0F172A, 900));
        meta.addView(T.tv(act, roleText(), 10.5f, 0xFF64748B, 700));
        if (!Qs.savedEmail().isEmpty()) {
            TextView em = T.tv(act, Qs.savedEmail(), 10f, 0xFF64748B, 600);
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
        ht.setVisibility(View.GONE);
        Ui.fullWidth(ht, help);
        // Tapping the panel toggles the help text and swaps the arrow in its heading.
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
        // Any overlay already up is removed first, so at most one is on screen; the veil is
        // clickable so taps do not reach the page beneath.
        hideBusy();
        FrameLayout veil = new FrameLayout(act);
        veil.setBackgroundColor(0x88F3F5FA);
        veil.setClickable(true);
        TextView pill = T.tv(act, msg, 10.5f, 0xFF5B21B6, 800);
        pill.setGravity(Gravity.CENTER);
        pill.setBackground(T.boxLine(act, -1, 999f, 0xFFE3D9FF, 1f));
        pill.setPadding(T.dp(act, 16), T.dp(act, 8), T.dp(act, 16), T.dp(act, 8));
        pill.setElevation(T.dp(act, 4));
        veil.addView(pill, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        root.addView(veil, new FrameLayout.LayoutParams(-1, -1));
        busy = veil;
    }
    private byte[] pickedBytes;                           // صورة الرد المختارة

    private void showCreate(String notice, String preTitle, String preDesc) {
        // Every visit starts with no images; the three image lists are cleared together.
        mode = "create";
        createImgs.clear();
        createNames.clear();
        createMimes.clear();
        LinearLayout page = newPage("استفسار جديد", "اكتب عنوانًا وتفاصيل واضحة", null, null);

        LinearLayout top = Ui.panel(act);
        if (!notice.isEmpty()) {
            TextView n = T.tv(act, notice, 10.5f, 0xFFB91C1C, 800);
            Ui.fullWidth(n, top); Ui.gap(act, top, 8);
        }
        top.addView(Ui.label(act, "عنوان الاستفسار"));
        final EditText ti = edit("مثال: مشكلة في تسجيل الدخول", InputType.TYPE_CLASS_TEXT, false, false);
        ti.setText(preTitle);
        Ui.fullWidth(ti, top);
        Ui.gap(act, top, 10);
        top.addView(Ui.label(act, "تفاصيل الاستفسار"));
        final EditText de = edit("اشرح المشكلة أو الاستفسار بالتفصيل...", InputType.TYPE_CLASS_TEXT, true, false);
        de.setText(preDesc);
        Ui.fullWidth(de, top);
        Ui.gap(act, top, 14);
        // مسودة: لو الحقول فاضية بنستعيد آخر نص محفوظ على الجهاز، وبنحفظ أي تعديل
        final SharedPreferences dp = act.getSharedPreferences("xceed", Context.MODE_PRIVATE);
        // The saved draft is restored only when both prefilled fields are empty, so text passed in
        // by the caller is never replaced.
        if (ti.getText().toString().trim().isEmpty() && de.getText().toString().trim().isEmpty()) {
            String st = dp.getString("draft_title", ""), sd = dp.getString("draft_desc", "");
            if (!st.isEmpty() || !sd.isEmpty()) {
                ti.setText(st); de.setText(sd);
                TextView note = T.tv(act, "استكملت المسودة المحفوظة على الجهاز", 8.5f, 0xFF5B21B6, 700);
                note.setPadding(0, T.dp(act, 6), 0, 0);
                Ui.fullWidth(note, top);
            }
        }
        // One editor is reused for every keystroke, writing both fields each time so title and
        // details stay saved together.
        final SharedPreferences.Editor dpe = dp.edit();
        TextWatcher saver = new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                dpe.putString("draft_title", ti.getText().toString());
                dpe.putString("draft_desc", de.getText().toString());
                dpe.apply();
            }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        };
        ti.addTextChangedListener(saver); de.addTextChangedListener(saver);

        LinearLayout ihead = Ui.row(act);
        ihead.addView(Ui.label(act, "الصور (اختياري)"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        createImgCount = T.tv(act, L("0 / 5"), 9.5f, 0xFF64748B, 800);
        ihead.addView(createImgCount);
        Ui.fullWidth(ihead, top);
        Ui.gap(act, top, 8);

        createImgRow = Ui.row(act);
        createImgRow.setPadding(0, T.dp(act, 2), 0, T.dp(act, 2));
        createImgScroll = new HorizontalScrollView(act);
        createImgScroll.setHorizontalScrollBarEnabled(false);
        createImgScroll.addView(createImgRow);
        Ui.fullWidth(createImgScroll, top);
        Ui.gap(act, top, 8);
        createUpBox = new Ui.Box(act);
        createUpBox.setOrientation(LinearLayout.VERTICAL);
        createUpBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        createUpBox.setVisibility(View.GONE);
        Ui.fullWidth(createUpBox, top);
        createPick = new Runnable() { @Override public void run() {
            // The picker is asked for at most the room left; the loop below also stops at five and
            // skips any null entry from the picker.
            int room = 5 - createImgs.size();
            if (room <= 0) { toast("الحد الأقصى 5 صور"); return; }
            act.pickImages(new MainActivity.PickManyCb() {
                @Override public void picked(List<byte[]> bytes, List<String> names, List<String> mimes) {
                    if (bytes == null || bytes.isEmpty()) return;
                    for (int i = 0; i < bytes.size() && createImgs.size() < 5; i++) {
                        if (bytes.get(i) != null) { createImgs.add(bytes.get(i)); createNames.add(names.get(i)); createMimes.add(mimes.get(i)); }
                    }
                    refreshCreateImgs();
                }
            }, 1400, 900000, room);
        } };
        refreshCreateImgs();
        Ui.gap(act, top, 6);
        Ui.gap(act, top, 14);
        final TextView go = button("إرسال الاستفسار", 0, null);
        // Title and details are trimmed before doCreate checks them.
        go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View x) { doCreate(go, ti.getText().toString().trim(), de.getText().toString().trim()); } });
        Ui.fullWidth(go, top);
        upNote = T.tv(act, "لو النت قطع، بيكمل تلقائي من غير ما تبدأ من الأول", 9.0f, 0xFF64748B, 700);
        upNote.setGravity(Gravity.CENTER);
        upNote.setPadding(0, T.dp(act, 8), 0, 0);
        upNote.setVisibility(View.GONE);
        Ui.fullWidth(upNote, top);
        Ui.fullWidth(top, page);
        Ui.gap(act, page, 12);
    }

    private void showDetail(Qs.Resp r) {
        // A signed-out page clears the session and shows login. detailUrl drops any "i=1"
        // parameter so the same ticket compares equal however it was opened.
        if (r.signedOut()) { wipe(); showLogin("انتهت الجلسة، سجّل الدخول من جديد", Qs.savedEmail()); return; }
        detailUrl = r.url.replaceAll("[?&]i=1", "");
        detail = Qs.parseDetail(r.html, detailUrl);
        // pickedBytes is cleared on every draw, so an attached but unsent image does not carry
        // over, while typed text does through composerDraft.
        mode = "detail"; pickedBytes = null;
        lastDetailResp = r;
        if (!onlineWired) { onlineWired = true; Online.listen(onlineChg); }
        final Qs.Detail d = detail;
        // Back returns to the last list URL, and pull-to-refresh reloads this ticket.
        LinearLayout page = newPage("الاستفسار",
                 null,
                new Ui.OnBack() { @Override public void back() { openList(listUrl); } },
                new Runnable() { @Override public void run() { openDetail(detailUrl); } });
        if (fromCache) page.addView(cacheNote());
        if (!Online.up()) page.addView(offlineNote());

        LinearLayout head = Ui.panel(act);
        TextView dtTitle = T.tv(act, !d.title.isEmpty() ? d.title : "الاستفسار", 13.5f, 0xFF0F172A, 900);
        dtTitle.setLineSpacing(T.dp(act, 3), 1f);
        dtTitle.setTextIsSelectable(true);
        Ui.fullWidth(dtTitle, head);
        Ui.gap(act, head, 10);
        if (!d.author.isEmpty()) {
            LinearLayout authRow = Ui.row(act);
            authRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams avp = new LinearLayout.LayoutParams(T.dp(act, 28), T.dp(act, 28));
            avp.leftMargin = T.dp(act, 8);
            authRow.addView(avatarView(d.author, d.avatar, 28), avp);
            TextView authTv = T.tv(act, d.author, 11.0f, 0xFF0F172A, 800);
            authTv.setMaxLines(1); authTv.setEllipsize(TextUtils.TruncateAt.END);
            authRow.addView(authTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (!d.authorRole.isEmpty()) authRow.addView(Ui.badge(act, d.authorRole, 0xFF5B21B6, 0xFFF2EDFF, 0xFFE3D9FF));
            Ui.fullWidth(authRow, head);
            Ui.gap(act, head, 8);
        }
        Flow badges = new Flow(act, 6);
        badges.addView(statusBadge(d.status));
        String whenText = !d.timeAbs.isEmpty() ? d.timeAbs : d.timeAgo;
        // The absolute time is preferred over the relative one and goes through S for
        // right-to-left display.
        if (!whenText.isEmpty()) badges.addView(Ui.badge(act, S(whenText), 0xFF64748B, 0xFFF8FAFF, 0x140F172A));
        // بادج «مهلة الرد»
        String[] dl = deadlineChip(d);
        if (dl != null) {
            boolean ov = "rose".equals(dl[1]);
            badges.addView(Ui.badge(act, dl[0], ov ? 0xFFB91C1C : 0xFF9A5B00, ov ? 0xFFFDECEC : 0xFFFDF3E3, ov ? 0xFFF8CACA : 0xFFF6E2BD));
        }
        Ui.fullWidth(badges, head);

        View divider = new View(act);
        divider.setBackgroundColor(0x140F172A);
        LinearLayout.LayoutParams dPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dPar.topMargin = T.dp(act, 12); dPar.bottomMargin = T.dp(act, 12);
        head.addView(divider, dPar);

        TextView descTv = T.tv(act, d.desc, 12.0f, 0xFF0F172A, 600);
        descTv.setLineSpacing(T.dp(act, 4), 1f);
        descTv.setTextIsSelectable(true);
        Ui.fullWidth(descTv, head);

        // صور التفاصيل المرفقة في شريط أفقي
        if (!d.descImgs.isEmpty()) {
            Ui.gap(act, head, 12);
            head.addView(T.tv(act, "الصور المرفقة (" + d.descImgs.size() + ")", 9.5f, 0xFF64748B, 800));
            Ui.gap(act, head, 6);
            LinearLayout strip = Ui.row(act);
            for (int ii = 0; ii < d.descImgs.size(); ii++) {
                String fullUrl = d.descImgs.get(ii);
                // A thumbnail falls back to the full image URL when none is listed at that index.
                String thumbUrl = d.descThumbs.size() > ii ? d.descThumbs.get(ii) : fullUrl;
                View card = imgCell(thumbUrl, fullUrl);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(T.dp(act, 68), T.dp(act, 68));
                ip.leftMargin = T.dp(act, 8);
                strip.addView(card, ip);
            }
            HorizontalScrollView hs = new HorizontalScrollView(act);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(strip);
            Ui.fullWidth(hs, head);
        }
        Ui.fullWidth(head, page);
        Ui.gap(act, page, 10);

        // فيديوهات التفاصيل (يوتيوب) — كل فيديو في كارت خاص
        for (String yt : d.descYt) {
            Ui.fullWidth(ytCard(yt), page);
            Ui.gap(act, page, 9);
        }
        if (!d.actions.isEmpty()) {
            LinearLayout actRow = Ui.row(act);
            actRow.setGravity(Gravity.CENTER_VERTICAL);
            for (final Qs.Form f : d.actions) {
                final String k = Qs.formKind(f);
                // Trash and delete actions count as deletion: hidden from non-admins, shown behind
                // a ⋯ menu, confirmed, and sent with toList true so the list is shown afterwards.
                final boolean del = k.equals("ticket_trash") || k.equals("ticket_delete");
                if (del && !roleKey.equals("admin")) continue; // حذف الاستفسار للأدمن بس
                String acLabel;
                if (k.equals("close")) acLabel = "إغلاق الاستفسار";
                else if (k.equals("reopen")) acLabel = "إعادة فتح";
                else if (del) acLabel = "حذف";
                else acLabel = f.buttons.isEmpty() ? "تنفيذ" : f.buttons.get(0).label;
                final View.OnClickListener delGo = new View.OnClickListener() { @Override public void onClick(View anc) {
                    if (del) confirm("متأكد إنك عايز تحذف الاستفسار ده؟ هيختفي من القوائم.", "تأكيد الحذف",
                            new Runnable() { @Override public void run() { submitForm(f, null, del); } });
                    else if (k.equals("close")) {
                        // استفسار من غير ردود: تحذير أوضح قبل القفل
                        String msg = d.replies.isEmpty()
                                ? "الاستفسار ده لسه من غير أي رد، ولو قفلته العميل مش هيقدر يرد. متأكد؟"
                                : "إغلاق الاستفسار؟";
                        // Closing a ticket with no replies gets a stronger warning in the
                        // confirmation; other actions are sent without asking.
                        confirm(msg, "إغلاق", new Runnable() { @Override public void run() { submitForm(f, null, false); } });
                    } else submitForm(f, null, false);
                } };
                View btn;
                LinearLayout.LayoutParams btParams;
                if (del) {
                    // ⋯ ايقونة + منيو بدل زرار «حذف» كبير
                    TextView dot = T.tv(act, "⋯", 18f, 0xFF64748B, 900);
                    dot.setGravity(Gravity.CENTER);
                    dot.setBackground(T.boxLine(act, 0xFFFFFFFF, 14f, 0x140F172A, 1f));
                    dot.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View anchor) {
                        PopupMenu pm = new PopupMenu(act, anchor);
                        pm.getMenu().add("حذف الاستفسار");
                        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override public boolean onMenuItemClick(MenuItem mi) { delGo.onClick(anchor); return true; }
                        });
                        pm.show();
                    } });
                    btn = dot;
                    btParams = new LinearLayout.LayoutParams(T.dp(act, 48), T.dp(act, 40));
                } else {
                    TextView acBtn = T.tv(act, acLabel, 11.0f, 0xFF5B21B6, 900);
                    acBtn.setGravity(Gravity.CENTER);
                    acBtn.setMaxLines(1);
                    fit(acBtn);
                    acBtn.setBackground(T.boxLine(act, 0xFFF2EDFF, 14f, 0xFFE3D9FF, 1f));
                    acBtn.setOnClickListener(delGo);
                    btn = acBtn;
                    btParams = new LinearLayout.LayoutParams(0, T.dp(act, 40), 1f);
                }
                // A start margin only after the first button.
                if (actRow.getChildCount() > 0) btParams.setMarginStart(T.dp(act, 8));
                actRow.addView(btn, btParams);
            }
            if (actRow.getChildCount() > 0) { Ui.fullWidth(actRow, page); Ui.gap(act, page, 12); }
        }

        page.addView(Ui.sectionTitle(act, "الردود (" + d.replies.size() + ")"));
        if (d.replies.isEmpty()) {
            LinearLayout noRep = Ui.panel(act);
            TextView npt = T.tv(act, "لا توجد ردود حتى الآن", 10.5f, 0xFF64748B, 700);
            npt.setGravity(Gravity.CENTER);
            noRep.addView(npt);
            Ui.fullWidth(noRep, page);
            Ui.gap(act, page, 8);
        }
        for (Qs.Reply rp : d.replies) { Ui.fullWidth(replyCard(rp), page); Ui.gap(act, page, 9); }
        // ردود لسه مستنية الإرسال
        for (PendingReply.Item pr : PendingReply.forTicket(act, ticketKey(detailUrl))) {
            // Queued replies for this ticket are found by ticketKey of detailUrl, the same key
            // queueReply stores them under.
            Ui.fullWidth(pendingCard(pr), page);
            Ui.gap(act, page, 9);
        }
        Ui.gap(act, page, 4);
        if (d.composer != null) {
            // شريط كتابة الرد مثبت تحت الشاشة
            Ui.gap(act, page, 84);
            // The 84dp gap keeps the last card clear of the composer, which sits on root at the
            // bottom over the scrolling page.
            FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            cParams.setMargins(T.dp(act, 8), 0, T.dp(act, 8), T.dp(act, 6));
            root.addView(composer(d.composer), cParams);
        } else {
            LinearLayout lockBox = Ui.panel(act);
            // With no composer the page's note is shown, or a closed message when the ticket is
            // closed; with neither nothing is added.
            String lockText = d.note;
            if (lockText.isEmpty() && d.status.equals("closed"))
                lockText = "تم إغلاق هذا الاستفسار، لا يمكن الرد عليه.";
            if (!lockText.isEmpty()) {
                TextView lt = T.tv(act, lockText, 10.5f, 0xFF5B21B6, 800);
                lt.setGravity(Gravity.CENTER);
                lockBox.addView(lt);
                Ui.fullWidth(lockBox, page);
            }
        }
    }

    private void  showForgot(final String notice, final String suggest) {
        // Password reset request. The typed identity is posted as "email" to forgot_password.php
        // through pwPost; success opens the code form with a green note and the identity filled
        // in, failure redraws this page with the error.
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
            // This link skips the request and goes straight to the code form with the typed
            // identity.
            showReset("", id.getText().toString().trim()); } });
        Ui.fullWidth(have, p);
    }

    private void showList(final Qs.Resp first) {
        if (first.signedOut()) { wipe(); showLogin("انتهت الجلسة، سجّل الدخول من جديد",
                Qs.savedEmail()); return; }
        // The all-tickets view is recognised from the URL, and seeing it sets staff for the rest
        // of the session.
        final boolean allView = first.url.contains("tickets_all.php");
        if (allView) this.staff = true;   // اكتُشف من الرابط
        // هوية الحساب من الهيدر
        String role = Qs.text(Qs.first(first.html,
                "(?is)<span[^>]*class=\"[^\"]*user-name[^\"]*\"[^>]*>(.*?)</span>"));
        // The role label is replaced only when this page has a user-name span; the derived key is
        // stored under "role" in the preferences.
        if (!role.isEmpty()) roleLabel = role;
        roleKey = keyFromLabel(roleLabel);
        // مفتاح الصلاحية يُحفظ في الإعدادات
        act.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit()
                .putString("role", roleKey).apply();
        // listUrl is kept for back, refresh and retry.
        listUrl = first.url;
        String nm = nameFrom(first.html); if (!nm.isEmpty()) userName = nm;
        // Without a name in this page, loadUserName looks for it in the background and updates the
        // header.
        if (userName.isEmpty()) loadUserName();
        mode = "list";
        List<Qs.Ticket> all = Qs.parseList(first.html);
        // The parsed tickets are handed to Notif.scan together with the staff flag.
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
                // Tab 0 is selected exactly when the view is all-tickets; only the other tab is
                // clickable, and switching resets the chip and the search.
                boolean sel = (i == 0) == allView;
                TextView t = T.tv(act, op[1], 11, sel ? 0xFFFFFFFF : 0xFF5B21B6, 900);
                t.setGravity(Gravity.CENTER); t.setMaxLines(1); fit(t);
                if (sel) t.setBackground(T.brand(act, 11));
                else t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    statusChip = ""; query = ""; openListFast(op[0]); } });
                tabs.addView(t, new LinearLayout.LayoutParams(0, T.dp(act, 34), 1));
            }
            Ui.fullWidth(tabs, p); Ui.gap(act, p, 8f);
        }
        // بحث مباشر — يستجيب حرفًا بحرف
        LinearLayout srch = Ui.row(act);
        final EditText q = edit("", InputType.TYPE_CLASS_TEXT, false, false);
        if (!query.isEmpty()) q.setText(query);
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Typing filters the already loaded tickets through fillList without drawing the
                // page again.
                query = s.toString().trim(); fillList();
            } });
        srch.setGravity(Gravity.CENTER_VERTICAL);
        srch.addView(withPlaceholder(q, "ابحث بالرقم أو العنوان أو الاسم"),
                new LinearLayout.LayoutParams(0, -2, 1));
        // زر التصفية — يفتح خيارات العرض
        final boolean optsShown = optsOpen || groupOn;   // مفعّلة أيضًا عند التجميع خارج التصفية
        // The filter button counts as on while the options row is open or grouping is active.
        TextView optBtn = T.tv(act, groupOn ? "تصفية •" : "تصفية", 10.5f,
                optsShown ? 0xFFFFFFFF : 0xFF5B21B6, 900);
        optBtn.setGravity(Gravity.CENTER); optBtn.setMaxLines(1); fit(optBtn);
        optBtn.setBackground(T.boxLine(act, optsShown ? 0xFF7C3AED : 0xFFFFFFFF, 14,
                optsShown ? 0xFF7C3AED : 0xFFE3D9FF, 1));
        optBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A tap sets optsOpen to the opposite of the shown state and redraws from lastList.
            optsOpen = !optsShown; showList(lastList); } });
        LinearLayout.LayoutParams obl = new LinearLayout.LayoutParams(T.dp(act, 62), T.dp(act, 44));
        obl.setMarginStart(T.dp(act, 8));
        srch.addView(optBtn, obl);
        Ui.fullWidth(srch, p); Ui.gap(act, p, 8f);
        // The avatar is updated only when the page has the av-me marker, then saved either way.
        if (first.html.contains("av-me"))
            myAvatar = Qs.avatarMe(first.html);
        saveAvatar();   // نحفظ صورة المستخدم
        // المجموعة الأولى: خيارات العرض/التصفية (تظهر عند فتح زر «تصفية» أو عند التجميع)
        LinearLayout row = Ui.row(act);
        // In the all-tickets view this chip searches on the site by loading tickets_all.php with
        // the current text as q.
        if (allView) row.addView(chip("بحث في كل الصفحات", 0xFF5B21B6, 0xFFFFFFFF, 0xFFE3D9FF,
                new View.OnClickListener() { public void onClick(View v) {
                    showLoading("جارٍ البحث…"); openList("tickets_all.php"
                            + (query.isEmpty() ? ""
                            : "?q=" + URLEncoder.encode(query))); } }));
        row.addView(chip(groupOn ? "تجميع: مفعّل" : "تجميع", groupOn ? 0xFFFFFFFF : 0xFF64748B, groupOn ? 0xFF7C3AED : 0xFFFFFFFF,
                groupOn ? 0xFF7C3AED : 0x140F172A,
                new View.OnClickListener() { public void onClick(View v) {
                    groupOn = !groupOn; showList(lastList); } }), gapLp());
        // The options row is built every time but attached only while optsShown.
        if (optsShown) {
        Ui.fullWidth(row, p); Ui.gap(act, p, 8f);
        }   // نهاية مجموعة العرض/التصفية
        // المجموعة الثانية: شريط الحالات
        LinearLayout cr = Ui.row(act);
        // Status chips are [status key, label]; "" means all.
        final String[][] cs = {
                {"",            "الكل"},
                {"new",         "جديد"},
                {"working",     "جاري العمل"},
                {"closed",      "تم الحل"} };
        for (int i = 0; i < cs.length; i++) {
            final String[] c = cs[i];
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
        // lastList and listAll, set just above, are what fillList and the chip and toggle redraws
        // work from.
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
                // The current page is the page= number in the URL, or 1 without one, and that chip
                // is highlighted.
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
        // Three skeleton panels with three grey bars each; bar widths rotate through 70, 100 and
        // 45 percent by (i + j), so panel 0 starts with a 70% bar and panel 1 with a 100% one.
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
                // The spacer keeps a tiny positive weight even beside a 100% bar.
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
        // Login page with an optional red notice above the form and the identity field prefilled
        // with suggest; the forgot link carries the typed identity over to the reset request.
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
        // With a stored session a failed load offers retry, otherwise login.
        if (Qs.hasSession()) showRetry(); else showLogin("", Qs.savedEmail());
    }

    final void showLogs(String s) {
        // A bare query is joined to logs.php; LogsPage draws the answer.
        if (s.startsWith("?")) s = "logs.php".concat(s);
        showLoading("جارٍ تحميل السجل…");
        final String url = s;
        adminFetch(url, new LogsPage(this, url));
    }
    String mode = null;              // current page: "login" | "forgot" | "reset" | "register" | "loading" | "retry" | "notif" …
    private String listUrl = null;   // last list request, kept so "إعادة المحاولة" can replay it

    /**
     * Success callback; async and async3 call it on the UI thread with the Job's return value.
     */
    interface Done { void ok(Object result); }

    // ═══════════════════════════════════════════════════════════════║
    //  NOTIFICATIONS                                                ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showNotifications() {
        // Notifications page drawn from stored items, each [time, title, body, href]. fresh is
        // read before Notif.markRead, so the first fresh entries are still drawn as new while the
        // bell count is cleared.
        mode = "notif";
        List<String[]> list = Notif.items(act);
        int fresh = Notif.unread(act);
        LinearLayout page = newPage("الإشعارات",
                list.isEmpty() ? "مفيش جديد" : ((fresh > 0 ? fresh + " جديد · " : "") + list.size() + " إشعار"),
                new Ui.OnBack() { public void back() { act.go(0, false); } },
                new Runnable() { public void run() { refreshNotifs(); } });
        // Viewing the list == catching up: clear the bell badge now (newest stays highlighted).
        Notif.markRead(act);
        Ui.bellCount = 0;

        if (list.isEmpty()) {
            LinearLayout box = Ui.panel(act);
            box.setGravity(Gravity.CENTER);
            box.setPadding(T.dp(act,16), T.dp(act,30), T.dp(act,16), T.dp(act,30));
            T.fixBar(act, box, 30);
            // Soft rounded icon medallion.
            LinearLayout med = new LinearLayout(act);
            med.setGravity(Gravity.CENTER);
            med.setBackground(T.boxLine(act, 0xFFF2EDFF, 28, 0xFFE3D9FF, 1));
            med.addView(new Icons(act, 24, 0xFF7C3AED),
                    new LinearLayout.LayoutParams(T.dp(act,30), T.dp(act,30)));
            box.addView(med, new LinearLayout.LayoutParams(T.dp(act,56), T.dp(act,56)));
            TextView t1 = T.tv(act, "مفيش إشعارات", 12.5f, 0xFF0F172A, 900);
            t1.setGravity(Gravity.CENTER); t1.setPadding(0, T.dp(act,10), 0, T.dp(act,3));
            box.addView(t1);
            TextView t2 = T.tv(act, "لما يجيلك رد على استفسار أو تتغير حالته هتلاقيه هنا.", 10f, 0xFF64748B, 700);
            t2.setGravity(Gravity.CENTER); box.addView(t2);
            Ui.fullWidth(box, page);
        }

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String groupLabel = null;
        for (int i = 0; i < list.size(); i++) {
            final String[] n = list.get(i);
            // Items whose time starts with today's yyyy-MM-dd in the device's default time zone go
            // under today; a heading is added each time the group changes.
            String grp = n[0].startsWith(today) ? "اليوم" : "قبل كده";
            if (!grp.equals(groupLabel)) { page.addView(Ui.sectionTitle(act, grp)); groupLabel = grp; }
            boolean isNew = i < fresh;

            LinearLayout row = Ui.panel(act);
            row.setBackground(T.boxLine(act, isNew ? 0xFFFBF9FF : 0xFFFFFFFF, 22, isNew ? 0xFF7C3AED : 0x140F172A, isNew ? 2 : 1));
            LinearLayout r = Ui.row(act);
            r.setGravity(Gravity.CENTER_VERTICAL);

            // Type-aware sized icon medallion (reply / new ticket / change).
            int ic = n[1].contains("رد") ? 4
                     : n[1].contains("جديد") && !n[1].contains("رد") ? 17 : 19;
            // The icon and accent are chosen from the title: one for a title mentioning a reply,
            // one for a new item, and a third for anything else.
            int accent = (ic == 4)  ? 0xFF7C3AED
                         : (ic == 17) ? 0xFF16A34A : 0xFF2563EB;
            LinearLayout cell = new LinearLayout(act);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(T.boxLine(act, 0xFFF2EDFF, 14, 0xFFE3D9FF, 1));
            cell.addView(new Icons(act, ic, accent),
                    new LinearLayout.LayoutParams(T.dp(act,20), T.dp(act,20)));
            r.addView(cell, new LinearLayout.LayoutParams(T.dp(act,38), T.dp(act,38)));

            LinearLayout body = new LinearLayout(act);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(0, 0, T.dp(act,14), 0);
            body.addView(T.tv(act, n[1], 11f, 0xFF0F172A, 900));
            if (!n[2].isEmpty()) {
                TextView msg = T.tv(act, n[2], 9.5f, 0xFF64748B, 700);
                msg.setMaxLines(2); msg.setEllipsize(TextUtils.TruncateAt.END); body.addView(msg);
            }
            TextView when = T.tv(act, NotifPanel.when(n[0]), 8.5f, 0xFF94A3B8, 700);
            when.setTextDirection(View.TEXT_DIRECTION_LTR);
            when.setPadding(0, T.dp(act,3), 0, 0);
            body.addView(when);
            r.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
            if (isNew) {   // dot for unread
                View dot = new View(act);
                dot.setBackground(T.boxLine(act, 0xFF7C3AED, 5, 0xFF7C3AED, 0));
                r.addView(dot, new LinearLayout.LayoutParams(T.dp(act,9), T.dp(act,9)));
            }
            Ui.fullWidth(r, row);

            // Only items with a link open a ticket when tapped.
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
                // Clearing redraws the page, which then shows the empty state.
                public void onClick(View v) { Notif.clear(act); showNotifications(); } }), gapLp());
        }
        Ui.fullWidth(actions, page);
        Ui.gap(act, page, 20);
    }

    // ═══════════════════════════════════════════════════════════════║
    //  REGISTRATION                                                 ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showRegister(String err, String name, String email) { showRegister(err, name, email, "", ""); }
    /**
     * Registration form. A message starting with "OK:" shows in green with the prefix removed,
     * anything else in red; name, email, phone and username are refilled from the previous attempt
     * while both passwords start empty.
     */
    private void showRegister(String err, String name, String email, String phone, String user) {
        mode = "register";
        LinearLayout page = newPage("إنشاء حساب", "حساب إيجنت جديد", new Ui.OnBack() {
            public void back() { showLogin("", Qs.savedEmail()); } }, null);
        LinearLayout col = Ui.panel(act);
        if (err != null && err.length() > 0) {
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
        // Second step of a reset: identity, the code from the admins and a new password are
        // checked locally, then sent in two posts to reset_password.php. The first sends action
        // "code" with identity and code and stops if it is not ok; the second sends action
        // "password" with both passwords.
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
            // All three fields must be filled, the password must have at least 6 characters and
            // both passwords must match.
            if (em.isEmpty() || cd.isEmpty() || pw.isEmpty()) { toast("جميع الحقول مطلوبة"); return; }
            if (pw.length() < 6) { toast("كلمة المرور يجب أن تكون 6 أحرف على الأقل"); return; }
            if (!pw.equals(cf)) { toast("كلمتا المرور غير متطابقتين"); return; }
            go.setEnabled(false);
            go.setText("جارٍ التغيير…");
            async(new Job() { public Object run() throws Exception {
                // 1) Verify the code.
                Map<String,String> a = new LinkedHashMap<String,String>();
                a.put("action", "code"); a.put("email", em); a.put("code", cd);
                JSONObject vr = pwPost("reset_password.php", a);
                if (!vr.optBoolean("ok")) return vr;                 // code step failed → show it
                // 2) Set the new password.
                Map<String,String> b = new LinkedHashMap<String,String>();
                b.put("action", "password"); b.put("password", pw); b.put("confirm", cf);
                return pwPost("reset_password.php", b);
            }}, new Done() { public void ok(Object r) {
                JSONObject jo = (JSONObject) r;
                if (jo.optBoolean("ok")) {
                    Qs.saveEmail(em);                                // pre-fill login afterwards
                    showLogin("", em);
                    toast("تم تغيير كلمة المرور، سجّل الدخول");
                } else {
                    // A failure redraws the page with the error and the identity kept.
                    showReset(jo.optString("error", "تعذر تغيير كلمة المرور"), em); } }});
        }});
        Ui.fullWidth(go, page);
    }

    // ═══════════════════════════════════════════════════════════════║
    //  TRANSIENT: retry                                             ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showRetry() {
        // Shown when a load fails while a session exists; the button replays listUrl behind a
        // loading page.
        mode = "retry";
        LinearLayout p = newPage("الاستفسارات", null, null, null);
        LinearLayout c = Ui.panel(act);
        c.addView(T.tv(act, "تعذر تحميل الاستفسارات. تحقق من الإنترنت.", 11f, 0xFF64748B, 700));
        Ui.fullWidth(c, p); Ui.gap(act, p, 10);
        Ui.fullWidth(button("إعادة المحاولة", 0, new View.OnClickListener() { public void onClick(View v) {
            showLoading("جارٍ التحميل…"); openList(listUrl); }}), p);
        mode = "retry";
    }

    // ═══════════════════════════════════════════════════════════════║
    //  ADMIN: settings / users                                      ║
    // ══════════════════════════════════════════════════════════════ ║
    private void showSettings() {
        // Opens settings.php as an admin page with a fixed title.
        showAdminPage("settings.php", "إعدادات الموقع");
    }

    final void showUsers(String url) {
        // A bare query is joined to users.php; UsersPage draws the answer.
        if (url.startsWith("?")) url = "users.php".concat(url);   // bare query → users list
        showLoading("جارٍ تحميل المستخدمين…");
        final String target = url;
        adminFetch(target, new UsersPage(this, target));
    }

    /** True unless one of the sign-in / transient pages is showing (a loading page counts when a session exists). */
    private boolean signedIn() {
        // Examples: mode "detail" is signed in, "login" is not, "loading" counts only while a
        // session is stored, and null never does.
        if (mode == null || mode.equals("login") || mode.equals("register") || mode.equals("forgot")
                || mode.equals("reset") || mode.equals("loading") || mode.equals("retry")) {
            return mode != null && mode.equals("loading") && Qs.hasSession();
        }
        return true;
    }

    /** Whole days since the ticket's date (Cairo time); 0 when unknown or in the future. */
    private int staleDays(Qs.Ticket t) {
        // A date that cannot be read gives 0.
        long at = Sla.parseCairo(Qs.cairoStamp(t.date));
        if (at <= 0L) return 0;
        // Integer division floors the age, so 3.9 days counts as 3; a date in the future also
        // gives 0.
        long days = (System.currentTimeMillis() - at) / 86400000L;
        return days >= 0L ? (int) days : 0;
    }

    private TextView statusBadge(String st) {
        // Closed is red, working amber, and any other status green.
        if (st.equals("closed"))  return Ui.badge(act, statusName(st), 0xFFB91C1C, 0xFFFDECEC, 0xFFF8CACA);
        if (st.equals("working")) return Ui.badge(act, statusName(st), 0xFF9A5B00, 0xFFFDF3E3, 0xFFF6E2BD);
        return Ui.badge(act, statusName(st), 0xFF15803D, 0xFFE9F9EF, 0xFFC9F0D7);
    }

    static String statusName(String st) {
        // Any status other than closed or working reads as new.
        return st.equals("closed") ? "تم الحل"
             : st.equals("working") ? "جاري العمل"
             : "جديد";
    }

    /**
     * Set when the account page was asked for while this screen was not current; onShow reads and
     * clears it.
     */
    public static boolean OPEN_ACCOUNT = false;

    public static boolean OPEN_NOTIF=false;     // فتح قائمة الإشعارات

    public static String OPEN_HREF = null;      // رابط يُفتح مباشرةً في التفاصيل

    /**
     * Latest instance, set by the constructor and by onShow; the static openXFrom helpers act on
     * it.
     */
    static QsScreen CURRENT = null;

    /**
     * roleKey is "admin", "leader", "assistant", "staff", "agent", or "" after wipe; myAvatar is
     * the user's avatar href, "" when there is none.
     */
    private String roleKey = "", myAvatar = "";
    private boolean profileLoaded = false;   // طُلب الملف الشخصي؟ (صفحة منفصلة)

    /* ===== Helpers ===== */

    private void toast(String m){ Toast.makeText(act, m, Toast.LENGTH_LONG).show(); }

    /* ===== Detail ===== */

    private static String ticketKey(String u) {
        // Uses the digits after the first "id=", so "ticket.php?id=42" gives "42"; without one it
        // falls back to the hex hashCode of the whole string, and a null string hashes as "null".
        Matcher m = Pattern.compile("id=(\\d+)")
                .matcher(u == null ? "" : u);
        return m.find() ? m.group(1) : Integer.toHexString(String.valueOf(u).hashCode());
    }

    /* ===== Reply / actions ===== */

    // يرسل أي نموذج: الحقول المخفية + الإضافية + الزر الأساسي، ثم يعيد تحميل القائمة أو التذكرة
    private void submitForm(final Qs.Form f, final Map<String, String> extra, final boolean toList){
        // On a ticket page the work runs under the overlay so the ticket stays visible; elsewhere
        // the loading page replaces the screen.
        final boolean inPlace = "detail".equals(mode);
        if (inPlace) showBusy("جارٍ التنفيذ…");
        else showLoading("جارٍ التنفيذ…");
        final String page = detailUrl;
        async3(new Job(){ public Object run() throws Exception {
            Map<String, String> data = new LinkedHashMap<>(f.hidden);
            if (extra != null) data.putAll(extra);
            // The first button's name and value are sent as the pressed button.
            if (!f.buttons.isEmpty() && !f.buttons.get(0).name.isEmpty())
                data.put(f.buttons.get(0).name, f.buttons.get(0).value);
            Qs.Resp r = Qs.postForm(f.action.isEmpty() ? page : new URL(new URL(page), f.action).toString(), data);
            // A 403 answer is handed back as is; otherwise the list or the ticket is fetched again
            // so the callback draws the new state.
            if (r.code == 403) return r;
            if (toList) return Qs.get(listUrl == null ? "tickets.php" : listUrl);
            return Qs.get(page);
        }}, new Done(){ public void ok(Object o){
            hideBusy();
            Qs.Resp r = (Qs.Resp) o;
            // A rejected request reopens the ticket to get fresh hidden fields.
            if (r.code == 403){
                toast("الطلب غير صالح، حدّث الصفحة وحاول مرة أخرى");
                openDetail(page);
                return;
            }
            if (toList) showList(r); else showDetail(r);
        }}, new Fail(){ public void fail(Exception e){
            hideBusy();
            toast("تعذر الاتصال بالموقع. تحقق من الإنترنت وحاول مرة أخرى.");
            // Only a full-page run still on the loading page is replaced by retry or login; an
            // in-place run keeps the ticket on screen.
            if (!inPlace && mode != null && mode.equals("loading")) showLoginOrRetry();
        }});
    }

    // يجمع قيم الحقول من عناصر الإدخال + الزر الأساسي
    private Map<String, String> values(Qs.Form form, Map<String, Object> inputs){
        // Reads controls back by type: text for an EditText, the field's value for a checked
        // Switch and nothing for an unchecked one, and the picked value from a select's array.
        // Fields with no control are skipped, and the first named button is added last.
        Map<String, String> out = new LinkedHashMap<>();
        for (Qs.Field fd : Qs.fields(form)){
            Object in = inputs.get(fd.name);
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
        // Switch with a violet thumb and a pale violet track.
        Switch s = new Switch(act);
        s.setChecked(on);
        s.setThumbTintList(ColorStateList.valueOf(0xFF7C3AED));
        s.setTrackTintList(ColorStateList.valueOf(0xFFE3D9FF));
        return s;
    }

    private void uploadAvatar(final byte[] data){
        // Without profileForm nothing happens. The image goes under the form's file field name, or
        // "avatar" when it has none, as avatar.jpg with type image/jpeg, together with the hidden
        // fields.
        final Qs.Form f = profileForm;
        if (f == null) return;
        toast("جارٍ رفع الصورة…");
        async(new Job(){ public Object run() throws Exception {
            final String page = Qs.site() + "qs/profile.php";
            Map<String, String> fields = new LinkedHashMap<>(f.hidden);
            String err = Qs.alertError(Qs.postMultipart(
                    f.action.isEmpty() ? page : new URL(new URL(page), f.action).toString(), fields,
                    f.fileField.isEmpty() ? "avatar" : f.fileField, "avatar.jpg", "image/jpeg", data).html);
            if (!err.isEmpty()) return err;
            return Qs.get(page);
        }}, new Done(){ public void ok(Object o){
            if (o instanceof String){ toast((String) o); return; }
            String av = Qs.avatar(((Qs.Resp) o).html);
            // The update counts only when the reloaded profile shows an avatar; the bitmap cache
            // is then cleared so the new photo is fetched instead of an old cached one.
            if (av.isEmpty()){ toast("لم يتم تحديث الصورة. حاول مرة أخرى."); return; }
            myAvatar = av;
            // The reloaded profile now carries the remove form, so the photo can be removed at once.
            for (Qs.Form rf : Qs.forms(((Qs.Resp) o).html)) if (rf.hidden.containsKey("action") && rf.hidden.get("action").contains("remove")) removeForm = rf;
            saveAvatar();
            IMGS.evictAll();
            profileLoaded = true;
            showAccount();
            toast("تم تحديث الصورة");
        }});
    }

    /* ===== شريط الرفع ===== */

    private boolean uploading=false;

    // يحدّث صف جزء واحد: الشارة + شريط التقدم + السطر الفرعي
    private void upSet(int i, String label, int fg, int bg, int line, int pct, String sub, int fill){
        // Out-of-range indexes are ignored. The fill and spacer weights become pct and 100 - pct,
        // never below 0.001, so 60 gives 60 and 40, and 100 leaves the spacer at 0.001.
        if (i < 0 || i >= upChip.size()) return;
        TextView c = upChip.get(i);
        c.setText(label);
        c.setTextColor(fg);
        c.setBackground(T.boxLine(act, bg, 999, line, 1));
        upFill.get(i).setBackground(T.box(act, fill, 99));
        upFill.get(i).setLayoutParams(new LinearLayout.LayoutParams(0, T.dp(act,5), Math.max(0.001f, pct)));
        upSpace.get(i).setLayoutParams(new LinearLayout.LayoutParams(0, T.dp(act,5), Math.max(0.001f, 100 - pct)));
        TextView s = upSub.get(i);
        s.setText(sub);
        s.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // parts[i] = {بداية, نهاية} لكل جزء؛ sent = ما رُفع حتى الآن؛ attempt = رقم المحاولة
    private void uploadProgress(long[][] parts, long sent, int attempt){
        // Each part is [start, end] in bytes of the whole body. A part is done once sent reaches
        // its end, in progress once sent passes its start, and waiting before that. Example: part
        // [1000, 3000] with 2000 sent shows 50%.
        if (!uploading) return;
        for (int i = 0; i < parts.length && i < upChip.size(); i++){
            long from = parts[i][0], to = parts[i][1];
            if (to > 0 && sent >= to){
                upSet(i, "تم", 0xFF15803D, 0xFFE9F9EF, 0xFFC9F0D7, 100, "", 0xFF16A34A);
            } else if (sent > from){
                int pct = to > from ? (int) ((sent - from) * 100 / (to - from)) : 0;
                // From the second attempt on, the sub-line also names the attempt out of 5.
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
        // The EditText's own hint is removed and a right-aligned TextView laid over it takes its
        // place, so the hint stays on the right in right-to-left layout; it shows only while the
        // field is empty.
        et.setHint(null);
        FrameLayout f = new FrameLayout(act);

        f.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        f.addView(et, new FrameLayout.LayoutParams(-1, -2));
        TextView t = T.tv(act, ph, 11.5f, 0xFF9AA5BA, 700);
        t.setPadding(T.dp(act,14), 0, T.dp(act,14), 0);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -1);
        tp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        f.addView(t, tp);
        t.setVisibility(et.length()==0 ? View.VISIBLE : View.GONE);
        final TextView fp = t;
        et.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s){ fp.setVisibility(s.length()==0 ? View.VISIBLE : View.GONE); } });
        return f;
    }

    // بطاقة فيديو يوتيوب: صورة مصغّرة + زر تشغيل، وزر لفتحه في تطبيق يوتيوب

    private View ytCard(final String id){
        // YouTube card: the hqdefault thumbnail under a dark scrim with a play button that opens
        // playYoutube, plus a chip that opens the watch page outside the app.
        LinearLayout card = new LinearLayout(act); card.setOrientation(LinearLayout.VERTICAL);

        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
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
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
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
                        try { Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v="+id));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(it);
                        } catch (Exception e){ toast("تعذر فتح يوتيوب"); }
                    }});
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2, -2);
        op.topMargin = T.dp(act, 6); op.gravity = Gravity.LEFT;
        card.addView(open, op);
        return card;
    }

    void debugUploadPreview(){ // معاينة ثابتة لشريط الرفع (تم / بيكمل مع رسالة إعادة المحاولة / دور) بلا شبكة
        // Needs createUpBox, so it does nothing unless the create page has been built.
        if(createUpBox==null) return;
        beginUploadUi(3);
        upSet(0,"تم",0xFF15803D,0xFFE9F9EF,0xFFC9F0D7,100,"",0xFF16A34A);
        upSet(1,"بيكمل",0xFF9A5B00,0xFFFDF3E3,0xFFF6E2BD,60,
                "النت ضعيف · بيعيد المحاولة تلقائي · محاولة "+L("2 من 5")+" · "+L("60%"),0xFF7C3AED);
        upSet(2,"دور",0xFF5B21B6,0xFFF2EDFF,0xFFE3D9FF,0,"",0xFF7C3AED);
    }

    private void wipe(){

        // Clears the stored session, the saved name, role and avatar preferences, all account and
        // filter fields, the last list and ticket, and the bitmap cache. mode is left as it is;
        // each caller shows the login page right after.
        Qs.clearSession();
        act.getSharedPreferences("xceed",0).edit()
                .remove("prof_name").remove("prof_role").remove("prof_av").apply();
        staff=false; roleLabel=""; roleKey=""; userName=""; statusChip=""; query="";
        profileLoaded=false; profileForm=null; removeForm=null; myAvatar="";

        detail=null; lastList=null; listUrl=null; detailUrl=null; pickedBytes=null;
        IMGS.evictAll();
    }

    /* ===== Activity hooks ===== */

    @Override public boolean onBack(){
        // Returns true when it handled back: ticket and create go to the list, the sign-in
        // sub-pages to login, an admin sub-page to the dashboard and the dashboard to the list.
        // Any other mode, or none, is left to the caller.
        if (mode == null) return false;
        if (mode.equals("detail") || mode.equals("create")){ openList(listUrl); return true; }
        if (mode.equals("register") || mode.equals("forgot") || mode.equals("reset")){
            showLogin("", Qs.savedEmail()); return true; }
        if (mode.startsWith("admin_")){ showAdmin(); return true; }
        if (mode.equals("admin")){
            showLoading("جارٍ التحميل…"); openList(null); return true;
        }
        return false;
    }

    @Override public void onShow(){
        // Pending requests from the static helpers come first. A pending ticket is consumed even
        // without a session; a pending account opens only when mode is already set, otherwise the
        // normal first load follows. After that an existing page is kept as it is, and only a
        // first visit loads the list or login.
        CURRENT = this;

        if (OPEN_HREF != null){ String h=OPEN_HREF; OPEN_HREF=null;
            if (Qs.hasSession()){ openDetail(h); return; } }
        if (OPEN_ACCOUNT){ OPEN_ACCOUNT = false; if (mode != null){ openAccountNow(); return; } }
        if (OPEN_NOTIF){ OPEN_NOTIF = false; showNotifications(); return; }
        if (mode != null) return; // الشاشة معروضة بالفعل: لا إعادة تحميل
        if (Qs.hasSession()){ showLoading("جارٍ التحميل…"); openList(null); }
        else showLogin("", Qs.savedEmail());
    }

    public void pendingFlushed(){

        // Reloads the open ticket so replies sent from the queue show as real ones.
        if ("detail".equals(mode) && detailUrl != null) openDetail(detailUrl);
    }

    @Override public void onHide(){}

    @Override public View view(){
        // The layout is built once and reused on later calls.
        if (shell != null) return shell;
        root = new FrameLayout(act); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        shell = new Ui.Box(act); shell.setOrientation(LinearLayout.VERTICAL); shell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // شريط الرأس: شعار + عنوان + شارات
        headBox = new Ui.Box(act); headBox.setOrientation(LinearLayout.HORIZONTAL); headBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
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

        tabsBox = new Ui.Box(act); tabsBox.setOrientation(LinearLayout.HORIZONTAL); tabsBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tabsBox.setGravity(Gravity.CENTER_VERTICAL); tabsBox.setBackgroundColor(0xFFFFFFFF);
        // بلا خط فاصل
        tabsBox.setPadding(T.dp(act,16), T.dp(act,10), T.dp(act,16), T.dp(act,6));
        shell.addView(tabsBox, new LinearLayout.LayoutParams(-1,-2));

        // root takes all space left under the header and tabs.
        shell.addView(root, new LinearLayout.LayoutParams(-1, 0, 1));
        refreshChrome();
        return shell;
    }

    /** A wrapping row layout: places children side by side (mirrored for RTL) and wraps them onto new rows as width runs out. */
    static class Flow extends ViewGroup {
        final int gap;

        Flow(Context c, int gapDp) {
            super(c);
            gap = T.dp(c, gapDp);
        }

        /** Breaks the children into rows for a given width; each row is {first index, end index, row height}. */
        private int[][] rows(int maxW) {
            List<int[]> out = new ArrayList<>();
            int start = 0, rowW = 0, rowH = 0, n = getChildCount();
            for (int i = 0; i < n; i++) {
                View child = getChildAt(i);
                int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
                // A child starts a new row only when the row already holds something and adding it
                // would pass maxW, so a child wider than maxW still gets a row of its own.
                // Example: maxW 100, gap 10 and widths 40, 40, 40 give rows [0, 2) and [2, 3).
                if (rowW > 0 && rowW + gap + cw > maxW) {
                    out.add(new int[]{start, i, rowH});
                    start = i;
                    rowW = 0;
                    rowH = 0;
                }
                rowW += (rowW == 0 ? 0 : gap) + cw;
                rowH = Math.max(rowH, ch);
            }
            out.add(new int[]{start, n, rowH});
            return out.toArray(new int[0][]);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int maxW = r - l;
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int y = 0;
            for (int[] row : rows(maxW)) {
                int x = 0;
                for (int i = row[0]; i < row[1]; i++) {
                    View child = getChildAt(i);
                    int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
                    // Right-to-left rows start from the right edge by mirroring x.
                    int cx = rtl ? maxW - x - cw : x;
                    child.layout(cx, y, cx + cw, y + ch);
                    x += cw + gap;
                }
                y += row[2] + gap;
            }
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            int w = MeasureSpec.getSize(ws);
            // Children are measured with the parent's spec, and the height is the sum of row
            // heights plus one gap between rows.
            for (int i = 0; i < getChildCount(); i++) measureChild(getChildAt(i), ws, hs);
            int[][] rows = rows(w);
            int totalH = 0;
            for (int i = 0; i < rows.length; i++) totalH += rows[i][2] + (i > 0 ? gap : 0);
            setMeasuredDimension(resolveSize(w, ws), resolveSize(totalH, hs));
        }
    }

    /** Donut chart: one coloured arc segment per value, with a label in the hole. */
    static class Donut extends View {
        /**
         * colors and vals are matched by index; center is drawn in the hole.
         */
        private final int[] colors, vals;
        private final String center;

        Donut(Context c, int[] colors, int[] vals, String center) {
            super(c);
            this.colors = colors;
            this.vals = vals;
            this.center = center;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Inset and stroke width are both 15% of the smaller side.
            float pad = Math.min(w, h) * 0.15f;
            RectF oval = new RectF(pad, pad, w - pad, h - pad);
            Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(Math.min(w, h) * 0.15f);
            int total = 0;
            for (int v : vals) total += v;
            // With a total of 0 nothing is drawn, not even the label.
            if (total <= 0) return;
            float start = -90;
            for (int i = 0; i < vals.length; i++) {
                if (vals[i] <= 0) continue;
                // Each value gets its share of 360 degrees, starting at the top; values 2, 1 and 1
                // sweep 180, 90 and 90, each drawn 3 degrees shorter but never under 1.5.
                float sweep = 360f * vals[i] / total;
                arc.setColor(colors[i % colors.length]);
                // slightly under-sweep for a small gap between segments
                canvas.drawArc(oval, start, Math.max(sweep - 3f, 1.5f), false, arc);
                start += sweep;
            }
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setColor(0xFF0F172A);
            txt.setTextAlign(Paint.Align.CENTER);
            txt.setTypeface(T.font(getContext(), 900));
            txt.setTextSize(Math.min(w, h) * 0.23f);
            // The baseline is moved down by about a third of the text size so the label sits
            // visually centred.
            canvas.drawText(center, w / 2f, h / 2f + txt.getTextSize() * 0.34f, txt);
        }
    }
}
