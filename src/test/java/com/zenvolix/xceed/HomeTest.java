/*
 * Drives the home side of MainActivity against the site AppTest starts once per run: portal cards,
 * the greeting and clock chip, the clock screen, the service-duration calculator and its holidays,
 * the updates feed and the More tab. Each test starts from the state freshProcess resets and seeds
 * the site. It then works the UI through the Views helpers and checks text, started intents,
 * toasts, dialogs, saved preferences and currentScreenId. Site changes that later tests would see,
 * such as a stopped card or an outage, are undone in finally blocks.
 */
package com.zenvolix.xceed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    /**
     * Searches start at the decor view so they cover the whole window, not just the content frame.
     */
    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** cards come from the portal; a live card opens its link, a soon one explains itself, a stopped service refuses; a pull syncs at once. */
    @Test public void homeCards() {
        // One card for each status used here: available with a link, soon with an empty link, and
        // off. The off card takes the clock card's title, so the finally block sets it back to
        // available for the rest of the run.
        site().card("بوابة التدريب", "https://training.example/", "available");
        site().card("خدمة قادمة", "", "soon");
        site().card("الساعة الآن بالثواني", "time/", "off");
        try {
            MainActivity a = start();
            Views.click(Views.waitFor(a, "بوابة التدريب"));
            assertEquals("https://training.example/", shadowOf(a).getNextStartedActivity().getDataString());
            Views.click(Views.text(a, "خدمة قادمة"));
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            Views.click(Views.text(a, "الساعة الآن بالثواني"));
            // A stopped service neither navigates nor opens a dialog; it only shows this toast.
            assertEquals("الخدمة متوقفة حاليًا", ShadowToast.getTextOfLatestToast());
            Views.click(Views.text(a, "المزيد"));
            Views.click(Views.text(a, "الساعة الآن"));
            // The More tab still reaches a screen through its own entry while the card is off, and
            // the assertion pins that route to screen id 4.
            assertEquals(4, a.currentScreenId());
            Views.click(Views.text(a, "الرئيسية"));
            site().card("خدمة بعد السحب", "https://new.example/", "available");
            Views.pull(a);
            Views.waitFor(a, "خدمة بعد السحب");
            // The card added after the first load appears only after the pull, which also stores
            // the new config under home_cfg in the xceed preferences.
            assertTrue(a.getSharedPreferences("xceed", 0).getString("home_cfg", "").contains("خدمة بعد السحب"));
        } finally { site().card("الساعة الآن بالثواني", "time/", "available"); }
    }

    /** after sign-in the greeting shows the first name and the unread count; the clock chip ticks. */
    @Test public void greetingAndClock() {
        MainActivity a = signIn(AGENT);
        // One stored notification, added before home is shown again, so the greeting's unread line
        // reads 1.
        Notif.add(a, "رد على #1", "نص", "");
        Views.click(Views.text(a, "الرئيسية"));
        assertNotNull(Views.text(a, "مرحبًا، علي"));
        assertNotNull(Views.text(a, "1 إشعار جديد"));
        TextView clock = Views.text(a, ClockScreen.hm12Digits());
        // The chip is found by the current 12-hour time and then overwritten. Idling the main
        // looper for 1100 ms runs whatever update the chip posts in that span, and that update
        // must write the time back.
        clock.setText("--:--");
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(ClockScreen.hm12Digits(), clock.getText().toString());
    }

    /**
     * True when some TextView holds exactly a colon and two digits, such as ":07". matches needs
     * the whole text, so a full time like "10:07" does not count.
     */
    static boolean secondsShown(Activity a) {
        for (View v : Views.all(root(a))) if (v instanceof TextView && ((TextView) v).getText().toString().matches(":\\d\\d")) return true;
        return false;
    }

    /** the clock screen hides seconds, switches to 24 hours and keeps that choice, and goes back. */
    @Test public void clock() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Views.click(Views.text(a, "الساعة الآن بالثواني"));
        assertEquals(1, a.currentScreenId());
        assertTrue(secondsShown(a));
        Views.click(Views.text(a, "إخفاء الثواني"));
        assertFalse(secondsShown(a));
        Views.click(Views.text(a, "24 ساعة"));
        assertNotNull(Views.text(a, "12 ساعة"));
        // A second activity sent straight to screen 1 shows the same label, so the choice is kept
        // outside the first activity.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        b.go(1, false);
        assertNotNull(Views.text(b, "12 ساعة"));
        Views.click(Views.icon(b, "رجوع"));
        assertEquals(0, b.currentScreenId());
    }

    /** a Sunday start is due on the third Wednesday; a holiday inside the span moves it one working day. */
    @Test public void slaCalculator() {
        MainActivity a = start();
        Views.click(Views.text(a, "حساب مدة تنفيذ الخدمة"));
        assertEquals(2, a.currentScreenId());
        // Field 0 takes the start date and field 1 the time. 2027-02-07 is a Sunday, and the due
        // date shown is Wednesday 24/02/2027, the third Wednesday after it.
        Views.type(root(a), 0, "2027-02-07");
        Views.type(root(a), 1, "09:30");
        Views.click(Views.button(a, "احسب الموعد"));
        assertNotNull(Views.text(a, "24/02/2027"));
        assertNotNull(Views.text(a, "يوم عمل"));
        // Fields 2 and 3 add a holiday. 2027-02-15 is a Monday inside the span, so the due date
        // moves one working day, to Thursday 25/02/2027.
        Views.type(root(a), 2, "2027-02-15");
        Views.type(root(a), 3, "إجازة اختبار");
        Views.click(Views.button(a, "إضافة عطلة"));
        assertNotNull(Views.text(a, "25/02/2027"));
        Views.click(Views.icon(a, "رجوع"));
        assertEquals(0, a.currentScreenId());
    }

    /** add and delete a holiday, reset restores the defaults, and a sync from the site keeps the user's edits. */
    @Test public void holidays() {
        MainActivity a = start();
        a.go(2, false);
        int n = Holidays.list(a).size();
        Views.type(root(a), 2, "2027-04-01");
        Views.type(root(a), 3, "يوم خاص");
        Views.click(Views.button(a, "إضافة عطلة"));
        assertNotNull(Views.text(a, "يوم خاص"));
        assertNotNull(Views.text(a, "(" + (n + 1) + ")"));
        // A holiday that only the site has arrives with the pull, and the user's own entry must
        // still be there afterwards.
        site().holiday("2027-05-05", "عطلة من الموقع");
        Views.pull(a);
        Views.waitFor(a, "عطلة من الموقع");
        assertNotNull(Views.text(a, "يوم خاص"));
        // The loop climbs from the label to the nearest ancestor whose parent holds a delete
        // control, so the click hits that row's delete.
        View row = Views.text(a, "يوم خاص");
        while (!(row.getParent() instanceof View && Views.text((View) row.getParent(), "حذف") != null)) row = (View) row.getParent();
        Views.click(Views.text((View) row.getParent(), "حذف"));
        assertNull(Views.text(a, "يوم خاص"));
        Views.click(Views.button(a, "استعادة الافتراضي"));
        assertEquals(Holidays.base(a).size(), Holidays.list(a).size());
    }

    /** the feed loads and is cached, open items come before done ones, level chips filter, a tap opens the sheet, offline shows the cache. */
    @Test public void updates() {
        site().announce("صيانة منتهية", "انتهت", "هام", true);
        site().announce("انقطاع الخدمة", "جاري الإصلاح", "عاجل جداً", false);
        MainActivity a = start();
        Views.click(Views.text(a, "التحديثات"));
        Views.waitFor(a, "انقطاع الخدمة");
        // Comparing positions in Views.all checks that the open item is placed before the done
        // one.
        int open = Views.all(root(a)).indexOf(Views.text(a, "انقطاع الخدمة")), done = Views.all(root(a)).indexOf(Views.text(a, "صيانة منتهية"));
        assertTrue(open < done);
        Views.click(Views.button(a, "هام"));
        assertNull(Views.text(a, "انقطاع الخدمة"));
        Views.click(Views.button(a, "الكل"));
        Views.click(Views.text(a, "انقطاع الخدمة"));
        assertNotNull(Views.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "جاري الإصلاح"));
        ShadowDialog.getLatestDialog().dismiss();
        // With the site down, refresh falls back to the cache and says so in the offline banner.
        site().down = true;
        try {
            Views.click(Views.icon(a, "تحديث"));
            Views.waitFor(a, "بدون اتصال — آخر مزامنة");
            assertNotNull(Views.text(a, "انقطاع الخدمة"));
        } finally { site().down = false; }
    }

    /** the account card follows the session, the font size cycles and is applied, notification settings, the portal and the about sheet open. */
    @Test public void more() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Views.click(Views.text(a, "المزيد"));
        assertNotNull(Views.text(a, "لم تسجّل الدخول"));
        Views.click(Views.text(a, "حجم الخط"));
        // The activity is read again from the controller, in case applying the font rebuilt it.
        // SCALE moves from the 1 set by freshProcess to 1.12, labelled large.
        a = c.get();
        assertEquals(1.12f, T.SCALE, 0.001f);
        assertNotNull(Views.text(a, "الحالي: كبير"));
        Views.click(Views.text(a, "إعدادات الإشعارات"));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        Views.click(Views.text(a, "فتح البوابة في المتصفح"));
        assertEquals(Qs.site(), shadowOf(a).getNextStartedActivity().getDataString());
        Views.click(Views.text(a, "الإصدار"));
        assertNotNull(Views.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1.14 (21)"));
        a = signIn(AGENT);
        Views.click(Views.text(a, "المزيد"));
        assertNotNull(Views.text(a, "علي حسن"));
        assertNotNull(Views.text(a, "حسابي والصورة الشخصية"));
    }
}
