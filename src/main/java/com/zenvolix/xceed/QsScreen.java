package com.zenvolix.xceed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QsScreen implements Screen {
    private interface Job { Object run() throws Exception; }
    interface Done { void ok(Object r); }
    static QsScreen CURRENT;
    /**
     * With the default entry size, this holds at most 24 bitmaps.
     */
    static final LruCache<String,Bitmap> IMGS = new LruCache<>(24);
    public static boolean OPEN_ACCOUNT = false, OPEN_NOTIF = false; public static String OPEN_HREF = null;

    final MainActivity act; private FrameLayout root; private LinearLayout shell, headBox, tabsBox, listBox;
    private View busy;
    private String userName = "", roleKey = "";
    String userQuery = "";
    String logType = "", logQuery = ""; // فلتر سجل النشاط
    private String myAvatar = ""; private Qs.Form profileForm = null; private Qs.Form removeForm = null;
    private boolean profileLoaded = false;
    String mode = null;
    private boolean staff = false; private String roleLabel = "";
    private String query = "", statusChip = "";
    private Qs.Resp lastList; private String softHtml;
    private String listUrl = null, detailUrl = null, softDetail = null; private Qs.Detail detail;
    private Qs.Resp lastDetailResp; private String lastShownMode; private List<Qs.Ticket> listAll;
    private LinearLayout hdBadgeBox; private TextView hdSub, hdTitle;
    private boolean onlineWired = false;
    private final Online.Chg onlineChg = new Online.Chg() {
        @Override
        public void chg(final boolean online) {
            // A connectivity change redraws the detail view, but only while it is showing and a
            // response is cached.
            if ("detail".equals(QsScreen.this.mode) && QsScreen.this.lastDetailResp != null) QsScreen.this.showDetail(QsScreen.this.lastDetailResp);
        }
    };
    private String composerDraft = "";
    private ImageView composerPrev; private LinearLayout composerPrevBox; private TextView composerPrevName;
    private byte[] pickedBytes; private String pickedMime, pickedName;
    private final List<byte[]> createImgs = new ArrayList<>();
    private final List<String> createNames = new ArrayList<>(), createMimes = new ArrayList<>();
    private static final int MAX_CREATE_IMGS = 5;
    private LinearLayout createImgRow; private TextView createImgCount; private HorizontalScrollView createImgScroll;
    private Runnable createPick; private LinearLayout createUpBox; private TextView upNote;
    private boolean uploading = false;
    private final List<TextView> upChip = new ArrayList<>();
    private final List<View> upFill = new ArrayList<>();
    private final List<View> upSpace = new ArrayList<>();
    private final List<TextView> upSub = new ArrayList<>();
    private Runnable pullDone;
    private boolean fromCache = false; private long cacheAgo = 0L;
    private boolean groupOn = false, optsOpen = false;
    private String adminPage = "";

    /**
     * Each new screen replaces CURRENT, so it always points at the latest instance.
     */
    public QsScreen(MainActivity act) { this.act = act; Qs.init(act); CURRENT = this; }
    /**
     * Anything starting with "http", including https, is kept as is; relative hrefs are resolved
     * under the qs base.
     */
    private String abs(String h) { return h.startsWith("http") ? h : "https://xceed.example/qs/" + h; }
    final TextView actChip(String t, int fg, int bg, int border, android.view.View.OnClickListener c) {
        TextView tv = this.chip(t, fg, bg, border, c);
        tv.setPadding(T.dp(this.act,14.0F), T.dp(this.act,8.0F), T.dp(this.act,14.0F), T.dp(this.act,8.0F));
        tv.setMinWidth(T.dp(this.act,54.0F)); return tv;
    }
    final void addPager(LinearLayout col, String html, String cur, final Done go) {
        // No pager row is drawn when the page has no links. p[0] is passed to go and p[1] is the
        // label.
        java.util.List<String[]> pg = Qs.pages(html); if (pg.isEmpty()) return;
        LinearLayout row = Ui.row(this.act);
        for (final String[] p : pg) {
            TextView b = this.chip(p[1], 0xFF5B21B6, 0xFFFFFFFF, 0xFFE3D9FF, new android.view.View.OnClickListener() {
                public void onClick(android.view.View w) { go.ok(p[0]); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMarginStart(T.dp(act,8.0F)); row.addView(b, lp);
        }
        Ui.fullWidth(row, col);
    }

    private void adminAnnouncements(LinearLayout col, String page, String html) {
        List<Qs.Form> fs = Qs.forms(html); Qs.Form add = null;
        // Only the first form carrying a hidden "add" field becomes the add editor.
        for (Qs.Form f : fs) if (f.hidden.containsKey("add")) { add = f; break; }
        if (add != null) this.adminEditor(col, add, page, "إضافة تحديث");
        col.addView(Ui.sectionTitle(this.act, "التحديثات"));
        for (String[] cb : Qs.blocks(html, "ticket-card")) {
            String b = cb[1];
            String t = Qs.text(Qs.first(b, "(?is)<strong[^>]*>(.*?)</strong>"));
            String body = Qs.text(Qs.first(b, "(?is)<p[^>]*>(.*?)</p>"));
            String date = Qs.text(Qs.first(b, "(?is)<small[^>]*>(.*?)</small>"));
            final Qs.Form del = formWith(b, "delete"), ed = formWith(b, "edit");
            // Blocks with neither a title nor a delete form are skipped.
            if (t.isEmpty() && del == null) continue;
            LinearLayout card = Ui.panel(this.act);
            TextView tt = T.tv(this.act, t, 11.5F, 0xFF0F172A, 900); tt.setMaxLines(2); tt.setEllipsize(TextUtils.TruncateAt.END);
            Ui.fullWidth(tt, card);
            if (!body.isEmpty()) { TextView bt = T.tv(this.act, body, 9.5F, 0xFF64748B, 700); bt.setMaxLines(3); bt.setEllipsize(TextUtils.TruncateAt.END); bt.setPadding(0, T.dp(this.act,5.0F), 0, 0); Ui.fullWidth(bt, card); }
            if (!date.isEmpty()) { TextView dt = T.tv(this.act, date, 8.5F, 0xFF94A3B8, 700); dt.setPadding(0, T.dp(this.act,7.0F), 0, 0); Ui.fullWidth(dt, card); }
            LinearLayout act = Ui.row(this.act); act.setPadding(0, T.dp(this.act,11.0F), 0, 0);
            if (ed != null) { act.addView(chipRowAction("تعديل", false, new android.view.View.OnClickListener() {
                public void onClick(android.view.View w) { adminDialog(ed, page, "تعديل التحديث", new Runnable() { public void run() { showAdminPage(page, null); } }); }
            })); }
            if (del != null) { act.addView(chipRowAction("حذف", true, new android.view.View.OnClickListener() {
                // Delete posts the form with no extra fields, then reloads the page.
                public void onClick(android.view.View w) { adminSubmit(del, new java.util.LinkedHashMap<String,String>(), page, new Runnable() { public void run() { showAdminPage(page, null); } }); }
            }), gapLp()); }
            Ui.fullWidth(act, card); Ui.fullWidth(card, col); Ui.gap(this.act, col, 9.0F);
        }
    }

    // === بوابة الموقع ===
    private String cardLogo = ""; private List<String[]> cardRows; private boolean cardLoaded = false;
    private void adminCards(LinearLayout col, final String page, String html) {
        // The first form whose markup contains title[] is taken as the cards form.
        Qs.Form f = null; for (Qs.Form g : Qs.forms(html)) if (g.raw.contains("title[]")) { f = g; break; }
        final Qs.Form frm = f;
        if (frm == null) { adminPageEmpty(col, "تعذر قراءة الكروت من الصفحة."); return; }
        // Rows are parsed from the page only once. Moves, adds and deletes edit cardRows and
        // redraw from it, and only a successful save resets cardLoaded. Row slots are: 0 icon, 1
        // title, 2 desc, 3 url, 4 color, 5 status, 6 visible ("1" or "").
        if (!cardLoaded) {
            cardRows = new ArrayList<>();
            cardLogo = Qs.attr(Qs.first(frm.raw, "(?is)(<input[^>]*name=\"logo_url\"[^>]*>)"), "value");
            java.util.List<String> ic = arr(frm.raw, "icon[]"), ti = arr(frm.raw, "title[]"), de = arr(frm.raw, "desc[]"), ur = arr(frm.raw, "url[]");
            java.util.List<String[]> co = sel(frm.raw, "color[]"), st = sel(frm.raw, "status[]");
            java.util.List<String> vi = arrChecks(frm.raw, "visible[]");
            // The number of cards follows title[]. Shorter color/status/visible lists fill the
            // missing slots with "".
            for (int i = 0; i < ti.size(); i++) cardRows.add(new String[]{ at(ic,i), ti.get(i), at(de,i), at(ur,i), (co.size()>i?co.get(i)[0]:""), (st.size()>i?st.get(i)[0]:""), (vi.size()>i && vi.get(i).equals("1") ? "1" : "") });
            cardLoaded = true;
        }
        // لوجو البوابة + حفظ
        LinearLayout lp = Ui.panel(this.act); lp.addView(Ui.label(this.act, "لوجو البوابة"));
        final EditText logo = this.edit("رابط اللوجو (https://...) أو سيبه فاضي للوجو الحالي", 1, false, true); logo.setText(cardLogo);
        Ui.fullWidth(logo, lp); Ui.fullWidth(lp, col); Ui.gap(this.act, col, 10.0F);
        col.addView(Ui.sectionTitle(this.act, "الكروت (" + cardRows.size() + ")"));
        final List<Runnable> grab = new ArrayList<>();
        for (int i = 0; i < cardRows.size(); i++) {
            final int idx = i; final String[] w = cardRows.get(i);
            LinearLayout card = Ui.panel(this.act);
            LinearLayout head = Ui.row(this.act);
            head.addView(T.tv(this.act, (i+1) + ". " + (w[1].isEmpty() ? "كارت جديد" : w[1]), 11.0F, 0xFF0F172A, 900), new LinearLayout.LayoutParams(0, -2, 1));
            final Switch sv = this.sw("1".equals(w[6]));
            head.addView(sv); Ui.fullWidth(head, card);
            final EditText t = this.edit("الاسم", 1, false, false); t.setText(w[1]); final EditText d = this.edit("الوصف", 1, false, false); d.setText(w[2]);
            final EditText u = this.edit("الرابط", 1, false, true); u.setText(w[3]);
            final EditText ic = this.edit("الأيقونة", 1, false, false); ic.setText(w[0]);
            Ui.gap(this.act, card, 8.0F); Ui.fullWidth(t, card);
            Ui.gap(this.act, card, 8.0F); Ui.fullWidth(d, card);
            Ui.gap(this.act, card, 8.0F); Ui.fullWidth(u, card);
            Ui.gap(this.act, card, 8.0F); Ui.fullWidth(ic, card);
            LinearLayout row = Ui.row(this.act); row.setPadding(0, T.dp(this.act,10.0F), 0, 0);
            row.addView(this.actChip("فوق", 0xFF64748B, 0xFFFFFFFF, 0x140F172A, new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
                // The first card cannot move up and the last cannot move down; each move redraws
                // the page.
                if (idx == 0) return; Collections.swap(cardRows, idx, idx-1); showAdminPage(page, null); } }));
            row.addView(this.actChip("تحت", 0xFF64748B, 0xFFFFFFFF, 0x140F172A, new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
                if (idx >= cardRows.size()-1) return; Collections.swap(cardRows, idx, idx+1); showAdminPage(page, null); } }), gapLp());
            row.addView(this.actChip("حذف", 0xFFB91C1C, 0xFFFFFFFF, 0xFFF8CACA, new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
                // The card is removed only after confirmation, then the page redraws.
                confirm("تحذف الكارت ده؟", "حذف", new Runnable() { public void run() { cardRows.remove(idx); showAdminPage(page, null); } }); } }), gapLp());
            Ui.fullWidth(row, card); Ui.fullWidth(card, col); Ui.gap(this.act, col, 9.0F);
            // نسخ قيم الحقول الحالية إلى صف الكارت
            w[1] = t.getText().toString(); w[2] = d.getText().toString(); w[3] = u.getText().toString(); w[0] = ic.getText().toString(); w[6] = sv.isChecked() ? "1" : "";
            // نفس النسخ وقت الحفظ عشان التعديلات اللي اتكتبت بعد الرسم
            grab.add(new Runnable() { public void run() {
                w[1] = t.getText().toString(); w[2] = d.getText().toString(); w[3] = u.getText().toString(); w[0] = ic.getText().toString(); w[6] = sv.isChecked() ? "1" : ""; } });
        }
        LinearLayout arow = Ui.row(this.act);
        arow.addView(this.actChip("إضافة كارت", 0xFF5B21B6, 0xFFFFFFFF, 0xFFE3D9FF, new android.view.View.OnClickListener() {
            // A new card starts visible, with purple color and available status.
            public void onClick(android.view.View v) { cardRows.add(new String[]{"","","","","purple","available","1"}); showAdminPage(page, null); } }));
        Ui.fullWidth(arow, col); Ui.gap(this.act, col, 12.0F);
        LinearLayout save = Ui.panel(this.act);
        TextView sb = this.button("حفظ وتطبيق على البوابة", 0, new android.view.View.OnClickListener() { public void onClick(android.view.View w) {
            // Typed values are copied into the rows before the payload is built; otherwise edits
            // made after drawing would be lost.
            for (Runnable g : grab) g.run();
            java.util.Map<String,String> ex = new java.util.LinkedHashMap<>(); ex.put("logo_url", logo.getText().toString());
            for (int i = 0; i < cardRows.size(); i++) { String[] ww = cardRows.get(i);
                // visible[i] is sent only for checked rows, matching how a checked checkbox is
                // posted. Indices follow the current row order.
                if (!ww[6].isEmpty()) ex.put("visible["+i+"]", ww[6]); ex.put("icon["+i+"]", ww[0]); ex.put("title["+i+"]", ww[1]);
                ex.put("desc["+i+"]", ww[2]); ex.put("url["+i+"]", ww[3]);
                // Empty color and status fall back to the same defaults a newly added card gets.
                ex.put("color["+i+"]", ww[4].isEmpty() ? "purple" : ww[4]); ex.put("status["+i+"]", ww[5].isEmpty() ? "available" : ww[5]); }
            // Clearing cardLoaded makes the next draw reparse the saved page from the server.
            adminSubmit(frm, ex, page, new Runnable() { public void run() { cardLoaded = false; showAdminPage(page, null); } }); } });
        save.addView(sb, new LinearLayout.LayoutParams(-1,-2));
        Ui.fullWidth(save, col);
    }

    // === حوار تحرير متعدد الحقول ===
    private void adminDialog(final Qs.Form frm, final String page, final String title, final Runnable done) {
        LinearLayout col = Ui.column(this.act, 2, 2);
        final Map<String, Object> controls = this.buildFields(col, frm);
        ScrollView sc = Ui.scroller(this.act); sc.addView(col);
        new AlertDialog.Builder(this.act).setTitle(title).setView(sc)
            .setPositiveButton("حفظ", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { adminSubmit(frm, values(frm, controls), page, done); } })
            .setNegativeButton("إلغاء", null).show();
    }

    // === محرر نموذج واحد (التحديثات) ===
    private void adminEditor(LinearLayout col, final Qs.Form frm, final String page, String title) {
        LinearLayout panel = Ui.panel(this.act);
        if (title != null && !title.isEmpty()) panel.addView(Ui.sectionTitle(this.act, title));
        final Map<String, Object> controls = this.buildFields(panel, frm);
        Ui.gap(this.act, panel, 13.0F);
        // The label comes from the form's first button, and "حفظ" is used when there is none or it
        // cleans to empty.
        String label = frm.buttons.isEmpty() ? "حفظ" : clean(frm.buttons.get(0).label);
        panel.addView(this.button(label.isEmpty() ? "حفظ" : label, 0, new android.view.View.OnClickListener() {
            public void onClick(android.view.View w) { adminSubmit(frm, values(frm, controls), page, new Runnable() { public void run() { showAdminPage(page, null); } }); }
        }), new LinearLayout.LayoutParams(-1, -2));
        Ui.fullWidth(panel, col); Ui.gap(this.act, col, 10.0F);
    }

    private void adminDenied() {
        LinearLayout col = this.newPage("الإدارة", null, null, null);
        LinearLayout b = Ui.panel(this.act);
        b.addView(T.tv(this.act, "هذه الصفحة للأدمن فقط أو تعذر تحميلها.", 11.0F, 0xFF64748B, 700));
        Ui.fullWidth(b, col);
    }

    // جلب صفحة إدارة (GET فقط - الروابط اللي بتمسح أو بتنفذ إجراء مرفوضة)
    private void adminFetch(String p, final Done then) {
        String lo = p.toLowerCase();
        // Checked before any request, case-insensitively and by substring. Any path containing
        // these words, e.g. "banner", is refused and shows the denied page.
        if (lo.contains("delete") || lo.contains("clear") || lo.contains("ban") || lo.contains("action=")) { adminDenied(); return; }
        // Absolute URLs are kept, a leading "/" resolves against the site root, and anything else
        // resolves under /admin/.
        final String url = p.startsWith("http") ? p : (p.startsWith("/") ? "https://xceed.example" : "https://xceed.example/admin/") + p;
        this.async(new Job() { public Object run() throws Exception { return Qs.get(url); } },
            new Done() { public void ok(Object r) {
                // The pull indicator is stopped before branching, so it ends on both the
                // signed-out path and the normal path.
                QsScreen.this.finishPull(); Qs.Resp rp = (Qs.Resp)r;
                // On an expired session the local state is wiped and the login is shown with the
                // saved email; then is never called.
                if (rp.signedOut()) { QsScreen.this.wipe(); QsScreen.this.showLogin("انتهت الجلسة، سجّل الدخول من جديد", Qs.savedEmail()); return; }
                then.ok(rp);
            } });
    }

    // عزل نص LTR داخل سطر عربي
    static String L(String s) { return "\u2066" + s + "\u2069"; }
    // تنسيق تاريخ/وقت (مع ص/م) للعرض من اليمين لليسار
    static String S(String s) {
        if (s == null || s.isEmpty()) return "";
        // A string that already starts with U+200F has been through this method, so it is returned
        // unchanged; this makes repeated formatting harmless.
        if (s.charAt(0) == 0x200f) return s;
        int sp = s.lastIndexOf(' ');
        if (sp > 0) { String last = s.substring(sp + 1);
            if (last.equals("ص") || last.equals("م")) { String pre = s.substring(0, sp);
                int sp2 = pre.lastIndexOf(' ');
                if (sp2 > 0) { String a = pre.substring(0, sp2).replaceAll("[^0-9A-Za-z]+$", "").trim(); String b = pre.substring(sp2 + 1);
                    // Splits a date, a time and a trailing ص/م marker. For example, "2024-01-05,
                    // 3:15 م" gives a = "2024-01-05" (trailing comma stripped) and b = "3:15".
                    // Each part is isolated, joined by no-break spaces, and the whole is led by an
                    // RLM.
                    if (!a.isEmpty() && b.matches(".*\\d.*")) return "\u200f" + L(a) + "\u00A0" + L(b) + "\u00A0" + last; }
                // Reached when the part before the marker has no inner space, or when a is empty
                // or b has no digit. The whole prefix is then isolated as one LTR run before the
                // marker.
                return "\u200f" + L(pre) + "\u00A0" + last; }
            // Without an ص/م marker, the string is split only when the prefix is exactly
            // yyyy-mm-dd and the tail has a digit, e.g. "2024-01-05 14:30".
            if (last.matches(".*\\d.*") && s.substring(0, sp).matches("\\d{4}-\\d{2}-\\d{2}"))
                return "\u200f" + L(s.substring(0, sp)) + "\u00A0" + L(last); }
        // Fallback: the whole string becomes one isolated LTR run inside a right-to-left line.
        return "\u200f" + L(s);
    }
}
