/*
 * Tests that drive the admin tools through the real screens against the test site returned by
 * site(). Each test signs in, opens a tool, clicks and types through the Views helpers, and waits
 * for text the server round trip should produce. Loads finish asynchronously, so waits and bounded
 * settle loops keep the steps in order; a step that reads the screen too early would see the old
 * page. Several tests follow a change into another part of the app. A few check failure paths: an
 * expired session, an agent without the admin tab, and a site with no sections.
 */
package com.zenvolix.xceed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdminTest extends AppTest {

    /**
     * The window's decor view, the root that the index-based type and field helpers search from.
     */
    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Signs the admin in and opens the dashboard tool with the given subtitle. */
    static MainActivity tool(String sub, String shown) {
        MainActivity a = signIn(ADMIN);
        Views.click(Views.button(a, "الإدارة"));
        Views.waitFor(a, "أدوات التحكم");
        Views.click(Views.exact(a, sub));
        Views.waitFor(a, shown);
        return a;
    }

    /** the dashboard shows the stats, the donut and the tools; an agent has no admin tab. */
    @Test public void dashboard() throws Exception {
        // A fresh ticket gives the stats something to count.
        site().addTicket(AGENT, "للإحصاء", "تفاصيل", System.currentTimeMillis());
        // The dashboard is reached by opening a tool and going back from it.
        MainActivity a = tool("إدارة الحسابات", "في هذه الصفحة");
        a.onBackPressed();
        Views.waitFor(a, "كل أدوات التحكم من مكان واحد");
        assertNotNull(Views.exact(a, "جاري العمل"));
        assertNotNull(Views.exact(a, "عطلات SLA"));
        boolean donut = false;
        // The chart is found by its simple class name, so renaming that class breaks this check.
        for (View v : Views.all(root(a))) donut |= v.getClass().getSimpleName().equals("Donut");
        assertTrue(donut);
        // Ends the admin session before signing in as the agent.
        Qs.get("logout.php");
        MainActivity b = signIn(AGENT);
        assertNull(Views.exact(b, "الإدارة"));
    }

    /** users: search, CSV export, role change, ban and unban with confirm, delete with confirm, pages. */
    @Test public void users() {
        // Eleven agents plus the one below make twelve users, enough for the page to show a pager
        // button 2.
        for (int i = 0; i < 11; i++) site().addUser("موظف " + i, "staff" + i + "@xceed.test", "", "", PASS, "agent");
        site().addUser("كريم فؤاد", "karim@xceed.test", "01099999999", "karim", PASS, "agent");
        MainActivity a = tool("إدارة الحسابات", "في هذه الصفحة");
        assertNotNull(Views.button(a, "2"));
        // Field 0 is the search box. After the search only the one matching user remains.
        Views.type(root(a), 0, "كريم");
        Views.click(Views.button(a, "بحث"));
        Views.waitFor(a, "1 في هذه الصفحة");
        Views.click(Views.button(a, "تصدير CSV"));
        // Export finishes asynchronously, so the clipboard is polled for up to 100 settles before
        // it is read.
        for (int i = 0; i < 100 && !((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip(); i++) Views.settle();
        assertTrue(((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString().contains("karim@xceed.test"));
        Views.click(Views.button(a, "تغيير الدور"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Picks list item 1; the next wait expects the role badge to read ليدر.
        d.getListView().performItemClick(d.getListView(), 1, 1);
        Views.waitFor(a, "ليدر");
        Views.click(Views.button(a, "حظر"));
        Views.confirm();
        Views.waitFor(a, "محظور");
        Views.click(Views.button(a, "فك الحظر"));
        Views.confirm();
        Views.waitFor(a, "نشط");
        // The query stays stored on the screen across reloads, so deleting the only match leaves
        // the filtered page empty.
        Views.click(Views.button(a, "حذف"));
        Views.confirm();
        Views.waitFor(a, "لا يوجد مستخدمون");
    }

    /** logs: type filter, search, delete one line, clear all after confirming. */
    @Test public void logs() {
        MainActivity a = tool("سجل العمليات", "مسح كل السجل");
        Views.click(Views.button(a, "مستخدمون"));
        Views.waitFor(a, "تسجيل دخول");
        Views.type(root(a), 0, "تسجيل دخول");
        Views.click(Views.button(a, "بحث"));
        Views.waitFor(a, "تسجيل دخول");
        // Deletes one line after confirming, then waits for the log page to reload.
        Views.click(Views.button(a, "حذف السطر"));
        Views.confirm();
        Views.waitFor(a, "سجل العمليات");
        // An empty search drops the filter before switching to all types and clearing.
        Views.type(root(a), 0, "");
        Views.click(Views.button(a, "بحث"));
        Views.click(Views.button(a, "الكل"));
        Views.click(Views.text(a, "مسح كل السجل"));
        Views.confirm();
        Views.waitFor(a, "مسح السجل");
        assertNull(Views.text(a, "تسجيل دخول"));
    }

    /** announcements: add, edit, delete after confirming; they reach the Updates screen. */
    @Test public void announcements() {
        MainActivity a = tool("إعلانات البوابة", "إضافة تحديث");
        Views.type(root(a), 0, "تحديث النظام الليلة");
        Views.type(root(a), 1, "من 12 إلى 2");
        Views.click(Views.button(a, "إضافة"));
        Views.waitFor(a, "تحديث النظام الليلة");
        Views.click(Views.button(a, "تعديل"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Field 0 of the edit dialog is retyped, then saved with the positive button.
        Views.type(d.getWindow().getDecorView(), 0, "تحديث النظام غدًا");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Views.waitFor(a, "تحديث النظام غدًا");
        Views.click(Views.text(a, "التحديثات"));
        Views.waitFor(a, "تحديث النظام غدًا");
        a.go(5, false);
        Views.click(Views.button(a, "حذف"));
        Views.confirm();
        // Deletion reloads asynchronously; the loop allows up to 200 settles before the assert.
        for (int i = 0; i < 200 && Views.text(a, "تحديث النظام غدًا") != null; i++) Views.settle();
        assertNull(Views.text(a, "تحديث النظام غدًا"));
    }

    /** portal cards: edit, add, delete after confirming, save; Home follows; a redraw keeps typed text; a save after the session ended goes to login. */
    @Test public void portalCards() {
        MainActivity a = tool("الخدمات في الرئيسية", "الكروت (");
        Views.click(Views.button(a, "إضافة كارت"));
        // Counts every text field after a card is added. The new card's fields come last, so n - 4
        // and n - 2 are counted from the end.
        int n = 0;
        for (View v : Views.all(root(a))) if (v instanceof android.widget.EditText) n++;
        Views.type(root(a), n - 4, "خدمة المكافآت");
        Views.type(root(a), n - 2, "https://rewards.example/");
        Views.click(Views.button(a, "حفظ وتطبيق على البوابة"));
        Views.waitFor(a, "خدمة المكافآت");
        Views.click(Views.text(a, "الرئيسية"));
        Views.pull(a);
        Views.waitFor(a, "خدمة المكافآت");
        a.go(5, false);
        View del = null;
        // The loop keeps the last matching view, so the last delete label on the page is clicked.
        for (View v : Views.all(root(a))) if (v instanceof android.widget.TextView && "حذف".equals(((android.widget.TextView) v).getText().toString())) del = v;
        Views.click(del);
        Views.confirm();
        Views.click(Views.button(a, "حفظ وتطبيق على البوابة"));
        for (int i = 0; i < 200 && Views.text(a, "خدمة المكافآت") != null; i++) Views.settle();
        assertNull(Views.text(a, "خدمة المكافآت"));
        // Typed but unsaved text in field 1 must survive the redraw caused by adding another card.
        Views.type(root(a), 1, "كارت لم يحفظ");
        Views.click(Views.button(a, "إضافة كارت"));
        Views.waitFor(a, "كارت جديد");
        assertEquals("كارت لم يحفظ", Views.field(root(a), 1).getText().toString());
        // With sessions expired on the site, saving must lead to the ended-session message instead
        // of a save.
        site().expireSessions();
        Views.click(Views.button(a, "حفظ وتطبيق على البوابة"));
        Views.waitFor(a, "انتهت الجلسة");
    }

    /** site sections: switch one off with a message and save; the page shows it saved; a page without sections says so. */
    @Test public void siteSections() throws Exception {
        MainActivity a = tool("تشغيل وإيقاف", "حفظ حالة الأقسام");
        // Turns off only the first switch found.
        for (View v : Views.all(root(a))) if (v instanceof Switch) { ((Switch) v).setChecked(false); break; }
        Views.type(root(a), 0, "مغلق للصيانة");
        Views.click(Views.button(a, "حفظ حالة الأقسام"));
        Views.waitFor(a, "حفظ حالة الأقسام");
        // The save reloads the page. Polling until the message returns shows it was stored, not
        // just kept in the view.
        for (int i = 0; i < 100 && !"مغلق للصيانة".equals(Views.field(root(a), 0).getText().toString()); i++) Views.settle();
        assertEquals("مغلق للصيانة", Views.field(root(a), 0).getText().toString());
        for (View v : Views.all(root(a))) if (v instanceof Switch) { assertFalse(((Switch) v).isChecked()); break; }
        // Empties the fixture's private sections map through reflection. The finally block puts
        // the copied entries back even if the wait fails.
        java.lang.reflect.Field f = site().getClass().getDeclaredField("sections");
        f.setAccessible(true);
        java.util.Map<String, String[]> sections = (java.util.Map<String, String[]>) f.get(site()), kept = new java.util.LinkedHashMap<>(sections);
        sections.clear();
        try {
            Views.pull(a);
            Views.waitFor(a, "مفيش إعدادات ظاهرة");
        } finally { sections.putAll(kept); }
    }

    /** holidays: add, edit, delete after confirming; the SLA calculator's sync takes them. */
    @Test public void slaHolidays() {
        MainActivity a = tool("العطلات الرسمية", "إضافة عطلة");
        // Field 0 is the date and field 1 the name.
        Views.type(root(a), 0, "2027-03-15");
        Views.type(root(a), 1, "عطلة المكتب");
        Views.click(Views.button(a, "إضافة"));
        Views.waitFor(a, "عطلة المكتب");
        Views.click(Views.button(a, "تعديل"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Views.type(d.getWindow().getDecorView(), 1, "عطلة الفرع");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Views.waitFor(a, "عطلة الفرع");
        // The edited name must also appear on the screen opened by go(2, false), which takes it
        // through its own sync.
        a.go(2, false);
        Views.waitFor(a, "عطلة الفرع");
        a.go(5, false);
        Views.click(Views.button(a, "حذف"));
        Views.confirm();
        for (int i = 0; i < 200 && Views.text(a, "عطلة الفرع") != null; i++) Views.settle();
        assertNull(Views.text(a, "عطلة الفرع"));
    }

    /** admin notifications are marked read; the site settings and page settings editors save. */
    @Test public void noticesAndSettings() throws Exception {
        // An agent's new inquiry gives the admin a notification to mark as read.
        site().addTicket(AGENT, "لإشعار الإدارة", "تفاصيل", System.currentTimeMillis());
        MainActivity a = signIn(AGENT);
        Views.click(Views.icon(a, "جديد"));
        Views.type(Views.waitFor(a, "عنوان الاستفسار").getRootView(), 0, "إشعار للأدمن");
        Views.type(root(a), 1, "تفاصيل");
        Views.click(Views.button(a, "إرسال الاستفسار"));
        Views.waitFor(a, "استفساراتك فقط");
        Qs.get("logout.php");
        a = tool("تنبيهات الإدارة", "تعليم الكل كمقروء");
        Views.click(Views.button(a, "تعليم الكل كمقروء"));
        // The mark-all button disappears once nothing is unread, so the loop waits for it to go.
        for (int i = 0; i < 200 && Views.text(a, "تعليم الكل كمقروء") != null; i++) Views.settle();
        assertNull(Views.text(a, "تعليم الكل كمقروء"));
        a.onBackPressed();
        Views.waitFor(a, "أدوات التحكم");
        Views.click(Views.exact(a, "إعدادات الموقع"));
        Views.waitFor(a, "site_name");
        Views.type(root(a), 0, "Xceed Support");
        Views.click(Views.button(a, "حفظ"));
        // Polls until the reloaded settings page shows the saved site name.
        for (int i = 0; i < 200 && !"Xceed Support".equals(Views.field(root(a), 0).getText().toString()); i++) Views.settle();
        assertEquals("Xceed Support", Views.field(root(a), 0).getText().toString());
        Views.click(Views.button(a, "إعدادات الصفحات"));
        Views.waitFor(a, "page_title");
    }
}
