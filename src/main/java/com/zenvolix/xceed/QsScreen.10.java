package com.zenvolix.xceed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/**
 * شاشة «الاستفسارات»: تفاصيل استفسار + الردود، إنشاء استفسار جديد.
 */
public class QsScreen implements Screen {
    final MainActivity act;
    private FrameLayout root;
    private String roleKey = "";

    String mode = null;
    private String listUrl = null, detailUrl = null;      // رابط الصفحة الحالية (للتحديث)
    private Qs.Detail detail;
    private Qs.Resp lastDetailResp;
    private boolean onlineWired = false;
    private final Online.Chg onlineChg = new Online.Chg() {
        @Override public void chg(boolean online) {
            // Re-renders from the last response rather than refetching, so the offline note
            // appears or disappears when connectivity changes; ignored outside detail mode.
            if ("detail".equals(mode) && lastDetailResp != null) showDetail(lastDetailResp);
        }
    };
    private byte[] pickedBytes;                           // صورة الرد المختارة
    private final List<byte[]> createImgs = new ArrayList<>(); // صور إنشاء استفسار (حد خمس)
    private final List<String> createNames = new ArrayList<>();
    private final List<String> createMimes = new ArrayList<>();
    private LinearLayout createImgRow;
    private HorizontalScrollView createImgScroll;
    private TextView createImgCount;
    private LinearLayout createUpBox;
    private TextView upNote;
    private Runnable createPick;

    private boolean fromCache = false;

