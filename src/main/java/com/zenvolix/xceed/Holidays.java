package com.zenvolix.xceed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holiday calendar. The base list is the one the site last published (or
 * DEFAULTS before the first sync). The user's own edits are kept as a delta on
 * top of that base (added entries and removed dates), so a sync never wipes
 * the user's choices.
 * "Reset to defaults" (reset()) is the only thing that discards user edits.
 * A date is the delta's identity.
 */
public class Holidays {

    // Seed before the first sync: Egyptian public holidays.
    public static final String[][] DEFAULTS = {
        {"2026-01-07","عيد الميلاد المجيد (أقباط)"},
        {"2026-01-29","عيد الثورة وعيد الشرطة (رُحّلت من 25 يناير للخميس)"},
        {"2026-03-19","وقفة عيد الفطر"},
        {"2026-03-20","عيد الفطر المبارك (1)"},
        {"2026-03-21","عيد الفطر المبارك (2)"},
        {"2026-03-22","عيد الفطر المبارك (3)"},
        {"2026-03-23","عيد الفطر المبارك (4) من دوله"},
        {"2026-04-13","شم النسيم"},
        {"2026-04-25","عيد تحرير سيناء"},
        {"2026-05-07","عيد العمال"},
        {"2026-05-26","وقفة عيد الأضحى"},
        {"2026-05-27","عيد الأضحى المبارك (1)"},
        {"2026-05-28","عيد الأضحى المبارك (2)"},
        {"2026-05-29","عيد الأضحى المبارك (3)"},
        {"2026-05-30","عيد الأضحى المبارك (4)"},
        {"2026-05-31","عيد الأضحى المبارك (5)"},
        {"2026-06-18","رأس السنة الهجرية 1448"},
        {"2026-07-02","عيد ثورة 30 يونيو (رُحّلت من 30 يونيو للخميس)"},
        {"2026-07-23","عيد ثورة 23 يوليو"},
        {"2026-08-27","المولد النبوي الشريف (رُحّلت من 25 أغسطس للخميس)"},
        {"2026-10-06","عيد القوات المسلحة"},
        {"2027-01-07","عيد الميلاد المجيد (أقباط)"}
    };
    private static final Pattern DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    private static long lastSync = 0;

