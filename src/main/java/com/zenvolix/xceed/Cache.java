package com.zenvolix.xceed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Simple timed HTML page cache, one file per key, stored in the app cache dir.
 */
public class Cache {

    /** 7 days in ms */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    /**
     * Maps a key to pg_<sanitized key>.html in the app cache dir; clear() finds these files by the
     * pg_ prefix.
     */
    private static File file(Context ctx, String key) {
        // Sanitize key to a safe filename
        String safe = key.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keys that sanitize to the same text, or share their first 60 sanitized chars, map to the
        // same file and overwrite each other.
        if (safe.length() > 60) safe = safe.substring(0, 60);
        return new File(ctx.getCacheDir(), "pg_" + safe + ".html");
    }

    /** Returns age in ms, or -1 if never cached. */
    public static long age(Context ctx, String key) {
        File f = file(ctx, key);
        if (!f.exists()) return -1;
        return System.currentTimeMillis() - f.lastModified();
    }

    public static String get(Context ctx, String key) {
        try {
            File f = file(ctx, key);
            if (!f.exists()) return null;
            // Stale entries count as misses but stay on disk until put() overwrites them or
            // clear() removes them.
            if (System.currentTimeMillis() - f.lastModified() > MAX_AGE) return null;
            int len = (int) f.length();
            byte[] b = new byte[len];
            int read = 0;
            try (FileInputStream in = new FileInputStream(f)) {
                while (read < len) {
                    int n = in.read(b, read, len - read);
                    // Stop on end of stream so a short read decodes only the bytes actually read.
                    if (n <= 0) break;
                    read += n;
                }
            }
            return new String(b, 0, read, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static void put(Context ctx, String key, String html) {
        // Null or empty html is never stored, so any existing entry for the key is kept.
        if (html == null || html.length() == 0) return;
        try (FileOutputStream fos = new FileOutputStream(file(ctx, key))) {
            fos.write(html.getBytes("UTF-8"));
        } catch (Exception e) {
            // A page cut short is not kept, so it is never served as a whole one.
            file(ctx, key).delete();
        }
    }

    /** Clear all cached pages. */
    public static void clear(Context ctx) {
        File dir = ctx.getCacheDir();
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Only pg_ files are removed; other files in the cache dir are left alone.
            if (f.getName().startsWith("pg_")) f.delete();
        }
    }
}
