package com.zenvolix.xceed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * شاشة الاستفسارات: تسجيل الدخول → قائمة التذاكر → فتح تذكرة → تفاعل.
 * كل إرسال نموذج يسبقه تحميل الصفحة لأخذ رمز CSRF.
 */
public class QsScreen implements Screen {

    final MainActivity act;
    private FrameLayout root;
    private View busy;
    private Runnable pullDone;// يُستدعى مرة واحدة لإنهاء مؤشر السحب
    private TextView upNote;           // ملاحظة حالة الصورة داخل كارت الإنشاء
    private LinearLayout createUpBox;  // كارت "إرفاق صورة"
    private HorizontalScrollView createImgScroll; // الصف الأفقي للصور المختارة
    private List<Qs.Ticket> listAll; // آخر قائمة تذاكر (للبحث المحلي)
    private String query = "";                // نص البحث الحالي
    private String statusChip = "";           // فلتر الشارة الملوّنة ("" = الكل)
    private LinearLayout listBox; // الحاوية الداخلية للقائمة (لإعادة البناء عند البحث)
    private boolean staff = false;
    private boolean uploading = false; // أثناء رفع الصور
    private boolean groupOn = false;   // وضع "المجموعات": تجميع القائمة حسب الحالة

    // ===== Busy =====
    // أزل مؤشر التحميل الفوقي.
    private void hideBusy() {
        // busy is reset so a repeated call is a no-op.
        if (busy != null) { root.removeView(busy); busy = null; }
    }

    // ===== Async =====
    interface Done { void ok(Object result); }

    private interface Job { Object run() throws Exception; }

    /**
     * The field is cleared before the callback runs, so a second or re-entrant call finds null and
     * does nothing.
     */
    private void finishPull() {
        Runnable r = pullDone;
        pullDone = null;
        if (r != null) r.run();
    }

