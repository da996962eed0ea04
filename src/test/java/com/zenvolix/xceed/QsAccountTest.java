package com.zenvolix.xceed;

import static org.junit.Assert.*;

import org.junit.Test;

public class QsAccountTest extends AppTest {

    /** J12: empty fields are refused, a wrong password shows the site's message, the right one signs in. */
    @Test public void login() {
        MainActivity a = start();
        Views.click(Views.text(a, "اسأل"));
        Views.waitFor(a, "كلمة المرور");
        Views.click(Views.button(a, "تسجيل الدخول"));
        assertEquals("أدخل بيانات الدخول وكلمة المرور", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Views.type(a.getWindow().getDecorView(), 0, AGENT);
        Views.type(a.getWindow().getDecorView(), 1, "wrong");
        Views.click(Views.button(a, "تسجيل الدخول"));
        Views.waitFor(a, "بيانات الدخول غير صحيحة");
        assertFalse(Qs.hasSession());
        a = signIn(AGENT);
        assertTrue(Qs.hasSession());
        assertEquals(AGENT, Qs.savedEmail());
    }
}
