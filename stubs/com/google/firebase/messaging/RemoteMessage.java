package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for a push message of Firebase Cloud Messaging: the data map it was built from. */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = new LinkedHashMap<>(data); }

    public Map<String, String> getData() { return data; }
}
