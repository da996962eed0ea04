package com.zenvolix.xceed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Placeholder logo: a rounded square in the brand colours with the word Xceed. */
public class Logo extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Logo(Context c) {
        super(c);
        setBackground(T.brand(c, 12));
        setContentDescription("Xceed");
    }

    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        paint.setColor(Color.WHITE);
        paint.setTypeface(T.font(getContext(), 900));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(w, h) * 0.28f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        cv.drawText("Xceed", w / 2, h / 2 - (fm.ascent + fm.descent) / 2, paint);
    }
}
