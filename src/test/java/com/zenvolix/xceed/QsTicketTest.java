/*
 * Covers the ticket side of Qs. That means the staff list with search, status chips, grouping,
 * paging and long-press copy, and ticket detail with replies and the deadline chip. It also covers
 * sending, queuing, editing and deleting replies, closing, reopening and deleting tickets, and
 * creating tickets with images and a kept draft. Tests seed tickets on the shared site and sign in
 * through AppTest. They set the site's down flag to show cached pages offline and reset it in
 * finally. Loops of Views.settle wait for changes that finish in the background.
 */
package com.zenvolix.xceed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class QsTicketTest extends AppTest {
    /**
     * One day in milliseconds, for backdating tickets.
     */
    static final long DAY = 86400000L;

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The list card that shows a ticket's title. */
    static View card(Activity a, String title) {
        View v = Views.text(a, title);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /**
     * Exact text match anywhere under the card, so "5" does not match "15".
     */
    static boolean shows(View card, String exact) {
        for (View v : Views.all(card)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(exact)) return true;
        return false;
    }

    /** all tickets for staff, local search, status chips, grouping, pages, search across pages, long-press copy, the cached copy offline. */
    @Test public void ticketList() {
        long now = System.currentTimeMillis();
        // Eleven tickets a minute apart: 01 is the oldest, eleven minutes back, and 11 the newest,
        // one minute back. The closed ticket added next is the newest of all, for twelve in total.
        for (int i = 1; i <= 11; i++) site().addTicket(AGENT, String.format("طلب %02d", i), "تفاصيل", now - (12 - i) * 60000L);
        int bill = site().addTicket(AGENT, "فاتورة مكررة", "تفاصيل", now);
        site().setStatus(bill, "closed");
        MainActivity a = signIn(ADMIN);
        Views.waitFor(a, "فاتورة مكررة");
        Views.type(root(a), 0, "فاتورة");
        // Search on the loaded list filters locally, keeping only titles that contain the word.
        assertNull(Views.text(a, "طلب 11"));
        Views.type(root(a), 0, "");
        Views.click(Views.button(a, "تم الحل"));
        assertNotNull(Views.text(a, "فاتورة مكررة"));
        // The resolved chip keeps only the closed ticket.
        assertNull(Views.text(a, "طلب 11"));
        Views.click(Views.button(a, "الكل"));
        Views.click(Views.button(a, "تصفية"));
        Views.click(Views.button(a, "تجميع"));
        assertNotNull(Views.text(a, "تجميع: مفعّل"));
        card(a, "فاتورة مكررة").performLongClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press copies "#" followed by the ticket id.
        assertEquals("#" + bill, cm.getPrimaryClip().getItemAt(0).getText().toString());
        Views.type(root(a), 0, "طلب 01");
        // The oldest ticket is looked up across all pages, not only the loaded one.
        Views.click(Views.button(a, "بحث في كل الصفحات"));
        Views.waitFor(a, "طلب 01");
        Views.click(Views.button(a, "استفسارات"));
        Views.type(root(a), 0, "");
        Views.waitFor(a, "فاتورة مكررة");
        Views.click(Views.button(a, "2"));
        for (int i = 0; i < 100 && Views.text(a, "فاتورة مكررة") != null; i++) Views.settle();
        // Page 2 must not hold the newest ticket; the test settles up to 100 times until it
        // leaves.
        assertNull(Views.text(a, "فاتورة مكررة"));
        site().down = true;
        try {
            Views.click(Views.button(a, "1"));
            // With the site down, page 1 comes from the cache with a notice that it dates from the
            // last load.
            Views.waitFor(a, "بيانات محفوظة من آخر تحميل");
            assertNotNull(Views.text(a, "فاتورة مكررة"));
        } finally { site().down = false; }
    }

    /** header, status, deadline chip, replies, video, refresh; an old open ticket shows its day count; a cached ticket opens offline. */
    @Test public void ticketDetail() {
        long now = System.currentTimeMillis();
        // Opened five days and one hour ago, so its card shows a day count of 5.
        site().addTicket(AGENT, "طلب قديم مفتوح", "تفاصيل", now - 5 * DAY - 3600000L);
        // The description carries a video link, and only its text part is checked below.
        int id = site().addTicket(AGENT, "تعذر فتح التقرير", "يظهر خطأ عند الفتح https://youtu.be/dQw4w9WgXcQ", now);
        site().reply(id, ADMIN, "جاري الفحص");
        MainActivity a = signIn(AGENT);
        assertTrue(shows(card(a, "طلب قديم مفتوح"), "5"));
        Views.click(Views.text(a, "تعذر فتح التقرير"));
        Views.waitFor(a, "جاري الفحص");
        assertNotNull(Views.text(a, "الردود (1)"));
        assertNotNull(Views.text(a, "أيام عمل"));
        assertNotNull(Views.text(a, "يظهر خطأ عند الفتح"));
        site().reply(id, ADMIN, "أعد المحاولة الآن");
        Views.pull(a);
        Views.waitFor(a, "أعد المحاولة الآن");
        // Back on the list, the ticket then opens offline from its cached copy, including the
        // reply fetched by the pull.
        a.onBackPressed();
        Views.waitFor(a, "طلب قديم مفتوح");
        site().down = true;
        try {
            Views.click(Views.text(a, "تعذر فتح التقرير"));
            Views.waitFor(a, "أعد المحاولة الآن");
        } finally { site().down = false; }
    }

    static MainActivity openTicket(String email, String title) {
        MainActivity a = signIn(email);
        Views.click(Views.waitFor(a, title));
        // Waits for the replies header, whatever its count.
        Views.waitFor(a, "الردود (");
        return a;
    }

    /** an empty reply is refused; a quick reply with an image is sent; offline the reply waits, shows as pending, and goes out when the network returns; after the session ended the reply is kept. */
    @Test public void reply() throws Exception {
        int id = site().addTicket(AGENT, "سؤال عن الصلاحيات", "تفاصيل", System.currentTimeMillis());
        MainActivity a = openTicket(ADMIN, "سؤال عن الصلاحيات");
        Views.click(Views.button(a, "إرسال"));
        assertEquals("اكتب رسالة أو أرفق صورة", ShadowToast.getTextOfLatestToast());
        // The quick reply goes into the focused message field and expands to the full text checked
        // after sending.
        Views.field(root(a), 0).requestFocus();
        Views.click(Views.button(a, "شكرًا"));
        Uri u = Uri.parse("content://media/shot.png");
        // Seven bytes that open with the first four bytes of the PNG signature.
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}));
        Views.click(Views.icon(a, "إرفاق"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
        Views.click(Views.button(a, "إرسال"));
        Views.waitFor(a, "الردود (1)");
        assertNotNull(Views.text(a, "شكرًا لتواصلك معانا."));
        // Offline, the reply shows at once and is queued as one PendingReply.
        Online.set(false);
        Views.type(root(a), 0, "رد بدون إنترنت");
        Views.click(Views.button(a, "إرسال"));
        Views.waitFor(a, "رد بدون إنترنت");
        assertEquals(1, PendingReply.count(a));
        Online.set(true);
        // Back online the queue is sent; the test settles up to 200 times until it empties and the
        // count reaches 2.
        for (int i = 0; i < 200 && PendingReply.count(a) > 0; i++) Views.settle();
        Views.waitFor(a, "الردود (2)");
        assertEquals(0, PendingReply.count(a));
        // Sessions are dropped but the password is unchanged. The send must fail with the
        // invalid-request toast and leave the text in the field.
        site().expireSessions();
        Views.type(root(a), 0, "رد بعد انتهاء الجلسة");
        Views.click(Views.button(a, "إرسال"));
        for (int i = 0; i < 100 && !"الطلب غير صالح، حدّث الصفحة وحاول مرة أخرى".equals(ShadowToast.getTextOfLatestToast()); i++) Views.settle();
        assertEquals("رد بعد انتهاء الجلسة", Views.field(root(a), 0).getText().toString());
    }

    /** the author edits a reply, then deletes it after confirming. */
    @Test public void editAndDeleteReply() {
        int id = site().addTicket(AGENT, "تعديل رد", "تفاصيل", System.currentTimeMillis());
        site().reply(id, AGENT, "نص قديم");
        MainActivity a = openTicket(AGENT, "تعديل رد");
        Views.click(Views.button(a, "تعديل"));
        // The edit dialog's field 0 takes the new text.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Views.type(d.getWindow().getDecorView(), 0, "نص جديد");
        Views.confirm();
        Views.waitFor(a, "نص جديد");
        Views.click(Views.button(a, "حذف"));
        Views.confirm();
        Views.waitFor(a, "الردود (0)");
    }

    /** staff close a ticket after confirming and reopen it; the admin deletes it. */
    @Test public void closeReopenTrash() {
        site().addTicket(AGENT, "إغلاق وفتح", "تفاصيل", System.currentTimeMillis());
        MainActivity a = openTicket(ADMIN, "إغلاق وفتح");
        Views.click(Views.button(a, "إغلاق الاستفسار"));
        Views.confirm();
        Views.waitFor(a, "تم إغلاق هذا الاستفسار");
        Views.click(Views.button(a, "إعادة فتح"));
        // Reopening removes the closed banner, and the close button comes back once the banner is
        // gone.
        for (int i = 0; i < 200 && Views.text(a, "تم إغلاق هذا الاستفسار") != null; i++) Views.settle();
        Views.waitFor(a, "إغلاق الاستفسار");
        Views.click(Views.button(a, "⋯"));
        // The first item of the ⋯ menu deletes the ticket once confirmed, and the admin lands on
        // the full list without it.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId(), 0);
        Views.confirm();
        Views.waitFor(a, "كل الاستفسارات");
        for (int i = 0; i < 100 && Views.text(a, "إغلاق وفتح") != null; i++) Views.settle();
        assertNull(Views.text(a, "إغلاق وفتح"));
    }

    /** a ticket without a title is refused, the draft is kept, and one with two images is created and shows them; one sent signed out keeps its draft. */
    @Test public void createWithImages() throws Exception {
        MainActivity a = signIn(AGENT);
        Views.click(Views.icon(a, "جديد"));
        Views.waitFor(a, "عنوان الاستفسار");
        Views.type(root(a), 1, "تفاصيل المشكلة مع صور");
        Views.click(Views.button(a, "إرسال الاستفسار"));
        assertEquals("اكتب العنوان والتفاصيل", ShadowToast.getTextOfLatestToast());
        // Leaving the screen and coming back must keep the typed details as a draft.
        a.go(0, false);
        a.go(5, false);
        Views.click(Views.icon(a, "جديد"));
        Views.waitFor(a, "عنوان الاستفسار");
        assertEquals("تفاصيل المشكلة مع صور", Views.field(root(a), 1).getText().toString());
        Views.type(root(a), 0, "شاشة سوداء");
        Uri u1 = Uri.parse("content://media/one.png"), u2 = Uri.parse("content://media/two.png");
        shadowOf(a.getContentResolver()).registerInputStream(u1, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(a.getContentResolver()).registerInputStream(u2, new ByteArrayInputStream(new byte[]{4, 5, 6}));
        Views.click(Views.button(a, "+"));
        Intent many = new Intent();
        // Both images arrive in one ClipData, as from a multiple selection, and the counter then
        // reads 2 / 5.
        many.setClipData(new android.content.ClipData("images", new String[]{"image/png"}, new android.content.ClipData.Item(u1)));
        many.getClipData().addItem(new android.content.ClipData.Item(u2));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, many);
        assertNotNull(Views.text(a, "2 / 5"));
        Views.click(Views.button(a, "إرسال الاستفسار"));
        Views.waitFor(a, "استفساراتك فقط");
        Views.click(Views.text(a, "شاشة سوداء"));
        Views.waitFor(a, "الردود (0)");
        // The created ticket is checked on the site itself: Qs parses its detail page for two
        // description images.
        for (Qs.Ticket t : Qs.parseList(Qs.get("tickets.php").html))
            if (t.title.equals("شاشة سوداء")) assertEquals(2, Qs.parseDetail(Qs.get(t.href).html, t.href).descImgs.size());
        Views.click(Views.icon(a, "جديد"));
        Views.type(Views.waitFor(a, "عنوان الاستفسار").getRootView(), 0, "طلب بعد انتهاء الجلسة");
        Views.type(root(a), 1, "تفاصيل");
        // With a changed password and all sessions dropped, the re-login behind this send fails.
        site().setPassword(AGENT, "changed1");
        site().expireSessions();
        // Clears the success toast from the first ticket so it cannot make the check below fail.
        ShadowToast.reset();
        try {
            Views.click(Views.button(a, "إرسال الاستفسار"));
            Views.waitFor(a, "نسيت كلمة المرور");
            assertNotEquals("تم إرسال الاستفسار", ShadowToast.getTextOfLatestToast());
            // The title survives in the draft_title preference even though sending failed.
            assertEquals("طلب بعد انتهاء الجلسة", a.getSharedPreferences("xceed", 0).getString("draft_title", ""));
        } finally { site().setPassword(AGENT, PASS); }
    }
}
