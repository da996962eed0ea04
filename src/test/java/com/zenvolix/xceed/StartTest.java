package com.zenvolix.xceed;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** J1: opens on Home, the bottom bar switches screens, back goes home and then leaves. */
    @Test public void startsOnHomeAndBarSwitches() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(0, a.currentScreenId());
        assertNotNull(Views.text(a, "الخدمات المتاحة والقادمة"));
        Views.click(Views.text(a, "التحديثات"));
        assertEquals(3, a.currentScreenId());
        Views.click(Views.text(a, "المزيد"));
        assertEquals(4, a.currentScreenId());
        Views.click(Views.text(a, "الساعة الآن"));
        assertEquals(1, a.currentScreenId());
        a.onBackPressed();
        assertEquals(4, a.currentScreenId());
        a.onBackPressed();
        assertEquals(0, a.currentScreenId());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