    private void showCreate(String notice, String preTitle, String preDesc) {
        mode = "create";
        // Clears images from any earlier create session so they don't carry into this one.
        createImgs.clear();
        createNames.clear();
        createMimes.clear();
        LinearLayout page = newPage("استفسار جديد", "اكتب عنوانًا وتفاصيل واضحة", null, null);

        LinearLayout top = Ui.panel(act);
        // notice must not be null; an empty string means no warning line.
        if (!notice.isEmpty()) {
            TextView n = T.tv(act, notice, 10.5f, 0xFFB91C1C, 800);
            Ui.fullWidth(n, top); Ui.gap(act, top, 8);
        }
        top.addView(Ui.label(act, "عنوان الاستفسار"));
        final EditText ti = edit("مثال: مشكلة في تسجيل الدخول", 1, false, false);
        ti.setText(preTitle);
        Ui.fullWidth(ti, top);
        Ui.gap(act, top, 10);
        top.addView(Ui.label(act, "تفاصيل الاستفسار"));
        final EditText de = edit("اشرح المشكلة أو الاستفسار بالتفصيل...", 1, true, false);
        de.setText(preDesc);
        Ui.fullWidth(de, top);
        Ui.gap(act, top, 14);
        // مسودة: لو الحقول فاضية بنستعيد آخر نص محفوظ على الجهاز، وبنحفظ أي تعديل
        final SharedPreferences dp = act.getSharedPreferences("xceed", Context.MODE_PRIVATE);
        // The saved draft is restored only when both prefilled values are blank, so passed-in text
        // always wins over the draft.
        if (ti.getText().toString().trim().isEmpty() && de.getText().toString().trim().isEmpty()) {
            String st = dp.getString("draft_title", ""), sd = dp.getString("draft_desc", "");
            if (!st.isEmpty() || !sd.isEmpty()) {
                ti.setText(st); de.setText(sd);
                TextView note = T.tv(act, "استكملت المسودة المحفوظة على الجهاز", 8.5f, 0xFF5B21B6, 700);
                note.setPadding(0, T.dp(act, 6), 0, 0);
                Ui.fullWidth(note, top);
            }
        }
        // One editor is reused; every keystroke rewrites both draft keys and applies them
        // asynchronously.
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
        // Watchers are attached after the draft restore, so restoring does not trigger a save.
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
            // Remaining slots under the five-image cap, e.g. three already attached gives room 2,
            // which is passed to the picker as its limit.
            int room = 5 - createImgs.size();
            if (room <= 0) { toast("الحد الأقصى 5 صور"); return; }
            act.pickImages(new MainActivity.PickManyCb() {
                @Override public void picked(List<byte[]> bytes, List<String> names, List<String> mimes) {
                    if (bytes == null || bytes.isEmpty()) return;
                    // Re-checks the cap of five while adding, so extra images returned by the
                    // picker are dropped.
                    for (int i = 0; i < bytes.size() && createImgs.size() < 5; i++) {
                        // Null entries are skipped, and all three lists get an entry at the same
                        // index so they stay parallel.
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
        // Both fields are trimmed before submitting.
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
        // A signed-out response clears state and shows login instead of rendering anything.
        if (r.signedOut()) { wipe(); showLogin("انتهت الجلسة، سجّل الدخول من جديد", Qs.savedEmail()); return; }
        // Removes an "i=1" query parameter so the stored URL is the plain ticket address used for
        // refreshing and pending-reply keys, e.g. "t?id=4&i=1" becomes "t?id=4".
        detailUrl = r.url.replaceAll("[?&]i=1", "");
        detail = Qs.parseDetail(r.html, detailUrl);
        // Any reply image picked before this render is dropped.
        mode = "detail"; pickedBytes = null;
        lastDetailResp = r;
        // Registers the online listener only once per screen instance, however many times the
        // detail is re-rendered.
        if (!onlineWired) { onlineWired = true; Online.listen(onlineChg); }
        final Qs.Detail d = detail;
        LinearLayout page = newPage("الاستفسار",
                 null,
                new Ui.OnBack() { @Override public void back() { openList(listUrl); } },
                new Runnable() { @Override public void run() { openDetail(detailUrl); } });
        // Tells the user the shown content came from the cache.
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
        // Absolute time is preferred and the relative time used only when it is empty.
        if (!whenText.isEmpty()) badges.addView(Ui.badge(act, S(whenText), 0xFF64748B, 0xFFF8FAFF, 0x140F172A));
        // بادج «مهلة الرد»
        String[] dl = deadlineChip(d);
        if (dl != null) {
            // Index 1 carries the tone; "rose" gets the red palette and anything else the amber
            // one. Index 0 is the label.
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
                // Falls back to the full image when there are fewer thumbnails than images.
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
                final boolean del = k.equals("ticket_trash") || k.equals("ticket_delete");
                // Delete actions are dropped before any button is built, so non-admins never see
                // them.
                if (del && !roleKey.equals("admin")) continue; // حذف الاستفسار للأدمن بس
                String acLabel;
                if (k.equals("close")) acLabel = "إغلاق الاستفسار";
                else if (k.equals("reopen")) acLabel = "إعادة فتح";
                else if (del) acLabel = "حذف";
                else acLabel = f.buttons.isEmpty() ? "تنفيذ" : f.buttons.get(0).label;
                // Shared by the normal button and the delete popup menu; delete and close always
                // ask for confirmation first, other actions submit directly.
                final View.OnClickListener delGo = new View.OnClickListener() { @Override public void onClick(View anc) {
                    if (del) confirm("متأكد إنك عايز تحذف الاستفسار ده؟ هيختفي من القوائم.", "تأكيد الحذف",
                            new Runnable() { @Override public void run() { submitForm(f, null, del); } });
                    else if (k.equals("close")) {
                        // استفسار من غير ردود: تحذير أوضح قبل القفل
                        String msg = d.replies.isEmpty()
                                ? "الاستفسار ده لسه من غير أي رد، ولو قفلته العميل مش هيقدر يرد. متأكد؟"
                                : "إغلاق الاستفسار؟";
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
                // Only buttons after the first get a start margin.
                if (actRow.getChildCount() > 0) btParams.setMarginStart(T.dp(act, 8));
                actRow.addView(btn, btParams);
            }
            // The row is added only if at least one button survived filtering, e.g. a non-admin
            // whose only action was delete gets no row.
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
            Ui.fullWidth(pendingCard(pr), page);
            Ui.gap(act, page, 9);
        }
        Ui.gap(act, page, 4);
        if (d.composer != null) {
            // شريط كتابة الرد مثبت تحت الشاشة
            Ui.gap(act, page, 84);
            FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            cParams.setMargins(T.dp(act, 8), 0, T.dp(act, 8), T.dp(act, 6));
            // Added to the root frame with bottom gravity rather than to the page, so it stays
            // fixed while the page scrolls.
            root.addView(composer(d.composer), cParams);
        } else {
            LinearLayout lockBox = Ui.panel(act);
            String lockText = d.note;
            // The closed-ticket text is only a fallback when no note was parsed; if both are empty
            // the lock box is not shown.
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
}
