/*
 * Checks the notification path. XceedPush turns pushes into stored Notif items, system
 * notifications and the bell badge. The bell's panel and its full list lead to tickets, a new push
 * token reaches the site, and the notifications page polls for replies. NotifPanel's open popup is
 * read by reflection.
 */
package com.zenvolix.xceed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotifTest extends AppTest {

    /**
     * Each call builds and creates a new service, so what a message leaves behind is read from
     * Notif and the NotificationManager, not from the service.
     */
    static XceedPush push() { return Robolectric.buildService(XceedPush.class).create().get(); }

    static PopupWindow panel() throws Exception { return (PopupWindow) get(NotifPanel.class, "open"); }

    /** a push becomes a stored and a system notification and a bell badge; the panel shows it once; a tap opens the ticket. */
    @Test public void pushReachesBellAndTicket() throws Exception {
        int id = site().addTicket(AGENT, "الطابعة لا تعمل", "منذ الصباح", System.currentTimeMillis());
        MainActivity a = signIn(AGENT);
        push().onMessageReceived(new RemoteMessage(Map.of("body", "بلا عنوان")));
        // A message with a body but no title is dropped and stores nothing.
        assertEquals(0, Notif.items(a).size());
        push().onMessageReceived(new RemoteMessage(Map.of("title", "رد جديد على استفسارك", "body", "تم الرد", "href", "ticket_show.php?id=" + id)));
        assertEquals(1, Notif.unread(a));
        assertEquals(1, shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        a.go(1, false);   // a page header built now carries the count
        // The badge is found by its tag, and the bell is the first child of the badge's parent.
        View badge = a.getWindow().getDecorView().findViewWithTag("badge");
        assertEquals("1", ((android.widget.TextView) badge).getText().toString());
        View bell = ((ViewGroup) badge.getParent()).getChildAt(0);
        Views.click(bell);
        assertNotNull(Views.text(panel().getContentView(), "رد جديد على استفسارك"));
        // Opening the panel marks everything read, so reopening it lists nothing new.
        assertEquals(0, Notif.unread(a));
        Views.click(bell);                 // closes
        Views.click(bell);                 // opens again: nothing new
        assertNotNull(Views.text(panel().getContentView(), "مفيش إشعارات جديدة"));
        Views.click(Views.button(panel().getContentView(), "عرض الكل"));
        android.app.Dialog all = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The full list is a dialog; tapping the item follows its href to the ticket on screen 5.
        Views.click(Views.text(all.getWindow().getDecorView(), "رد جديد على استفسارك"));
        Views.waitFor(a, "منذ الصباح");
        assertEquals(5, a.currentScreenId());
    }

    /** a new push token is kept and registered with the site for the signed-in user. */
    @Test public void tokenIsRegistered() throws Exception {
        signIn(AGENT);
        push().onNewToken("token-42");
        // The token reaches the site off the main thread, so this polls up to 200 times at 25 ms,
        // about five seconds.
        for (int i = 0; i < 200 && !"token-42".equals(site().pushToken(AGENT)); i++) Thread.sleep(25);
        assertEquals("token-42", site().pushToken(AGENT));
    }

    /** the notifications page's refresh polls the list and reports a reply; the page clears them. */
    @Test public void pollReportsReplies() throws Exception {
        int id = site().addTicket(AGENT, "مشكلة في الدخول", "لا أستطيع الدخول", System.currentTimeMillis() - 60000);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Views.click(Views.text(a, "اسأل"));
        Views.type(Views.waitFor(a, "كلمة المرور").getRootView(), 0, AGENT);
        Views.type(a.getWindow().getDecorView(), 1, PASS);
        Views.click(Views.button(a, "تسجيل الدخول"));
        Views.waitFor(a, "مشكلة في الدخول");          // the first scan keeps a snapshot only
        assertEquals(0, Notif.items(a).size());
        push().onMessageReceived(new RemoteMessage(Map.of("title", "تنبيه عام")));
        List<Notification> shown = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The push's content intent, fed back through newIntent, opens the notifications page with
        // the item on it.
        c.newIntent(tap);
        Views.waitFor(a, "تنبيه عام");
        site().reply(id, ADMIN, "جرب الآن");
        Views.click(Views.button(a, "تحديث"));
        // After the site records a reply, the page's refresh polls the tickets and adds a reply
        // item naming the ticket id.
        Views.waitFor(a, "رد على #" + id);
        Views.click(Views.button(a, "مسح الإشعارات"));
        Views.waitFor(a, "مفيش إشعارات");
        assertTrue(Notif.items(a).isEmpty());
    }
}
