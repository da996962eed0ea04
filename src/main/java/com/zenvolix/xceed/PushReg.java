package com.zenvolix.xceed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the push token and registers it with the site for the signed-in user. */
public class PushReg {
    static final String ENDPOINT = "push_token.php";

    public static void save(Context ctx, String token) {
        ctx.getSharedPreferences("xceed", Context.MODE_PRIVATE).edit().putString("push_token", token).apply();
    }

    /** Blocking; call it off the main thread. Does nothing without a token or a session. */
    public static void register(Context ctx) {
        String token = ctx.getSharedPreferences("xceed", Context.MODE_PRIVATE).getString("push_token", "");
        Qs.init(ctx);
        if (token.isEmpty() || !Qs.hasSession()) return;
        try {
            Map<String, String> f = new LinkedHashMap<>();
            f.put("token", token);
            f.put("platform", "android");
            Qs.postForm(Qs.BASE + ENDPOINT, f);
        } catch (Exception ignored) {}
    }
}