    // ===== Login / Register / Logout =====
    private void doLogin(final TextView btn, final String email, final String pass) {
        if (!email.isEmpty() && !pass.isEmpty()) {
            btn.setEnabled(false);
            btn.setText("\u062c\u0627\u0631\u064d \u0627\u0644\u062f\u062e\u0648\u0644\u2026");
            async(new Job() { public Object run() throws Exception {
                Qs.Resp page = Qs.get("login.php");
                // An already active session returns the page without posting. The callback then
                // treats it as a successful login.
                if (!page.signedOut()) return page; // الجلسة ما زالت قائمة
                Map<String, String> m = new LinkedHashMap<>();
                m.put("email", email);
                m.put("password", pass);
                // The token must come from the page fetched just above in the same job, so the GET
                // always precedes the POST.
                m.put("csrf_token", Qs.csrf(page.html));
                return Qs.postForm("https://qs-portal.example/qs/login.php", m);
            }}, new Done() { public void ok(Object o) {
                Qs.Resp r = (Qs.Resp) o;
                btn.setEnabled(true);
                btn.setText("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644");
                // Success needs both a signed-in page and a status under 400. Credentials are
                // stored only on this path.
                if (!r.signedOut() && r.code < 400) {
                    Qs.saveEmail(email);
                    Qs.saveCreds(email, pass);
                    readRole(r.html);
                    showLoading("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026");
                    openList(null);
                    return;
                }
                String msg = Qs.message(r.html);
                // The page's own message wins. Without one, a 403 gets its own text and every
                // other failure shares one.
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

    private void doLogout() {
        // Credentials are cleared before the request. Request errors are swallowed, so the
        // callback still wipes state and returns to login.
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
        if (!name.isEmpty() && !email.isEmpty() && !pass.isEmpty()) {
            // The phone is optional. A non-empty phone that normPhone turns into "" stops
            // registration.
            final String phone = phoneRaw.isEmpty() ? "" : normPhone(phoneRaw);
            if (!phoneRaw.isEmpty() && phone.isEmpty()) {
                toast("\u0631\u0642\u0645 \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d (\u0645\u062b\u0627\u0644: 01012345678)");
                return;
            }
            // The username is optional. When given, it must be 3–20 characters of letters, digits,
            // dot, underscore or hyphen.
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
                Qs.Resp page = Qs.get("register.php");
                String token = Qs.csrf(page.html);
                // With no token the page is returned unposted, and the same callback handles it as
                // a result.
                if (token.isEmpty()) return page;
                Map<String, String> m = new LinkedHashMap<>();
                m.put("name", name);
                m.put("email", email);
                m.put("phone", phone);
                m.put("username", user);
                m.put("password", pass);
                m.put("confirm", conf);
                m.put("csrf_token", token);
                return Qs.postForm("https://qs-portal.example/qs/register.php", m);
            }}, new Done() { public void ok(Object o) {
                Qs.Resp r = (Qs.Resp) o;
                String msg = Qs.message(r.html);
                // Success is judged by the marker text in the returned HTML, not by the status
                // code.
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
                // The form is reopened with the entered values except the two password fields.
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
        e.setHintTextColor(-6642246);
        e.setTextColor(-15788246);
        e.setTypeface(T.font(act, 700));
        e.setTextSize(14.0f);
        e.setBackground(T.boxLine(act, -460033, 12.0f, -1844737, 1.0f));
        e.setPadding(T.dp(act, 12.0f), T.dp(act, 11.0f), T.dp(act, 12.0f), T.dp(act, 11.0f));
        // 131072 is InputType.TYPE_TEXT_FLAG_MULTI_LINE, added to whatever class the caller
        // passes.
        e.setInputType((multiLine ? 131072 : 0) | inputType);
        // 3 and 4 are View.TEXT_DIRECTION_LTR and TEXT_DIRECTION_RTL.
        e.setTextDirection(ltr ? 3 : 4);
        // 48 is Gravity.TOP for multi-line fields and 16 is CENTER_VERTICAL otherwise, each
        // combined with 5 (Gravity.RIGHT).
        e.setGravity((multiLine ? 48 : 16) | 5);
        e.setLayoutDirection(1);
        e.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean hasFocus) {
            View field = (EditText) v;
            if (hasFocus) {
                field.setBackground(T.boxLine(act, -1, 12.0f, -8635667, 1.5f));
                T.glow(field, 4.0f);
            } else {
                field.setBackground(T.boxLine(act, -460033, 12.0f, -1844737, 1.0f));
                field.setElevation(0.0f);
            }
        }});
        if (multiLine) { e.setMinLines(4); e.setMaxLines(10); }
        else e.setSingleLine(true);
        // نص + كلمة مرور → إخفاء الأحرف
        if ((inputType & 0xf) == 1 && (inputType & 0xff0) == 128)
            e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        return e;
    }

    private void editDialog(final Qs.Form f, Qs.Reply reply) {
        final EditText e = edit("", 1, true, false);
        // Prefers the form's current message value and falls back to the reply's text when the
        // form has no such field.
        e.setText(f.textValue.containsKey("message") ? (String) f.textValue.get("message") : reply.text);
        new AlertDialog.Builder(act).setTitle("\u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0631\u062f").setView(e)
                .setPositiveButton("\u062d\u0641\u0638 \u0627\u0644\u062a\u0639\u062f\u064a\u0644", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        Map<String, String> extra = new LinkedHashMap<>();
                        extra.put("message", e.getText().toString());
                        submitForm(f, extra, false);
                    }
                }).setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null).show();
    }

    private void endUploadUi() {
        uploading = false;
        // Each view is null-checked because the create card may not have been built yet.
        if (createUpBox != null) createUpBox.setVisibility(8);
        if (upNote != null) upNote.setVisibility(8);
        if (createImgScroll != null) createImgScroll.setVisibility(0);
    }

