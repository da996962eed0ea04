/*
 * Builds the home screen's notice bar and list of service cards, either from a fixed default set
 * or by scraping the server's home page HTML. sync fetches the page, parse turns it into a
 * HomeConfig, and toJson caches it as a string in the "xceed" preferences under "home_cfg". load
 * reads that cache back through fromJson and falls back to builtIn when nothing valid is stored.
 * isOff finds a card by the last path segment of its link, or by a title keyword, and reports
 * whether it is disabled. The static lastSync timestamp throttles how often sync fetches.
 */
package com.zenvolix.xceed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeConfig {

    /**
     * Defaults used by builtIn; parse overwrites both from the page's announce bar.
     */
    public boolean noticeShown = true;
    public String noticeText = "بعض الخدمات تحت التطوير — للمساعدة 01000000000";

    public static class Card {
        public String href = "", title = "", desc = "", badge = "", color = "";
        public boolean soon, dimmed;
    }

    public final List<Card> cards = new ArrayList<>();

    private static final Pattern CARD = Pattern.compile(
            "<a\\s+class=\"service-card([^\"]*)\"([^>]*)>(.*?)</a>", Pattern.DOTALL);

    public static HomeConfig builtIn() {
        HomeConfig c = new HomeConfig();
        c.cards.add(card(Qs.site() + "Sla", "حساب مدة تنفيذ الخدمة",
                "SLA والمواعيد المحددة", "متاح", false));
        c.cards.add(card(Qs.site() + "time", "الساعة الآن بالثواني",
                "الوقت الحالي بدقة عالية", "متاح", false));
        c.cards.add(card(Qs.site() + "updates", "جميع التحديثات الحالية",
                "آخر التحديثات على البوابة", "متاح", false));
        c.cards.add(card(Qs.site() + "qs", "اسأل أسيست أو ليدر",
                "تواصل مع الفريق الداعم", "متاح", false));
        // Placeholder card with an empty href; because soon also sets dimmed, isOff reports it as
        // off either way.
        c.cards.add(card("", "خدمة جديدة", "سيتم الإعلان قريباً", "قريباً", true));
        return c;
    }

    private static Card card(String href, String title, String desc, String badge, boolean soon) {
        Card c = new Card();
        c.href = href; c.title = title; c.desc = desc; c.badge = badge;
        c.soon = soon; c.dimmed = soon;
        return c;
    }

    public static HomeConfig parse(String html) {
        // Returns null when the page lacks the grid marker, so callers keep their previous or
        // built-in config.
        if (html == null || !html.contains("services-grid")) return null;
        HomeConfig c = new HomeConfig();

        int a = html.indexOf("<div class=\"announce-bar\"");
        if (a >= 0) {
            int gt = html.indexOf('>', a);
            // The opening `<div class="announce-bar"` is 25 characters, so the tag text starts at
            // its closing quote and runs to '>', which is enough for hiddenStyle to find a style
            // attribute.
            String tag = html.substring(a + 24, gt);
            c.noticeShown = !hiddenStyle(tag);
            int s1 = html.indexOf("<span", gt), s2 = html.indexOf("</span>", gt);
            int headerAt = html.indexOf("<div class=\"header\"", gt);
            // A span is used only if it closes before the header div, so a span elsewhere on the
            // page is not taken as the notice.
            if (s1 >= 0 && s2 > s1 && (headerAt < 0 || s2 < headerAt))
                c.noticeText = text(html.substring(s1, s2));
            if (c.noticeText.isEmpty()) c.noticeShown = false;
        } else {
            c.noticeShown = false;
        }

        // Everything after the first marker is scanned, cut at the footer so its markup cannot be
        // read as cards.
        String grid = html.substring(html.indexOf("services-grid"));
        int footer = grid.indexOf("<div class=\"footer\""); if (footer > 0) grid = grid.substring(0, footer);

        for (String[] c2 : scanCards(grid)) {
            String cls = c2[0], rest = c2[1], body = c2[2];
            boolean hidden = hiddenStyle(rest);
            Card card = new Card();
            Matcher h = Pattern.compile("href=\"([^\"]*)\"").matcher(rest);
            if (h.find()) card.href = h.group(1);
            // cls is what follows "service-card" in the class value, e.g. " off color-blue", where
            // the regex matches "off" as a whole word but would not match "offline".
            card.dimmed = cls.contains("dimmed") || Pattern.compile("(^|\\s)off(\\s|$)").matcher(cls).find()
                    || rest.contains("aria-disabled=\"true\"") || rest.contains("data-off=\"1\"");
            Matcher col = Pattern.compile("color-(\\w+)").matcher(cls);
            if (col.find()) card.color = col.group(1);
            card.title = inner(body, "card-title");
            card.desc = inner(body, "card-desc");
            Matcher st = Pattern.compile("<div class=\"card-status([^\"]*)\"[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(body);
            if (st.find()) { card.soon = st.group(1).contains("status-soon"); card.badge = text(st.group(2)); }
            // Title-less entries are dropped, so a grid with no titled cards makes parse return
            // null.
            if (card.title.isEmpty()) continue;
            // An inline-hidden card is still listed but forced to a stopped, dimmed state,
            // overriding any parsed badge.
            if (hidden) { card.dimmed = true; card.soon = true; card.badge = "متوقف"; }
            c.cards.add(card);
        }
        return c.cards.isEmpty() ? null : c;
    }

    private static boolean hiddenStyle(String s) {
        Matcher m = Pattern.compile("style=\"([^\"]*)\"").matcher(s);
        if (!m.find()) return false;
        // Spaces are removed and case folded so "Display: None" still counts as hidden.
        String st = m.group(1).replace(" ", "").toLowerCase();
        return st.contains("display:none") || st.contains("visibility:hidden");
    }

    private static String inner(String block, String cls) {
        // Non-greedy and first match only, so a nested div inside the target ends the text early.
        Matcher m = Pattern.compile("<div class=\"" + cls + "\"[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(block);
        return m.find() ? text(m.group(1)) : "";
    }

    private static List<String[]> scanCards(String grid) {
        List<String[]> out = new ArrayList<>();
        Matcher tag = Pattern.compile("<(a|div)\\b([^>]*)>", Pattern.DOTALL).matcher(grid);
        int pos = 0;
        while (tag.find(pos)) {
            String kind = tag.group(1), rest = tag.group(2);
            Matcher cm = Pattern.compile("class=\"service-card([^\"]*)\"").matcher(rest);
            // Tags without a service-card class are skipped one at a time so cards nested in
            // wrapper divs are still found.
            if (!cm.find()) { pos = tag.end(); continue; }
            String cls = cm.group(1);
            // Removing the class attribute keeps its words from being read later as href or style
            // text.
            rest = rest.replace(cm.group(0), "");
            int from = tag.end(), end;
            if (kind.equals("a")) {
                end = grid.indexOf("</a>", from);
            } else {
                // Find the matching closing </div> by tracking nesting depth
                Matcher d = Pattern.compile("<(/?)div\\b[^>]*>").matcher(grid);
                int depth = 1, p = from; end = -1;
                while (d.find(p)) {
                    // Each opening div adds one and each closing div subtracts one; the card's own
                    // tag already counts as 1.
                    depth += d.group(1).isEmpty() ? 1 : -1;
                    if (depth == 0) { end = d.start(); break; }
                    p = d.end();
                }
            }
            // An unclosed card ends the scan, keeping only the cards found before it.
            if (end < 0) break;
            out.add(new String[]{cls, rest, grid.substring(from, end)});
            // Resuming at the card's end skips anything nested in its body, so inner cards are not
            // listed twice.
            pos = end;
        }
        return out;
    }

    static String text(String html) {
        // Tags become spaces before whitespace is collapsed, so "a<br>b" yields "a b" rather than
        // "ab".
        return html.replaceAll("(?s)<[^>]*>", " ")
                .replace("&amp;", "&").replace("&quot;", "\"").replace("&#039;", "'")
                .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
                .replaceAll("\\s+", " ").trim();
    }

    /** Maps a card title to its key by keyword. */
    static String keyFromTitle(String title) {
        if (title == null) return "";
        if (title.contains("اسأل") || title.contains("ليدر")) return "qs";
        if (title.contains("مدة تنفيذ") || title.contains("SLA")) return "sla";
        if (title.contains("الساعة")) return "time";
        if (title.contains("التحديثات")) return "updates";
        return "";
    }

    public static boolean isOff(Context ctx, String cardKey) {
        try {
            for (Card c : load(ctx).cards) {
                String href = c.href != null ? c.href : "";
                String last = href;
                int q = last.indexOf('?'); if (q >= 0) last = last.substring(0, q);
                while (last.endsWith("/")) last = last.substring(0, last.length() - 1);
                int slash = last.lastIndexOf('/'); if (slash >= 0) last = last.substring(slash + 1);
                // Cards with no usable link, such as built-in placeholders, fall back to the title
                // keyword.
                if (last.isEmpty()) last = keyFromTitle(c.title);
                if (last.equalsIgnoreCase(cardKey))
                    return c.dimmed || c.href.isEmpty();
            }
        } catch (Throwable ignored) {}
        // Unknown keys and any error while loading report the service as on.
        return false;
    }

    /* ------------ cache + sync ------------ */

    private static long lastSync = 0;

    public static HomeConfig load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("xceed", Context.MODE_PRIVATE);
        String json = p.getString("home_cfg", null);
        // A corrupt or incomplete cache yields null from fromJson and the defaults are used.
        HomeConfig c = json != null ? fromJson(json) : null;
        return c != null ? c : builtIn();
    }

    /** Fetch the server home page, parse it, cache it, call onChange if it differs. */
    public static void sync(final Context ctx, boolean force, final Runnable onChange, final Runnable onFinish) {
        long now = System.currentTimeMillis();
        // Within 180000 ms (three minutes) of the last attempt, a non-forced call skips the fetch
        // but still runs onFinish.
        if (!force && now - lastSync < 180000) { if (onFinish != null) onFinish.run(); return; }
        lastSync = now;
        Net.async(Qs.site(), new Net.Callback() {
            @Override public void ok(String body) {
                try {
                    HomeConfig c = parse(body);
                    // Resetting lastSync lets the next call retry immediately instead of waiting
                    // out the throttle; the finally block still runs onFinish.
                    if (c == null) { lastSync = 0; return; }
                    String json = c.toJson().toString();
                    SharedPreferences p = ctx.getSharedPreferences("xceed", Context.MODE_PRIVATE);
                    // Comparing serialized JSON means onChange runs only on a real change,
                    // including the first save when nothing was cached.
                    if (!json.equals(p.getString("home_cfg", null))) {
                        p.edit().putString("home_cfg", json).apply();
                        if (onChange != null) onChange.run();
                    }
                } catch (Exception ignored) { lastSync = 0; }
                finally { if (onFinish != null) onFinish.run(); }
            }
            // A failed fetch also clears the throttle, and onFinish runs on every path.
            @Override public void fail(String err) { lastSync = 0; if (onFinish != null) onFinish.run(); }
        });
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("shown", noticeShown);
        o.put("text", noticeText);
        JSONArray arr = new JSONArray();
        for (Card c : cards) {
            JSONObject j = new JSONObject();
            j.put("href", c.href); j.put("title", c.title); j.put("desc", c.desc);
            j.put("badge", c.badge); j.put("color", c.color);
            j.put("soon", c.soon); j.put("dimmed", c.dimmed);
            arr.put(j);
        }
        o.put("cards", arr);
        return o;
    }

    public static HomeConfig fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            HomeConfig c = new HomeConfig();
            // Any missing key or wrong type throws and is caught below, turning the whole cache
            // into null.
            c.noticeShown = o.getBoolean("shown");
            c.noticeText = o.getString("text");
            JSONArray arr = o.getJSONArray("cards");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                Card k = new Card();
                k.href = j.getString("href"); k.title = j.getString("title"); k.desc = j.getString("desc");
                k.badge = j.getString("badge"); k.color = j.getString("color");
                k.soon = j.getBoolean("soon"); k.dimmed = j.getBoolean("dimmed");
                c.cards.add(k);
            }
            return c.cards.isEmpty() ? null : c;
        } catch (Exception e) { return null; }
    }
}