    /** Site base (or DEFAULTS before the first sync). */
    public static List<String[]> base(Context c) {
        List<String[]> base = new ArrayList<>();
        String raw = prefs(c).getString("hol_site", null);
        if (raw != null) {
            try {
                JSONArray a = new JSONArray(raw);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject h = a.getJSONObject(i);
                    base.add(new String[]{h.getString("d"), h.getString("n")});
                }
            } catch (Exception e) {
                // A partly parsed list is discarded, so a corrupt site list falls back to DEFAULTS
                // rather than a truncated base.
                base.clear();
            }
        }
        // An empty stored array also falls back to DEFAULTS.
        if (base.isEmpty()) for (String[] h : DEFAULTS) base.add(new String[]{h[0], h[1]});
        return base;
    }

    /** The merged working list: base + user delta. */
    public static List<String[]> list(Context c) {
        migrate(c);
        SharedPreferences sp = prefs(c);
        List<String[]> list = base(c);
        try {
            Set<String> removed = new HashSet<>();
            JSONArray rem = new JSONArray(sp.getString("hol_removed", "[]"));
            for (int i = 0; i < rem.length(); i++) removed.add(rem.getString(i));
            List<String[]> next = new ArrayList<>();
            // Removals match by date alone, whatever the name.
            for (String[] h : list) if (!removed.contains(h[0])) next.add(h);
            list = next;
            try {
                JSONArray added = new JSONArray(sp.getString("hol_added", "[]"));
                for (int i = 0; i < added.length(); i++) {
                    JSONObject h = added.getJSONObject(i);
                    boolean dup = false;
                    // Only the date counts. If an added entry's date is already present, it is
                    // dropped and the earlier name stays.
                    for (String[] x : next) if (x[0].equals(h.getString("d"))) { dup = true; break; }
                    if (!dup) next.add(new String[]{h.getString("d"), h.getString("n")});
                }
            } catch (Exception ignored) {
                // a broken additions list keeps whatever was merged so far
            }
        } catch (Exception ignored) {}
        // yyyy-MM-dd strings are fixed width, so comparing them as strings gives chronological
        // order.
        sort(list);
        return list;
    }

    // One-shot migration of the older format ("holidays" full list): turn
    // it into the delta so the user's existing calendar survives.
    private static void migrate(Context c) {
        SharedPreferences sp = prefs(c);
        String legacy = sp.getString("holidays", null);
        // Runs only while the legacy key exists and no delta has been written yet. Both outcomes
        // remove the legacy key, so this happens at most once.
        if (legacy == null || sp.contains("hol_added")) return;
        try {
            JSONArray a = new JSONArray(legacy);
            Set<String> legacyDates = new HashSet<>();
            JSONArray added = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject h = a.getJSONObject(i);
                legacyDates.add(h.getString("d"));
                boolean inDefault = false;
                // Migration compares against DEFAULTS, not the synced base. Legacy entries that
                // match a default date become nothing, and the rest become additions.
                for (String[] d : DEFAULTS) if (d[0].equals(h.getString("d"))) { inDefault = true; break; }
                if (!inDefault) {
                    JSONObject o = new JSONObject();
                    o.put("d", h.getString("d"));
                    o.put("n", h.getString("n"));
                    added.put(o);
                }
            }
            JSONArray removed = new JSONArray();
            // A default date missing from the legacy list is recorded as a user removal.
            for (String[] d : DEFAULTS) if (!legacyDates.contains(d[0])) removed.put(d[0]);
            sp.edit().putString("hol_added", added.toString())
                    .putString("hol_removed", removed.toString())
                    .remove("holidays").apply();
        } catch (Exception e) {
            sp.edit().remove("holidays").apply();
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("xceed", Context.MODE_PRIVATE);
    }

    /** Drop all user edits (the only operation that discards them). */
    public static void reset(Context c) {
        // The legacy key is cleared as well, otherwise migrate() would rebuild the delta from it
        // on the next read.
        prefs(c).edit().remove("holidays").remove("hol_added")
                .remove("hol_removed").apply();
    }

    /** Save the merged list as the user's delta against the current base. */
    public static void save(Context c, List<String[]> list) {
        migrate(c);
        List<String[]> base = base(c);
        JSONArray added = new JSONArray();
        JSONArray removed = new JSONArray();
        try {
            for (String[] h : list) {
                boolean inBase = false;
                // A date that is already in the base is never stored as an addition. If the same
                // date is saved with a different name, nothing is recorded and the base name
                // appears again on the next list().
                for (String[] b : base) if (b[0].equals(h[0])) { inBase = true; break; }
                if (!inBase) {
                    JSONObject o = new JSONObject();
                    o.put("d", h[0]); o.put("n", h[1]);
                    added.put(o);
                }
            }
            for (String[] b : base) {
                boolean kept = false;
                for (String[] h : list) if (h[0].equals(b[0])) { kept = true; break; }
                if (!kept) removed.put(b[0]);
            }
        } catch (Exception ignored) {}
        prefs(c).edit().putString("hol_added", added.toString())
                .putString("hol_removed", removed.toString()).apply();
    }

    private static void sort(List<String[]> list) {
        Collections.sort(list, new Comparator<String[]>() {
            @Override public int compare(String[] a, String[] b) { return a[0].compareTo(b[0]); }
        });
    }

    /**
     * Pull the holiday list the site publishes between the SLA_HOL_START and
     * SLA_HOL_END markers of the Sla/ page. Skipped within five minutes of the
     * last attempt unless forced; onDone fires on every outcome, onChanged only
     * when the stored site list changed. Data-only: parsed, never executed.
     */
    public static void sync(final Context ctx, boolean force,
                            final Runnable onChanged, final Runnable onDone) {
        long now = System.currentTimeMillis();
        // 300000 ms is five minutes. lastSync is static, so the window is shared by every caller
        // in the process and starts over when the process restarts.
        if (!force && now - lastSync < 300000L) {
            if (onDone != null) onDone.run();
            return;
        }
        // This is stamped before the request goes out, so calls made while one is still in flight
        // fall inside the window and skip.
        lastSync = now;
        Net.async(Qs.site() + "Sla/", new Net.Callback() {
            @Override public void ok(String body) {
                try {
                    int s = body.indexOf("/*SLA_HOL_START*/");
                    int e = body.indexOf("/*SLA_HOL_END*/");
                    if (s < 0 || e < s) {
                        lastSync = 0;  // no marker block: retry on the next call
                        return;
                    }
                    JSONArray src = new JSONArray(
                        body.substring(s + "/*SLA_HOL_START*/".length(), e));
                    JSONArray out = new JSONArray();
                    for (int i = 0; i < src.length(); i++) {
                        JSONObject h = src.getJSONObject(i);
                        String d = h.getString("date");
                        // One malformed date rejects the whole published list. The stored site
                        // list stays as it was, lastSync is not cleared, and the finally block
                        // still fires onDone.
                        if (!DATE.matcher(d).matches()) return;
                        JSONObject o = new JSONObject();
                        o.put("d", d); o.put("n", h.optString("name", ""));
                        out.put(o);
                    }
                    // An empty published array is ignored, so the stored base never becomes empty
                    // through a sync.
                    if (out.length() < 1) return;
                    String next = out.toString();
                    String prev = prefs(ctx).getString("hol_site", null);
                    // The text is compared after re-serialising, so onChanged fires only when
                    // dates or names actually differ.
                    if (next.equals(prev)) return;
                    prefs(ctx).edit().putString("hol_site", next).apply();
                    if (onChanged != null) onChanged.run();
                } catch (Exception ignored) {
                    // Parse or storage errors clear the throttle so the next call retries at once.
                    lastSync = 0;
                } finally {
                    if (onDone != null) onDone.run();
                }
            }
            @Override public void fail(String err) {
                // Network failures also clear the throttle, so the next call retries immediately.
                lastSync = 0;
                if (onDone != null) onDone.run();
            }
        });
    }
}
