package com.zenvolix.xceed;

import com.zenvolix.keystore.AndroidKeyStoreStandIn;
import com.zenvolix.site.StandInSite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Base of the app's tests: one stand-in site for the whole run (the app reads its address once),
 * an admin and an agent on it, the keystore stand-in, and the app's static state as a new process
 * has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ADMIN = "admin@xceed.test", AGENT = "agent@xceed.test", PASS = "secret1";
    static StandInSite site;

    static synchronized StandInSite site() {
        if (site == null) {
            try { site = StandInSite.start(); } catch (Exception e) { throw new RuntimeException(e); }
            System.setProperty("xceed.site", site.root());
            site.addUser("سارة أحمد", ADMIN, "01000000001", "sara", PASS, "admin");
            site.addUser("علي حسن", AGENT, "01000000002", "ali", PASS, "agent");
        }
        return site;
    }

    @Before public void freshProcess() throws Exception {
        site();
        AndroidKeyStoreStandIn.install();
        reset(Qs.class, "prefs", null);
        ((Map<?, ?>) get(Qs.class, "jar")).clear();
        reset(HomeConfig.class, "lastSync", 0L);
        reset(Holidays.class, "lastSync", 0L);
        reset(Online.class, "inited", false);
        reset(Online.class, "up", true);
        ((java.util.List<?>) get(Online.class, "listeners")).clear();
        reset(QsScreen.class, "CURRENT", null);
        QsScreen.OPEN_HREF = null; QsScreen.OPEN_ACCOUNT = QsScreen.OPEN_NOTIF = false;
        QsScreen.IMGS.evictAll();
        Ui.onBell = null; Ui.bellCount = 0; T.SCALE = 1f;
        // The device is online, as a phone with a data connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static Object get(Class<?> c, String name) throws Exception { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(null); }

    static void reset(Class<?> c, String name, Object v) throws Exception { Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(null, v); }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Opens Qs from the bottom bar and signs in through the login form. */
    static MainActivity signIn(String email) {
        MainActivity a = start();
        Views.click(Views.text(a, "اسأل"));
        Views.type(Views.waitFor(a, "تسجيل الدخول").getRootView(), 0, email);
        Views.type(a.getWindow().getDecorView(), 1, PASS);
        Views.click(Views.button(a, "تسجيل الدخول"));
        Views.waitFor(a, email.equals(ADMIN) ? "كل الاستفسارات" : "استفساراتي");
        return a;
    }
}
