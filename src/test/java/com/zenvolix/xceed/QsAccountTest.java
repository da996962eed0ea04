/*
 * Exercises the Qs account flows through the UI against the shared site: login with its local and
 * server checks, registration, the admin-assisted password reset, renewal of an expired session
 * from stored credentials, and the account page's photo, help and logout. Server state is checked
 * through the screens and also by calling Qs.get directly with the app's own session. Any password
 * a test changes is set back afterwards, because the site lasts the whole run.
 */
package com.zenvolix.xceed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class QsAccountTest extends AppTest {

    static android.view.View root(Activity a) { return a.getWindow().getDecorView(); }

    /** empty fields are refused, a wrong password shows the site's message, the right one signs in. */
    @Test public void login() {
        MainActivity a = start();
        Views.click(Views.text(a, "اسأل"));
        Views.waitFor(a, "كلمة المرور");
        Views.click(Views.button(a, "تسجيل الدخول"));
        // With both fields empty the form refuses with a toast.
        assertEquals("أدخل بيانات الدخول وكلمة المرور", ShadowToast.getTextOfLatestToast());
        Views.type(root(a), 0, AGENT);
        Views.type(root(a), 1, "wrong");
        Views.click(Views.button(a, "تسجيل الدخول"));
        // A wrong password reaches the site, its refusal text is shown, and no session is kept.
        Views.waitFor(a, "بيانات الدخول غير صحيحة");
        assertFalse(Qs.hasSession());
        signIn(AGENT);
        assertTrue(Qs.hasSession());
        assertEquals(AGENT, Qs.savedEmail());
    }

    /** the form's checks stop a short password and a mismatch; the site's own check stops a taken address; then the account is made. */
    @Test public void register() {
        MainActivity a = start();
        Views.click(Views.text(a, "اسأل"));
        Views.click(Views.waitFor(a, "إنشاء حساب"));
        Views.waitFor(a, "تأكيد كلمة المرور");
        // The form's fields in order are name, email, phone, username, password and confirmation.
        // A three-character password fails the six-character minimum.
        String[] values = {"منى سمير", "mona@xceed.test", "01012345678", "mona", "123", "123"};
        for (int i = 0; i < values.length; i++) Views.type(root(a), i, values[i]);
        Views.click(Views.button(a, "إنشاء الحساب"));
        assertEquals("كلمة المرور يجب أن تكون 6 أحرف على الأقل", ShadowToast.getTextOfLatestToast());
        Views.type(root(a), 4, "abcdef1"); Views.type(root(a), 5, "abcdef2");
        Views.click(Views.button(a, "إنشاء الحساب"));
        assertEquals("كلمتا المرور غير متطابقتين", ShadowToast.getTextOfLatestToast());
        // The agent's address already exists on the site, so only the server check can stop this
        // one.
        Views.type(root(a), 1, AGENT); Views.type(root(a), 5, "abcdef1");
        Views.click(Views.button(a, "إنشاء الحساب"));
        Views.waitFor(a, "الحساب مسجل بالفعل");
        Views.type(root(a), 1, "mona@xceed.test"); Views.type(root(a), 4, "abcdef1"); Views.type(root(a), 5, "abcdef1");
        Views.click(Views.button(a, "إنشاء الحساب"));
        Views.waitFor(a, "نسيت كلمة المرور");
        // Success returns to the login form with the new email already in field 0.
        assertEquals("تم إنشاء الحساب، سجّل الدخول", ShadowToast.getTextOfLatestToast());
        assertEquals("mona@xceed.test", Views.field(root(a), 0).getText().toString());
    }

    /** a reset request, the code the admin hands on, a new password, and a login with it. */
    @Test public void forgotAndReset() {
        site().addUser("هالة", "hala@xceed.test", "", "", PASS, "agent");
        MainActivity a = start();
        Views.click(Views.text(a, "اسأل"));
        Views.click(Views.waitFor(a, "نسيت كلمة المرور"));
        Views.type(Views.waitFor(a, "استعادة كلمة المرور").getRootView(), 0, "hala@xceed.test");
        Views.click(Views.button(a, "إرسال الطلب"));
        Views.waitFor(a, "تم إرسال الطلب للإدارة");
        // The assertion expects the site to refuse this code.
        Views.type(root(a), 1, "000000");
        Views.type(root(a), 2, "newpass1"); Views.type(root(a), 3, "newpass1");
        Views.click(Views.button(a, "تغيير كلمة المرور"));
        Views.waitFor(a, "الكود غير صحيح");
        // This is the code the site actually issued for the address, as an admin would pass it on.
        Views.type(root(a), 1, site().resetCode("hala@xceed.test"));
        Views.type(root(a), 2, "newpass1"); Views.type(root(a), 3, "newpass1");
        Views.click(Views.button(a, "تغيير كلمة المرور"));
        Views.waitFor(a, "نسيت كلمة المرور");
        // Only the password is typed, because the login form is expected to come back with the
        // email filled in.
        Views.type(root(a), 1, "newpass1");
        Views.click(Views.button(a, "تسجيل الدخول"));
        Views.waitFor(a, "استفساراتي");
    }

    /** the host's challenge is answered; an expired session logs in again from the stored credentials; a changed password leads to the login page. */
    @Test public void sessionRenewsFromStoredCredentials() throws Exception {
        MainActivity a = signIn(AGENT);
        // Once the site's host challenge is answered, a __test cookie sits in Qs's static cookie
        // jar.
        assertTrue(((java.util.Map<?, ?>) get(Qs.class, "jar")).containsKey("__test"));
        site().expireSessions();
        site().addTicket(AGENT, "طلب بعد انتهاء الجلسة", "تفاصيل", System.currentTimeMillis());
        // The site has dropped all sessions, yet the pull must load the new ticket, so the client
        // logged in again with the saved credentials.
        Views.pull(a);
        Views.waitFor(a, "طلب بعد انتهاء الجلسة");
        site().setPassword(AGENT, "changed1");
        site().expireSessions();
        Views.pull(a);
        Views.waitFor(a, "كلمة المرور");
        // When the saved password no longer works, the login page shows and the stored cred entry
        // is cleared.
        assertEquals("", ((android.content.SharedPreferences) get(Qs.class, "prefs")).getString("cred", ""));
        site().setPassword(AGENT, PASS);
    }

    /** the account page changes the photo (downsized before upload), removes it, opens its help and logs out; the next account gets its own profile. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void accountPhotoHelpLogout() throws Exception {
        MainActivity a = signIn(AGENT);
        Views.click(Views.text(a, "المزيد"));
        Views.click(Views.text(a, "حسابي والصورة الشخصية"));
        Views.click(Views.waitFor(a, "تغيير الصورة"));
        java.awt.image.BufferedImage big = new java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A 1600×1200 picture whose pixels vary with x and y, so the PNG stays large and the
        // upload's size limit is really tested.
        for (int x = 0; x < 1600; x++) for (int y = 0; y < 1200; y++) big.setRGB(x, y, (x * 7) ^ (y * 13) ^ (x * y));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(big, "png", png);
        Uri u = Uri.parse("content://media/photo.png");
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(png.toByteArray()));
        // The picker intent is taken and answered with the registered content URI.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
        Views.waitFor(a, "إزالة الصورة");
        String url = Qs.avatar(Qs.get("profile.php").html);
        byte[] up = Qs.get(url).bytes;
        // The uploaded avatar, fetched back through the profile page, must be at most 90000 bytes
        // and 320 pixels wide.
        assertTrue(up.length <= 90000);
        assertTrue(ImageIO.read(new ByteArrayInputStream(up)).getWidth() <= 320);
        Views.click(Views.button(a, "إزالة الصورة"));
        // The test settles up to 100 times until the remove button goes away.
        for (int i = 0; i < 100 && Views.text(a, "إزالة الصورة") != null; i++) Views.settle();
        assertEquals("", Qs.avatar(Qs.get("profile.php").html));
        Views.click(Views.text(a, "ماذا يمكنك أن تفعل؟"));
        assertNotNull(Views.text(a, "ترى استفساراتك أنت فقط"));
        Views.click(Views.button(a, "تسجيل الخروج"));
        Views.waitFor(a, "نسيت كلمة المرور");
        assertFalse(Qs.hasSession());
        Views.type(root(a), 0, ADMIN);
        Views.type(root(a), 1, PASS);
        Views.click(Views.button(a, "تسجيل الدخول"));
        Views.waitFor(a, "كل الاستفسارات");
        Views.click(Views.text(a, "المزيد"));
        Views.click(Views.text(a, "حسابي والصورة الشخصية"));
        Views.waitFor(a, "تغيير الصورة");
        // The admin's profile offers no remove button, so the agent's photo did not carry over.
        assertNull(Views.text(a, "إزالة الصورة"));
    }
}
