package com.zenvolix.xceed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PendingReply {

    public static class Item {
        public long id;
        public String ticket = "";
        public String page = "";
        public String text = "";
        public String imgPath = "";
        public String imgName = "";
        public String imgMime = "";
        public long ts;
    }

    public interface FlushCb {
        void flushed(int sent, int remaining);
    }

    private static final AtomicBoolean flushing = new AtomicBoolean(false);

    public static synchronized Item add(Context ctx, String ticket, String page, String text, byte[] img, String imgName, String imgMime) {
        Item it = new Item();
        it.id = System.currentTimeMillis();
        it.ticket = ticket == null ? "" : ticket;
        it.page = page == null ? "" : page;
        it.text = text == null ? "" : text;
        it.ts = it.id;
        if (img != null && img.length > 0) {
            try {
                File f = new File(ctx.getApplicationContext().getCacheDir(), "pr_" + it.id + ".img");
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(img); }
                it.imgPath = f.getAbsolutePath();
                it.imgName = imgName == null ? "photo.jpg" : imgName;
                it.imgMime = imgMime == null ? "image/jpeg" : imgMime;
            } catch (Exception e) { return null; } // the photo could not be kept, so nothing is queued
        }
        List<Item> all = all(ctx);
        all.add(it);
        save(ctx, all);
        return it;
    }

    public static synchronized List<Item> all(Context ctx) {
        ArrayList<Item> out = new ArrayList<Item>();
        String raw = prefs(ctx).getString("items", "");
        if (raw.isEmpty()) return out;
        String[] rows = raw.split("\u0001");
        for (String r : rows) {
            try {
                String[] p = r.split("\u0002", -1);
                Item it = new Item();
                it.id = Long.parseLong(dec(p[0]));
                it.ticket = dec(p[1]);
                it.page = dec(p[2]);
                it.text = dec(p[3]);
                it.imgPath = dec(p[4]);
                it.imgName = dec(p[5]);
                it.imgMime = dec(p[6]);
                it.ts = Long.parseLong(dec(p[7]));
                out.add(it);
            } catch (Exception ignored) {}
        }
        return out;
    }

    public static int count(Context ctx) { return all(ctx).size(); }

    public static synchronized List<Item> forTicket(Context ctx, String ticket) {
        ArrayList<Item> out = new ArrayList<Item>();
        for (Item it : all(ctx))
            if (it.ticket.equals(ticket)) out.add(it);
        return out;
    }

    public static byte[] readImg(Item it) {
        if (it.imgPath.isEmpty()) return null;
        try {
            File f = new File(it.imgPath);
            byte[] b = new byte[(int) f.length()];
            try (FileInputStream is = new FileInputStream(f)) {
                int off = 0, r;
                while (off < b.length && (r = is.read(b, off, b.length - off)) > 0) off += r;
            }
            return b;
        } catch (Exception e) { return null; }
    }

    public static synchronized void remove(Context ctx, long id) {
        List<Item> all = all(ctx);
        ArrayList<Item> kept = new ArrayList<Item>();
        for (Item it : all) {
            if (it.id == id) {
                if (!it.imgPath.isEmpty()) try { new File(it.imgPath).delete(); } catch (Exception ignored) {}
            } else {
                kept.add(it);
            }
        }
        save(ctx, kept);
    }

    private static void save(Context ctx, List<Item> all) {
        StringBuilder sb = new StringBuilder();
        for (Item it : all) {
            if (sb.length() > 0) sb.append('\u0001');
            sb.append(enc(String.valueOf(it.id))).append('\u0002');
            sb.append(enc(it.ticket)).append('\u0002');
            sb.append(enc(it.page)).append('\u0002');
            sb.append(enc(it.text)).append('\u0002');
            sb.append(enc(it.imgPath)).append('\u0002');
            sb.append(enc(it.imgName)).append('\u0002');
            sb.append(enc(it.imgMime)).append('\u0002');
            sb.append(enc(String.valueOf(it.ts)));
        }
        prefs(ctx).edit().putString("items", sb.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("xceed_pending", Context.MODE_PRIVATE);
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    public static void flush(final Context ctx, final FlushCb cb) {
        if (!flushing.compareAndSet(false, true)) return;
        int sent = 0;
        try {
            Qs.init(ctx);
            if (!Qs.hasSession()) {
                if (cb != null) cb.flushed(0, count(ctx));
                return;
            }
            List<Item> items = all(ctx);
            // stops at the first failure; the rest stay queued
            for (Item it : items) {
                try {
                    Qs.Resp r = Qs.get(it.page);
                    if (r.signedOut()) break;
                    Qs.Detail d = Qs.parseDetail(r.html, it.page);
                    if (d.composer == null) continue;
                    Map<String, String> f = new LinkedHashMap<String, String>(d.composer.hidden);
                    f.put("message", it.text);
                    String url = d.composer.action.isEmpty() ? r.url : new URL(new URL(r.url), d.composer.action).toString();
                    Qs.Resp post = Qs.postMultipart(url, f, "image",
                            it.imgName.isEmpty() ? "photo.jpg" : it.imgName,
                            it.imgMime.isEmpty() ? "image/jpeg" : it.imgMime,
                            readImg(it));
                    String err = post.code == 403 ? "csrf"
                            : Qs.text(Qs.first(post.html,
                                "(?is)<div[^>]*class=\"[^\"]*ri-err[^\"]*\"[^>]*>(.*?)</div>"));
                    if (!err.isEmpty()) break;
                    remove(ctx, it.id);
                    sent++;
                } catch (Exception e) {
                    break;
                }
            }
        } finally {
            flushing.set(false);
        }
        final int ok = sent;
        final int left = count(ctx);
        if (cb != null) cb.flushed(ok, left);
    }
}
