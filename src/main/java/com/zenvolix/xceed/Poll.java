package com.zenvolix.xceed;

import android.content.Context;

/** Checks the ticket list for news; blocking, so it is called off the main thread. */
public class Poll {
    public static void check(Context ctx) throws Exception {
        Qs.init(ctx);
        if (!Qs.hasSession()) return;
        // The same pages QsScreen.openList loads: the home page, then all tickets for staff.
        Qs.Resp first = Qs.get("index.php");
        if (first.signedOut()) return;
        boolean staff = first.html.contains("tickets_all.php");
        Qs.Resp r = Qs.get(staff ? "tickets_all.php" : "tickets.php");
        if (!r.signedOut()) Notif.scan(ctx, Qs.parseList(r.html), staff);
    }
}