    // ===== Admin =====
    // ينسخ قائمة المستخدمين (CSV) إلى الحافظة.
    final void exportUsers() {
        toast("\u062c\u0627\u0631\u064d \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0642\u0627\u0626\u0645\u0629\u2026");
        async(new Job() { public Object run() throws Exception {
            return Qs.get("https://qs-portal.example/admin/export_users.php");
        }}, new Done() { public void ok(Object o) {
            String html = ((Qs.Resp) o).html;
            // A null body becomes "", which the check below treats as a failed export.
            String csv = html == null ? "" : html.trim();
            // صفحة HTML بدل CSV تعني فشل التصدير
            if (!csv.isEmpty() && !csv.toLowerCase().startsWith("<!doctype") && !csv.toLowerCase().startsWith("<html")) {
                ((ClipboardManager) act.getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("users.csv", csv));
                // Counts lines minus the header. "h\na\nb" splits into 3, giving 2. The body was
                // trimmed, so a trailing newline adds no line.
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
        if (listBox == null) return;
        listBox.removeAllViews();
        List<Qs.Ticket> all = listAll;
        if (all == null) all = new ArrayList<>();
        // matches receives the query already trimmed and lower-cased.
        String q = query == null ? "" : query.trim().toLowerCase();
        String[] keys = {"new", "working", "closed"};
        String[] heads = {"\u062c\u062f\u064a\u062f", "\u062c\u0627\u0631\u064a \u0627\u0644\u0639\u0645\u0644",
                "\u062a\u0645 \u0627\u0644\u062d\u0644"};
        // Grouping applies only with no status chip selected. With a chip there is a single pass.
        boolean grouped = groupOn && statusChip.isEmpty();
        int shown = 0;
        // Grouped mode makes three passes in the fixed order of keys. A ticket whose status is
        // none of the three keys shows in no group.
        for (int g = 0; g < (grouped ? 3 : 1); g++) {
            boolean headAdded = false;
            for (int k = 0; k < all.size(); k++) {
                Qs.Ticket t = all.get(k);
                if ((statusChip.isEmpty() || t.status.equals(statusChip))
                        && (!grouped || t.status.equals(keys[g])) && (q.isEmpty() || matches(t, q))) {
                    // A header is added just before the first matching ticket of its group, so a
                    // group with no matches gets no header.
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
        // The empty text tells apart "no tickets at all" from "none match the search or chip".
        if (shown == 0) {
            ViewGroup card = Ui.panel(act);
            TextView t = T.tv(act,
                    all.isEmpty()
                    ? "\u0644\u0627 \u062a\u0648\u062c\u062f \u0627\u0633\u062a\u0641\u0633\u0627\u0631\u0627\u062a"
                    : "\u0644\u0627 \u062a\u0648\u062c\u062f \u0627\u0633\u062a\u0641\u0633\u0627\u0631\u0627\u062a \u0645\u0637\u0627\u0628\u0642\u0629",
                    11.0f, -10193781, 700);
            t.setGravity(17);
            card.addView(t);
            Ui.fullWidth(card, listBox);
        }
    }

    private View groupHead(String title) {
        TextView t = T.tv(act, title, 10.0f, -10804810, 900);
        t.setPadding(0, T.dp(act, 6.0f), 0, T.dp(act, 4.0f));
        return t;
    }

    private LinearLayout legend(String label, int color, int count) {
        LinearLayout l = Ui.row(act);
        l.setPadding(T.dp(act, 7.0f), T.dp(act, 10.0f), T.dp(act, 7.0f), 0);
        View dot = new View(act);
        dot.setBackground(T.box(act, color, 99.0f));
        l.addView(dot, new LinearLayout.LayoutParams(T.dp(act, 7.0f), T.dp(act, 7.0f)));
        TextView t = T.tv(act, " " + label + " " + count, 8.5f, -10193781, 800);
        t.setPadding(0, 0, T.dp(act, 8.0f), 0);
        l.addView(t);
        return l;
    }

    final LinearLayout.LayoutParams gapLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        // The margin is on the start side, which is the right in a right-to-left layout.
        lp.setMarginStart(T.dp(act, 9.0f));
        return lp;
    }

    private static String listKey(String s) {
        // Two different strings can share a hashCode and so the same key. For example,
        // "a".hashCode() is 97, giving "lst_61". A negative hash prints as eight hex digits.
        return "lst_" + Integer.toHexString(s.hashCode());
    }

    // ===== Images & zoom =====
    private View imgCell(String url, final String full) {
        FrameLayout cell = new FrameLayout(act);
        cell.setBackground(T.box(act, 219092778, 12.0f));
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setClipToOutline(true);
        cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        final TextView note = T.tv(act,
                "\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0648\u0631\u0629\u2026",
                8.5f, -7035976, 700);
        note.setGravity(17);
        note.setTextDirection(4);
        cell.addView(note, new FrameLayout.LayoutParams(-1, -1));
        loadImage(url, 720, iv, new Runnable() { public void run() {
            note.setVisibility(8);
        }}, new Runnable() { public void run() {
            note.setText("\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0648\u0631\u0629");
            note.setTextColor(-4645860);
        }});
        // A tap opens `full`, which may be a different address from the thumbnail `url`.
        cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fullImage(full); } });
        return cell;
    }

    // عرض الصورة بالشاشة الكاملة، ولمسة عليها تغلقها
    private void fullImage(String url) {
        final Dialog dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackgroundColor(0xff000000);
        // Any tap on the full-screen image closes the dialog. Loading starts only after the dialog
        // is shown.
        iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); } });
        dlg.setContentView(iv);
        dlg.show();
        loadImage(url, 1600, iv, null);
    }

    /**
     * Depth-first search that checks v itself first and returns the first ScrollView found, or
     * null.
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
        // The base size is read once, before any listener runs, so every layout pass shrinks from
        // the original size rather than from the last reduced one.
        final float px = t.getTextSize();
        t.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int avail = (right - left) - t.getPaddingLeft() - t.getPaddingRight();
                // The first layout can report zero width, and measuring against that would shrink
                // straight to the floor.
                if (avail <= 0) return;
                CharSequence s = t.getText();
                TextPaint p = new TextPaint(t.getPaint());
                float sz = px;
                // Shrinks in 0.5px steps while the text is wider than the space, down to 70% of
                // the base. A 20px start never goes below 14px.
                while (sz > px * 0.7f) {
                    p.setTextSize(sz);
                    if (p.measureText(s, 0, s.length()) > avail) sz -= 0.5f; else break;
                }
                // Only resizes when the change exceeds 0.4px, because setTextSize requests another
                // layout and would re-enter this listener.
                if (Math.abs(t.getTextSize() - sz) > 0.4f) t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
            }
        });
    }

    /** يجد النموذج الذي يحوي حقلًا مخفيًا معينًا ضمن صفحة. */
    static Qs.Form formWith(String html, String hiddenName) {
        // Returns the first form in page order that carries the hidden field, or null.
        for (Qs.Form f : Qs.forms(html))
            if (f.hidden.containsKey(hiddenName)) return f;
        return null;
    }

    // ===== Names & roles =====
    // الحرف الأول من أول كلمتين بالاسم.
    static String initials(String name) {
        String second = "";
        String s = name == null ? "" : name.trim();
        // A blank or null name yields a fixed placeholder instead of failing on an empty part.
        if (s.isEmpty()) return "\u061f";
        String[] parts = s.split("\\s+");
        String a = parts[0];
        // offsetByCodePoints keeps a surrogate pair whole, so a letter outside the BMP is not cut
        // in half.
        String first = a.substring(0, a.offsetByCodePoints(0, 1));
        if (parts.length > 1) {
            String b = parts[1];
            second = b.substring(0, b.offsetByCodePoints(0, 1));
        }
        // Uses at most two words. "ab cd ef" gives "AC", and a single word gives one letter.
        return (first + second).toUpperCase();
    }

    // مفتاح الدور من نصه المعروض بالصفحة.
    private String keyFromLabel(String label) {
        // Checks run in a fixed order and the first match wins: admin, then leader, then
        // assistant.
        if (!label.contains("\u0623\u062f\u0645\u0646") && !label.contains("\u0627\u062f\u0645\u0646")) {
            if (label.contains("\u0644\u064a\u062f\u0631")) return "leader";
            if (!label.contains("\u0623\u0633\u064a\u0633\u062a") && !label.contains("\u0627\u0633\u064a\u0633\u062a"))
                return staff ? "staff" : "agent";
            return "assistant";
        }
        return "admin";
    }
}
