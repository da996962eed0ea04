package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push service of Firebase Cloud Messaging, which needs Google Play services on a
 * device. It holds only the two callbacks the app overrides; whoever delivers a message (a test,
 * or the start command) calls them directly.
 */
public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
