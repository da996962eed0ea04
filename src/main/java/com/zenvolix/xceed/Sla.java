/*
 * Computes service deadlines in Cairo time. Timestamps are parsed from display or ISO text into
 * epoch millis, giving 0 on any failure. due() counts WORKDAYS working days from the start day,
 * then EXTRA more, skipping Friday, Saturday and the dates from Holidays. daysLeft and leftText
 * turn a deadline into a remaining count or Arabic text.
 */
package com.zenvolix.xceed;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sla {
    public static final int WORKDAYS = 10, EXTRA = 4;
    private static final TimeZone CAIRO = TimeZone.getTimeZone("Africa/Cairo");

    public static long parseCairo(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        Matcher m = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})\\s*·\\s*(\\d{1,2}):(\\d{2})(?:\\s*(ص|م))?").matcher(s);
        // The dashed form with optional ص/م is tried first, and m is replaced by the slash-form
        // matcher only when it fails; iso then picks which groups hold the year and the day.
        boolean iso = m.find();
        // Qs.cairoText's form: dd/MM/yyyy, then hh:mm and ص/م, with direction marks between.
        if (!iso && !(m = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4})\\D{0,4}(\\d{1,2}):(\\d{2})[^\\dصم]{0,3}(ص|م)?").matcher(s)).find()) return 0;
        try {
            int y = Integer.parseInt(m.group(iso ? 1 : 3)), mo = Integer.parseInt(m.group(2)), d = Integer.parseInt(m.group(iso ? 3 : 1));
            int h = Integer.parseInt(m.group(4)), mi = Integer.parseInt(m.group(5));
            String ap = m.group(6);
            // Converts 12-hour time: 12 becomes 0, then م adds 12, so 12:30 م gives 12:30 and
            // 12:30 ص gives 00:30.
            if (ap != null) { if (h == 12) h = 0; if (ap.equals("م")) h += 12; }
            // clear() zeroes the milliseconds, so equal text always yields equal millis.
            Calendar c = Calendar.getInstance(CAIRO); c.clear();
            c.set(y, mo - 1, d, h, mi, 0);
            return c.getTimeInMillis();
        } catch (Exception e) { return 0; }
    }

    public static long parseIso(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        s = s.trim();
        String[] pats = { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };
        // Patterns are tried in order with strict parsing, and the first that parses wins; if none
        // parse, the result is 0.
        for (String p : pats)
            try {
                // الأشكال بدون منطقة زمنية تُحسب على توقيت القاهرة
                DateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setLenient(false);
                f.setTimeZone((p.endsWith("'Z'") || p.endsWith("XXX")) ? TimeZone.getTimeZone("UTC") : CAIRO);
                Date d = f.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        return 0;
    }

    public static long due(Context c, long start) {
        Set<String> h = holidaySet(c);
        Calendar cal = cairo(start);
        int counted = 0;
        // The start day counts if it is a working day. cal advances only while fewer than WORKDAYS
        // are counted, so it stops on the tenth working day. i caps the walk at 400 steps.
        for (int i = 0; counted < WORKDAYS && i < 400; i++) {
            if (!weekend(cal) && !h.contains(key(cal))) counted++;
            if (counted < WORKDAYS) cal.add(Calendar.DATE, 1);
        }
        int extra = 0;
        // Moves past EXTRA further working days, keeping the start's clock time. For example, a
        // Sunday start with no holidays reaches its tenth working day on the second Thursday, and
        // the deadline falls on the third Wednesday.
        for (int i = 0; extra < EXTRA && i < 100; i++) {
            cal.add(Calendar.DATE, 1);
            if (!weekend(cal) && !h.contains(key(cal))) extra++;
        }
        return cal.getTimeInMillis();
    }

    public static int daysLeft(Context c, long start, long now) {
        long due = due(c, start);
        // A passed deadline gives 0, and no holidays are loaded again.
        if (now >= due) return 0;
        Set<String> h = holidaySet(c);
        Calendar cal = cairo(now);
        int n = 0;
        // Counts working days from now's day while still before due, so today counts if it is a
        // working day.
        for (int i = 0; cal.getTimeInMillis() < due && i < 400; i++) {
            if (!weekend(cal) && !h.contains(key(cal))) n++;
            cal.add(Calendar.DATE, 1);
        }
        return n;
    }

    public static String leftText(String status, long due, long now) {
        long ms = due - now;
        if (ms <= 0) return "";
        if ("hours".equals(status)) {
            // Hours are truncated, so 90 minutes left reads as 1 hour.
            long h = ms / 3600000L;
            if (h < 1) return "باقي أقل من ساعة";
            return "باقي " + h + (h == 1 ? " ساعة" : " ساعات");
        }
        // Days round up: adding one day minus 1 ms before dividing turns 25 hours into 2 days.
        long d = (ms + 86399999L) / 86400000L;
        return "باقي " + d + (d == 1 ? " يوم" : " أيام");
    }

    private static Calendar cairo(long t) {
        Calendar c = Calendar.getInstance(CAIRO); c.setTimeInMillis(t); return c;
    }
    private static Set<String> holidaySet(Context c) {
        Set<String> out = new HashSet<>();
        // If reading holidays fails, the entries added so far are kept, so possibly only weekends
        // are skipped.
        try { for (String[] h : Holidays.list(c)) out.add(h[0]); } catch (Exception ignored) {}
        return out;
    }
    private static String key(Calendar c) {
        // Produces the yyyy-MM-dd form in Cairo time, compared against the first field of each
        // Holidays entry.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(CAIRO);
        return f.format(c.getTime());
    }
    private static boolean weekend(Calendar c) {
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.FRIDAY || d == Calendar.SATURDAY;
    }
}
