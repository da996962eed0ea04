package com.zenvolix.xceed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Placeholder icon art: one solid shape in the given colour, a circle for even numbers and a
 * rounded square for odd ones. The icons that stand alone on a button carry a short word.
 */
public class Icons extends View {
    private final int icon, color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Icons(Context c, int icon, int color) {
        super(c);
        this.icon = icon;
        this.color = color;
        setContentDescription(word());
    }

    /** The word on an icon-only button, or "" for an icon that sits beside its own label. */
    String word() {
        switch (icon) {
            case 11: return "رجوع";
            case 24: return "جرس";
            case 19: return "تحديث";
            case 26: return "إرفاق";
            case 17: return "جديد";
            default: return "";
        }
    }

    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight(), s = Math.min(w, h);
        RectF r = new RectF((w - s) / 2, (h - s) / 2, (w + s) / 2, (h + s) / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        if (icon % 2 == 0) cv.drawOval(r, paint);
        else cv.drawRoundRect(r, s / 4, s / 4, paint);
        String t = word();
        if (t.isEmpty()) return;
        // Dark text on a light shape, white text on a dark one.
        double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        paint.setColor(lum > 150 ? 0xFF0F172A : Color.WHITE);
        paint.setTypeface(T.font(getContext(), 700));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(s * 0.36f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        cv.drawText(t, w / 2, h / 2 - (fm.ascent + fm.descent) / 2, paint);
    }
}
