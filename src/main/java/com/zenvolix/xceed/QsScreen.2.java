package com.zenvolix.xceed;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QsScreen implements Screen {
    final MainActivity act;
    String mode = null;
    private boolean uploading = false;
    private HorizontalScrollView createImgScroll;
    private LinearLayout createUpBox;
    private TextView upNote;
    private final java.util.List<TextView> upChip = new java.util.ArrayList<>();
    private final java.util.List<android.view.View> upFill = new java.util.ArrayList<>();
    private final java.util.List<android.view.View> upSpace = new java.util.ArrayList<>();
    private final java.util.List<TextView> upSub = new java.util.ArrayList<>();

    interface Done { void ok(Object o); }
    private interface Fail { void fail(Exception e); }
    private interface Job { Object run() throws Exception; }

    private void adminHolidays(final android.widget.LinearLayout body, final String page, String html) {
        // Only the first "add" form becomes the top editor; any later ones are ignored.
        for (Qs.Form f : Qs.forms(html)) {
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
            Qs.Form del = formWith(h, "action");
            // The last form whose action is "edit" is the row's edit form
            Qs.Form edit = null;
            for (Qs.Form f : Qs.forms(h)) {
                String v = f.hidden.containsKey("action") ? f.hidden.get("action") : "";
                if (v.equals("edit")) edit = f;
            }
            // The form found by formWith is kept as the delete form only if its action is exactly
            // "delete".
            if (del != null && !"delete".equals(del.hidden.get("action"))) {
                del = null;
            }
            LinearLayout panel = Ui.panel(act);
            ViewGroup head = Ui.row(act);
            head.addView(T.tv(act, name.isEmpty() ? "عطلة" : name, 11.5f, -15788246, 900), new LinearLayout.LayoutParams(0, -2, 1.0f));
            head.addView(Ui.badge(act, date + (note.isEmpty() ? "" : " · " + note), -10804810, -856577, -1844737));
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
                final Qs.Form delForm = del;
                acts.addView(chipRowAction("حذف", true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adminSubmit(delForm, null, page, new Runnable() {
                            @Override
                            public void run() {
                                showAdminPage(page, null);
                            }
                        });
                    }
                }), gapLp());
            }
            Ui.fullWidth(acts, panel);
            Ui.fullWidth(panel, body);
            Ui.gap(act, body, 8.0f);
        }
    }

    final TextView adminNote() {
        TextView note = T.tv(act, "أي حفظ هنا يتم على الموقع مباشرة، وبعد تأكيدك.", 9.0f, -7035976, 700);
        note.setGravity(17);
        note.setPadding(0, T.dp(act, 10.0f), 0, 0);
        return note;
    }

    private void adminNotifications(final android.widget.LinearLayout body, final String page, String html) {
        Qs.Form mark = formWith(html, "mark_all");
        // The empty state and the mark-all button are independent, so both can appear together.
        String empty = Qs.text(Qs.first(html, "(?is)class=\"empty-state\"[^>]*>(.*?)</div>"));
        if (!empty.isEmpty()) {
            LinearLayout e = Ui.panel(act);
            TextView t = T.tv(act, empty, 11.0f, -10193781, 700);
            t.setGravity(17);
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

    private void adminPageBody(android.widget.LinearLayout body, final String page, String html) {
        java.util.List<String[]> tabs = Qs.adminTabs(html);
        if (!tabs.isEmpty()) {
            Flow flow = new Flow(act, 7);
            for (final String[] t : tabs) {
                // A tab is {page, label, active flag}. A tab with only two entries counts as
                // inactive.
                boolean active = t.length > 2 && t[2].equals("1");
                flow.addView(chip(t[1], active ? -1 : -10193781, active ? -8635667 : -1, active ? -8635667 : 336533290, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAdminPage(t[0], null);
                    }
                }));
            }
            Ui.fullWidth(flow, body);
            Ui.gap(act, body, 10.0f);
        }
        // Known pages are routed by prefix, so a page with a suffix after the name still gets its
        // own renderer.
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
        // Generic pages show the first form that has a CSRF token and at least one visible field.
        // Any later forms are not shown.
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

    private void adminPageEmpty(android.widget.LinearLayout body, String text) {
        LinearLayout e = Ui.panel(act);
        e.addView(T.tv(act, text, 10.5f, -10193781, 700));
        Ui.fullWidth(e, body);
    }

    private void adminSections(android.widget.LinearLayout body, final String page, String html) {
        Qs.Form sectionForm = null;
        for (Qs.Form f : Qs.forms(html)) {
            // The sections form is the first form whose markup mentions an "enabled_" field.
            if (f.raw.contains("enabled_")) {
                sectionForm = f;
                break;
            }
        }
        if (sectionForm == null) {
            adminPageBody(body, page, html);
            return;
        }
        final java.util.Map<String, Object> controls = new java.util.LinkedHashMap<>();
        LinearLayout panel = Ui.panel(act);
        for (String[] row : Qs.blocks(html, "section-row")) {
            String h = row[1];
            String title = Qs.text(Qs.first(h, "(?is)class=\"section-title\"[^>]*>(.*?)</div>"));
            String enabledInput = Qs.first(h, "(?is)(<input[^>]*type=\"checkbox\"[^>]*>)");
            String enabledName = Qs.attr(enabledInput, "name");
            String msgInput = Qs.first(h, "(?is)(<input[^>]*name=\"msg_[^\"]*\"[^>]*>)");
            String msgName = Qs.attr(msgInput, "name");
            // Rows without a named checkbox get no UI and no control entry.
            if (enabledName.isEmpty()) continue;
            // The gap goes only between sections, never above the first one kept.
            if (controls.size() > 0) Ui.gap(act, panel, 12.0f);
            LinearLayout top = Ui.row(act);
            top.setGravity(16);
            top.addView(T.tv(act, title, 11.0f, -15788246, 900), new LinearLayout.LayoutParams(0, -2, 1.0f));
            Switch toggle = sw(enabledInput.toLowerCase().contains("checked"));
            top.addView(toggle);
            Ui.fullWidth(top, panel);
            controls.put(enabledName, toggle);
            if (!msgName.isEmpty()) {
                EditText msg = edit("رسالة الإغلاق للزوار (اختياري)", 1, false, false);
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

    final void adminSubmit(Qs.Form f, java.util.Map<String, String> extra, final String page, final Runnable after) {
        showLoading("جارٍ التنفيذ…");
        java.util.Map<String, String> ex = extra;
        async(new Job() {
            @Override
            public Object run() throws Exception {
                Map<String, String> data = new LinkedHashMap<>();
                // Extra values are added after the hidden fields, so a control with the same name
                // as a hidden input replaces its value.
                data.putAll(f.hidden);
                if (ex != null) data.putAll(ex);
                // Relative form actions resolve against this admin page URL, and an empty action
                // posts back to the page itself.
                String referer = "https://site.example/admin/" + page;
                Qs.Resp r = Qs.postForm(f.action.isEmpty() ? referer : new URL(new URL(referer), f.action).toString(), data);
                // A 403 returns the POST response itself, so the caller can show the
                // invalid-request toast without a second request.
                if (r.code == 403) return r;
                // Otherwise the page is fetched again, so the sign-out check runs on the page as
                // it is after the save.
                return Qs.get(referer);
            }
        }, new Done() {
            @Override
            public void ok(Object value) {
                Qs.Resp r = (Qs.Resp) value;
                // A signed-out response clears local state and goes to login without running the
                // after callback.
                if (r.signedOut()) {
                    wipe();
                    showLogin("انتهت الجلسة، سجّل الدخول من جديد", Qs.savedEmail());
                    return;
                }
                if (r.code == 403) toast("الطلب غير صالح، حدّث الصفحة وحاول مرة أخرى");
                if (after != null) after.run();
            }
        });
    }

    /**
     * Elapsed milliseconds to an Arabic "ago" label. Division truncates, and anything under a
     * minute shows 1 minute. For example, 90 min gives 1 hour, and 50 h gives 2 days.
     */
    private static String agoText(long ms) {
        long m = ms / 60000;
        if (m < 60) return "قبل " + Math.max(1L, m) + " دقيقة";
        long h = m / 60;
        if (h < 24) return "قبل " + h + " ساعة";
        return "قبل " + (h / 24) + " يوم";
    }

    /**
     * Values of every input with this exact name, in document order. Quoting makes names like
     * "x[]" match literally.
     */
    private static java.util.List<String> arr(String h, String name) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        Matcher m = java.util.regex.Pattern.compile("(?is)<input[^>]*name=\"" + java.util.regex.Pattern.quote(name) + "\"[^>]*>").matcher(h);
        while (m.find()) out.add(Qs.attr(m.group(0), "value"));
        return out;
    }

    /**
     * One entry per matching input, "1" if its tag text contains "checked" and "" otherwise. The
     * list lines up by index with arr for the same name.
     */
    private static java.util.List<String> arrChecks(String h, String name) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        Matcher m = java.util.regex.Pattern.compile("(?is)<input[^>]*name=\"" + java.util.regex.Pattern.quote(name) + "\"[^>]*>").matcher(h);
        while (m.find()) out.add(m.group(0).toLowerCase().contains("checked") ? "1" : "");
        return out;
    }

    /**
     * Runs the job on a new thread and delivers the result on the UI thread. On failure, done is
     * never called; the user sees a toast, and the login-or-retry screen appears only while mode
     * is "loading".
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
     * Same as async, but the caller's fail handler gets the exception on the UI thread instead of
     * the fixed toast.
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
     * Index lookup that gives "" past the end, so lists of different lengths can be read side by
     * side.
     */
    private static String at(java.util.List<String> l, int i) {
        return i < l.size() ? l.get(i) : "";
    }

    private int avatarColor(String name) {
        int[] p = {-9814048, -15043632, -15293622, -2525434, -2024120, -15763858};
        // The color depends only on the name's hash, so a name always gets the same color, and
        // null is treated like an empty name.
        int h = (name == null ? "" : name).hashCode();
        return p[Math.abs(h) % p.length];
    }

    private android.view.View avatarView(String name, String url, float sizeDp) {
        // The size is truncated to whole dp before conversion, so 40.5 gives 40.
        int px = T.dp(act, (int) sizeDp);
        FrameLayout f = new FrameLayout(act);
        TextView ini = T.tv(act, initials(name), sizeDp * 0.36f, -1, 900);
        ini.setGravity(17);
        android.graphics.drawable.GradientDrawable c = new android.graphics.drawable.GradientDrawable();
        c.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        c.setColor(avatarColor(name));
        ini.setBackground(c);
        // Initials are added first, so the image view added later sits on top of them in the same
        // square.
        f.addView(ini, new FrameLayout.LayoutParams(px, px));
        if (url != null && !url.isEmpty()) {
            android.widget.ImageView iv = new android.widget.ImageView(act);
            iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            f.addView(iv, new FrameLayout.LayoutParams(px, px));
            loadAvatar(url, iv, px);
        }
        return f;
    }

    private void beginUploadUi(int n) {
        // Does nothing if the create screen's upload box hasn't been built.
        if (createUpBox == null) return;
        uploading = true;
        // The image strip is hidden while the per-image progress list takes its place.
        createImgScroll.setVisibility(8);
        createUpBox.removeAllViews();
        // The four lists are cleared together and filled together below, so index i in each refers
        // to image i.
        upChip.clear();
        upFill.clear();
        upSpace.clear();
        upSub.clear();
        for (int i = 0; i < n; i++) {
            Ui.Box item = new Ui.Box(act);
            item.setOrientation(1);
            // Each item is laid out right-to-left.
            item.setLayoutDirection(1);
            LinearLayout top = Ui.row(act);
            top.setGravity(16);
            TextView num = T.tv(act, L(String.valueOf(i + 1)), 13.0f, -10804810, 900);
            num.setGravity(17);
            num.setBackground(T.box(act, -856577, 12.0f));
            top.addView(num, new LinearLayout.LayoutParams(T.dp(act, 40.0f), T.dp(act, 40.0f)));
            Ui.Box text = new Ui.Box(act);
            text.setOrientation(1);
            text.setPadding(0, 0, T.dp(act, 12.0f), 0);
            text.addView(T.tv(act, "صورة " + L(String.valueOf(i + 1)), 11.5f, -15788246, 800));
            top.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView ch = Ui.badge(act, "دور", -10804810, -856577, -1844737);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.setMarginStart(T.dp(act, 10.0f));
            top.addView(ch, cp);
            Ui.fullWidth(top, item);
            Ui.gap(act, item, 9.0f);
            LinearLayout track = Ui.row(act);
            track.setBackground(T.box(act, -460033, 99.0f));
            track.setPadding(T.dp(act, 2.0f), T.dp(act, 2.0f), T.dp(act, 2.0f), T.dp(act, 2.0f));
            android.view.View f = new android.view.View(act);
            f.setBackground(T.box(act, -8635667, 99.0f));
            android.view.View sp = new android.view.View(act);
            // The bar's fill is set by weights: 0.001 against 100 makes the fill about 0.001% of
            // the track, so it starts almost empty.
            track.addView(f, new LinearLayout.LayoutParams(0, T.dp(act, 5.0f), 0.001f));
            track.addView(sp, new LinearLayout.LayoutParams(0, T.dp(act, 5.0f), 100.0f));
            Ui.fullWidth(track, item);
            TextView sub = T.tv(act, "", 8.5f, -10193781, 700);
            // The subtitle starts hidden and empty.
            sub.setVisibility(8);
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, -2);
            sp2.topMargin = T.dp(act, 5.0f);
            item.addView(sub, sp2);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
            // The first item gets a 2dp top margin and later items 14dp, which spaces them apart.
            pp.topMargin = T.dp(act, i == 0 ? 2.0f : 14.0f);
            createUpBox.addView(item, pp);
            upChip.add(ch);
            upFill.add(f);
            upSpace.add(sp);
            upSub.add(sub);
        }
        createUpBox.setVisibility(0);
        if (upNote != null) upNote.setVisibility(0);
    }
}
