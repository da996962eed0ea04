/*
 * Tracks whether the default network offers internet access and tells registered listeners on the
 * main thread when that changes. init registers one system callback per process and seeds the
 * flag. Until then, up() reports true.
 */
package com.zenvolix.xceed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Online {

    public interface Chg { void chg(boolean online); }

    private static final List<Chg> listeners = new CopyOnWriteArrayList<Chg>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean up = true; // متفائل لحد ما نعرف
    private static boolean inited = false;

    public static synchronized void init(Context c) {
        if (inited) return;
        inited = true;
        try {
            final ConnectivityManager cm = (ConnectivityManager)
                    c.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            up = read(cm);
            // Each event re-reads the active network instead of trusting the network passed in, so
            // losing a secondary network cannot flip the state wrongly.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { set(read(cm)); }
                @Override public void onLost(Network n) { set(read(cm)); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities nc) { set(read(cm)); }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * No active network yields null capabilities and so offline; any error counts as online.
     */
    private static boolean read(ConnectivityManager cm) {
        try {
            Network a = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(a);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) { return true; }
    }

    public static boolean up(){ return up; }

    public static void listen(Chg l){ if (!listeners.contains(l)) listeners.add(l); }

    public static void set(final boolean now) {
        // Listeners fire only on a real change, and they receive the value captured at the time of
        // the change.
        if (now == up) return;
        up = now;
        MAIN.post(new Runnable() { @Override public void run() {
            for (Chg l : listeners) try { l.chg(now); } catch (Throwable ignored) {}
        }});
    }
}
