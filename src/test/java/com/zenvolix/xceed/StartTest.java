package com.zenvolix.xceed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends AppTest {

    /** opens on Home, the bottom bar switches screens, back leaves a tool, goes home, then leaves. */
    @Test public void startsOnHomeAndBarSwitches() {
        MainActivity a = start();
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
