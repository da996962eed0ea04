package com.zenvolix.xceed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stored notifications in the "xceed" prefs, newest first, each {"yyyy-MM-dd HH:mm", title, body,
 * href}, with an unread count, and the ticket-list snapshot that scan compares against.
 */
public class Notif {
    private static final int MAX = 100;
    static final String CHANNEL = "xceed_tickets";

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("xceed", Context.MODE_PRIVATE); }

    public static synchronized void add(Context ctx, String title, String body, String href) {
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        JSONArray out = new JSONArray();
        out.put(new JSONArray().put(ts).put(title).put(body).put(href));
        List<String[]> old = items(ctx);
        for (int i = 0; i < old.size() && i < MAX - 1; i++) {
            JSONArray a = new JSONArray();
            for (String s : old.get(i)) a.put(s);
            out.put(a);
        }
        prefs(ctx).edit().putString("notif_items", out.toString()).putInt("notif_unread", unread(ctx) + 1).apply();
        post(ctx, title, body, href);
    }

    /** A system notification; tapping it opens MainActivity at the ticket. */
    private static void post(Context ctx, String title, String body, String href) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "الاستفسارات", NotificationManager.IMPORTANCE_DEFAULT));
            Intent i = new Intent(ctx, MainActivity.class).putExtra("href", href)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int id = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new Notification.Builder(ctx, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(pi).build();
            nm.notify(id, n);
        } catch (Throwable ignored) {}
    }

    public static synchronized List<String[]> items(Context ctx) {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(ctx).getString("notif_items", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONArray x = a.getJSONArray(i);
                out.add(new String[]{x.getString(0), x.getString(1), x.getString(2), x.getString(3)});
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static int unread(Context ctx) { return prefs(ctx).getInt("notif_unread", 0); }

    public static void markRead(Context ctx) { prefs(ctx).edit().putInt("notif_unread", 0).apply(); }

    public static synchronized void clear(Context ctx) {
        prefs(ctx).edit().remove("notif_items").putInt("notif_unread", 0).apply();
    }

    /**
     * Compares the list with the last snapshot (id → status and date/update line). The first scan
     * only keeps the snapshot. Then a new id (staff only), a status change or a changed update line
     * each add a notification for the ticket.
     */
    public static synchronized void scan(Context ctx, List<Qs.Ticket> list, boolean staff) {
        if (list == null || list.isEmpty()) return;
        SharedPreferences p = prefs(ctx);
        String prev = p.getString("notif_snap", null);
        JSONObject snap;
        try { snap = prev == null ? new JSONObject() : new JSONObject(prev); } catch (Exception e) { snap = new JSONObject(); }
        try {
            for (Qs.Ticket t : list) {
                String id = String.valueOf(t.id), line = t.date + "|" + t.sub;
                JSONArray was = snap.optJSONArray(id);
                if (prev != null) {
                    if (was == null) { if (staff) add(ctx, "استفسار جديد #" + id, t.title, t.href); }
                    else if (!was.getString(0).equals(t.status))
                        add(ctx, "حالة #" + id + ": " + QsScreen.statusName(t.status), t.title, t.href);
                    else if (!was.getString(1).equals(line)) add(ctx, "رد على #" + id, t.title, t.href);
                }
                snap.put(id, new JSONArray().put(t.status).put(line));
            }
        } catch (Exception ignored) {}
        p.edit().putString("notif_snap", snap.toString()).apply();
    }
}
