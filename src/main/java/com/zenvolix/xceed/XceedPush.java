/*
 * Firebase messaging service that keeps the push token registered and turns data messages into
 * entries stored through Notif.add. Every exception is swallowed.
 */
package com.zenvolix.xceed;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class XceedPush extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        // The token is saved first, then PushReg.register runs on a new thread.
        try { PushReg.save(getApplicationContext(), token); new Thread(new Runnable(){public void run(){PushReg.register(XceedPush.this.getApplicationContext());}}).start(); } catch (Throwable e){}
    }

    @Override
    public void onMessageReceived(RemoteMessage m)
    {
        try { onMsg(m); } catch (Throwable e){}
    }

    private void onMsg(RemoteMessage m)
    {
        Map<String,String> d = m.getData();
        String t = d.get("title");
        String b = d.get("body");
        String h = d.get("href");
        // Messages without a title are dropped; a missing body or href becomes an empty string.
        if (t == null || t.isEmpty()) return;
        Notif.add(getApplicationContext(), t, b == null ? "" : b, h == null ? "" : h);
    }
}
