package com.zenvolix.xceed;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QsScreen implements Screen {
    public static boolean OPEN_ACCOUNT;
    public static String OPEN_HREF;
    public static boolean OPEN_NOTIF;
    private long cacheAgo = 0L;
    final MainActivity act;

    private Map<String, Object> buildFields(LinearLayout host, Qs.Form spec) {
        final Map<String, Object> refs = new LinkedHashMap<String, Object>();
        List<Qs.Field> fields = Qs.fields(spec);
        for (int i = 0; i < fields.size(); i++) {
            final Qs.Field fd = fields.get(i);
            if (fd.kind.equals("check")) {
                if (i > 0) Ui.gap(act, host, 7);
                LinearLayout row = Ui.row(act);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView lab = T.tv(act, fd.label.isEmpty() ? fd.name : fd.label, 10.5f,
                        0xFF0F172A, 700);
                row.addView(lab, new LinearLayout.LayoutParams(0, -2, 1));
                Switch sw = sw(fd.checked);
                row.addView(sw);
                Ui.fullWidth(row, host);
                refs.put(fd.name, sw);
                continue;
            }
            if (i > 0) Ui.gap(act, host, 9);
            host.addView(Ui.label(act, fd.label.isEmpty() ? fd.name : fd.label));
            if (fd.kind.equals("select")) {
                final String[] pick = {fd.value};
                final TextView chip = actChip(optLabel(fd, pick[0]), 0xFF5B21B6, 0xFFFFFFFF,
                        0xFFE3D9FF, null);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CharSequence[] labels = new CharSequence[fd.options.size()];
                        int sel = 0;
                        for (int s = 0; s < fd.options.size(); s++) {
                            labels[s] = fd.options.get(s)[1];
                            if (fd.options.get(s)[0].equals(pick[0])) sel = s;
                        }
                        new AlertDialog.Builder(act).setTitle(fd.label)
                                .setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        pick[0] = fd.options.get(which)[0];
                                        chip.setText(optLabel(fd, pick[0]));
                                        di.dismiss();
                                    }
                                }).show();
                    }
                });
                host.addView(chip);
                refs.put(fd.name, pick);
                continue;
            }
            EditText et = edit(fd.placeholder, 1, fd.kind.equals("textarea"),
                    fd.kind.equals("date") || fd.kind.equals("number")
                            || fd.name.contains("url") || fd.name.contains("link"));
            et.setText(fd.value);
            if (fd.kind.equals("date")) et.setInputType(InputType.TYPE_CLASS_DATETIME
                    | InputType.TYPE_DATETIME_VARIATION_DATE);
            Ui.fullWidth(et, host);
            refs.put(fd.name, et);
        }
        return refs;
    }

    private List<String[]> builtInTools() {
        List<String[]> t = new ArrayList<String[]>();
        t.add(new String[]{"tickets.php", "إدارة الاستفسارات", "الرد والمتابعة"});
        t.add(new String[]{"users.php", "", "الصلاحيات والحسابات"});
        t.add(new String[]{"announcements.php", "", "إضافة وتعديل"});
        t.add(new String[]{"notifications.php", "", "إرسال ومتابعة"});
        t.add(new String[]{"cards.php", "كروت البوابة", "إظهار وترتيب وحالة"});
        t.add(new String[]{"site_sections.php", "أقسام الموقع", "قفل وفتح كل قسم"});
        t.add(new String[]{"", "عطالات الـSLA", "إضافة وتعديل وحذف"});
        t.add(new String[]{"page_settings.php", "الصفحات التفصيلية", "نصوص وكلمات سر"});
        t.add(new String[]{"settings.php", "إعدادات الموقع", "التسجيل والصيانة"});
        t.add(new String[]{"", "سجل العمليات", "كل ما حدث"});
        return t;
    }

    final TextView button(String t, int kind, View.OnClickListener l) {
        TextView b = T.tv(act, t, 11.5f, kind == 0 ? 0xFFFFFFFF
                : kind == 1 ? 0xFF5B21B6 : 0xFFB91C1C, 900);
        b.setGravity(Gravity.CENTER);
        b.setPadding(T.dp(act, 14), T.dp(act, 12),
                T.dp(act, 14), T.dp(act, 12));
        b.setBackground(kind == 0 ? T.brand(act, 13)
                : kind == 1
                        ? T.boxLine(act, 0xFFFFFFFF, 13, 0x406A3FE0, 1)
                        : T.boxLine(act, 0xFFFDECEC, 13, 0xFFF8CACA, 1));
        if (kind == 0) T.glow(b, 8);
        T.pressFx(b);
        b.setOnClickListener(l);
        return b;
    }

    private TextView cacheNote() {
        TextView n = T.tv(act, "بيانات محفوظة من آخر تحميل"
                + (cacheAgo > 0 ? "" + agoText(cacheAgo) : ""), 9.0f, 0xFF9A5B00, 800);
        n.setBackground(T.boxLine(act, 0xFFFDF3E3, 10, 0xFFF6E2BD, 1));
        n.setPadding(T.dp(act, 10), T.dp(act, 7), T.dp(act, 10), T.dp(act, 7));
        n.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.bottomMargin = T.dp(act, 10);
        n.setLayoutParams(nlp);
        return n;
    }

    private View cardFor(final Qs.Ticket t) {
        Ui.Box row = new Ui.Box(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, T.dp(act, 2), T.dp(act, 12), 0);

        int color = t.status.equals("closed") ? 0xFF98A2B8
                : t.status.equals("working") ? 0xFFB45309 : 0xFF16A34A;
        View stripe = new View(act);
        stripe.setBackground(T.box(act, color, 3));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                T.dp(act, 4), T.dp(act, 34));
        slp.setMarginEnd(T.dp(act, 10));
        row.addView(stripe, slp);

        Ui.Box body = new Ui.Box(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, T.dp(act, 10), 0, T.dp(act, 10));
        LinearLayout titleLine = Ui.row(act);
        TextView tid = T.tv(act, "#" + t.id, 10.5f, 0xFF5B21B6, 900);
        tid.setTextDirection(View.TEXT_DIRECTION_LTR);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
        plp.setMarginEnd(T.dp(act, 6));
        titleLine.addView(tid, plp);
        TextView tt = T.tv(act, t.title, 12f, 0xFF0F172A, 900);
        tt.setMaxLines(2);
        titleLine.addView(tt, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(titleLine, new LinearLayout.LayoutParams(-1, -2));

        if (!t.sub.isEmpty()) {
            LinearLayout subLine = Ui.row(act);
            subLine.setGravity(Gravity.CENTER_VERTICAL);
            subLine.setPadding(0, T.dp(act, 3), 0, 0);
            int rc = roleColors(roleOfText(t.sub))[0];
            Icons ico = new Icons(act, 27, rc);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                    T.dp(act, 11), T.dp(act, 11));
            ilp.setMarginEnd(T.dp(act, 4));
            subLine.addView(ico, ilp);
            TextView su = T.tv(act, t.sub, 9.5f, 0xFF64748B, 700);
            su.setMaxLines(1);
            su.setEllipsize(TextUtils.TruncateAt.END);
            subLine.addView(su, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(subLine, new LinearLayout.LayoutParams(-1, -2));
        }
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));

        if (!t.date.isEmpty()) {
            String stamp = Qs.cairoStamp(t.date);
            int days = staleDays(t);
            boolean stale = days >= 3 && !t.status.equals("closed");
            String m = shortDate(stamp.isEmpty() ? t.date : stamp);
            TextView tm = T.tv(act, stale ? days + "" : m, 9.0f,
                    stale ? (days >= 7 ? 0xFFB91C1C : 0xFF9A5B00) : 0xFF94A3B8,
                    stale ? 900 : 700);
            tm.setTextDirection(View.TEXT_DIRECTION_RTL);
            tm.setMaxLines(1);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
            tlp.setMarginStart(T.dp(act, 8));
            tlp.setMarginEnd(T.dp(act, 12));
            row.addView(tm, tlp);
        }
        Ui.Box card = new Ui.Box(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setBackground(T.popCard(act, 0xFFFFFFFF));
        card.setClipToOutline(true);
        T.glow(card, 3);
        T.pressFx(card);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailFast(t.href);
            }
        });
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("ticket", "#" + t.id));
                    toast("تم نسخ رقم الاستفسار #" + t.id);
                } catch (Exception e) {
                    toast("تعذر النسخ");
                }
                return true;
            }
        });
        return card;
    }

    final TextView chip(String t, int fg, int bg, int stroke, View.OnClickListener l) {
        TextView c = T.tv(act, t, 9.5f, fg, 800);
        c.setGravity(Gravity.CENTER);
        c.setBackground(T.boxLine(act, bg, 999, stroke, 1));
        c.setPadding(T.dp(act, 11), T.dp(act, 6),
                T.dp(act, 11), T.dp(act, 6));
        if (l != null) {
            T.pressFx(c);
            c.setOnClickListener(l);
        }
        return c;
    }

    final TextView chipRowAction(String t, boolean danger, View.OnClickListener l) {
        return actChip(t, danger ? 0xFFB91C1C : 0xFF5B21B6, 0xFFFFFFFF,
                danger ? 0xFFF8CACA : 0xFFE3D9FF, l);
    }

    public static Bitmap circle(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight(), s = Math.min(w, h);
        if (s != w || s != h) {
            src = Bitmap.createBitmap(src, (w - s) / 2, (h - s) / 2, s, s);
        }
        Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        p.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = s / 2f;
        c.drawCircle(r, r, r, p);
        return out;
    }

    static String clean(String k) {
        if (k == null) return "";
        return k.replaceAll("", "").trim();
    }

    static void clearPending() {
        OPEN_HREF = null;
        OPEN_NOTIF = false;
        OPEN_ACCOUNT = false;
    }
}
