/*
 * Shared styling helpers for building views in code. They provide a colour palette, Cairo font
 * faces loaded once per weight, right-to-left TextViews, rounded and gradient backgrounds, a brand
 * bar at the top of a card, and shadow and press effects. Sizes passed in are design values: text
 * is multiplied by 1.18 and SCALE, and dp values by 1.12.
 */
package com.zenvolix.xceed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.LayoutDirection;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class T {
    public static final int PURPLE = 0xFF7C3AED, PURPLE_DEEP = 0xFF5B21B6;
    public static final int BRAND_A = 0xFF6A3FE0, BRAND_B = 0xFF1A73D0;
    public static final int GREEN = 0xFF16A34A, GREEN_TEXT = 0xFF15803D;
    public static final int AMBER = 0xFFB45309, AMBER_TEXT = 0xFF9A5B00;
    public static final int BLUE = 0xFF2563EB;
    public static final int ROSE = 0xFFDC2626, ROSE_TEXT = 0xFFB91C1C;
    public static final int TEXT = 0xFF0F172A, DIM = 0xFF94A3B8, MUTED = 0xFF64748B;
    public static final int BG = 0xFFF3F5FA, BG1 = 0xFFF7F4FF, BG2 = 0xFFEFF3FD, BG3 = 0xFFF2F6FC;
    public static final int SURFACE = 0xFFFFFFFF;
    public static final int LINE = 0x140F172A, CARD_LINE = 0x1F6A3FE0;
    public static final int PURPLE_SOFT = 0xFFF2EDFF, PURPLE_LINE = 0xFFE3D9FF;
    public static final int GREEN_SOFT = 0xFFE9F9EF, GREEN_LINE = 0xFFC9F0D7;
    public static final int AMBER_SOFT = 0xFFFDF3E3, AMBER_LINE = 0xFFF6E2BD;
    public static final int BLUE_SOFT = 0xFFE9F0FF, BLUE_LINE = 0xFFCFDCFB;
    public static final int ROSE_SOFT = 0xFFFDECEC, ROSE_LINE = 0xFFF8CACA;
    public static final int CYAN = 0xFF0891B2;
    public static final int SURFACE2 = 0xFFF8FAFF;

    /**
     * Each face is loaded from assets on first request and then reused; null means not loaded yet.
     */
    private static Typeface regular, bold, black;

    /**
     * Global multiplier applied to text size in tv() only; dp() ignores it.
     */
    public static float SCALE = 1.0f;

    public static Typeface font(Context c, int weight) {
        // A weight of 800 or more picks Black, 600–799 Bold and anything lower Regular, so 700
        // gives Bold.
        if (weight >= 800) { if (black == null) black = Typeface.createFromAsset(c.getAssets(), "fonts/Cairo-Black.ttf"); return black; }
        if (weight >= 600) { if (bold == null) bold = Typeface.createFromAsset(c.getAssets(), "fonts/Cairo-Bold.ttf"); return bold; }
        if (regular == null) regular = Typeface.createFromAsset(c.getAssets(), "fonts/Cairo-Regular.ttf");
        return regular;
    }

    public static TextView tv(Context c, String t, float sp, int color, int weight) {
        TextView v = new TextView(c);
        v.setText(rtl(t));
        // For example, 14sp with SCALE 1 becomes 16.52sp.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * 1.18f * SCALE);
        v.setTextColor(color);
        v.setTypeface(font(c, weight));
        v.setIncludeFontPadding(false);
        // Forces right-to-left layout and text direction with right alignment, whatever the device
        // locale.
        v.setLayoutDirection(LayoutDirection.RTL);
        v.setTextDirection(View.TEXT_DIRECTION_RTL);
        v.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        return v;
    }

    public static GradientDrawable box(Context c, int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setCornerRadius(dp(c, radius));
        return g;
    }

    public static GradientDrawable boxLine(Context c, int color, float radius, int stroke, float strokeDp) {
        GradientDrawable g = box(c, color, radius);
        g.setStroke(dp(c, strokeDp), stroke);
        return g;
    }

    public static GradientDrawable brand(Context c, float radius) {
        // Diagonal gradient from top-left to bottom-right between the two brand colours.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{BRAND_A, BRAND_B});
        g.setCornerRadius(dp(c, radius));
        return g;
    }

    public static GradientDrawable dark(Context c, float radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF241A52, 0xFF12224A});
        g.setCornerRadius(dp(c, radius));
        return g;
    }

    public static GradientDrawable pageBg(Context c) {
        // Has no corner radius and serves as a full-page backdrop.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{BG1, BG2, BG3});
    }

    public static GradientDrawable popCard(Context c, int color) {
        // Card with radius 20 and a 1dp CARD_LINE border.
        return boxLine(c, color, 20, CARD_LINE, 1);
    }

    public static void addBar(Context c, LinearLayout root, float radius) {
        // Clipping is turned off so the bar, raised by a negative margin, can draw into the root's
        // top padding.
        root.setClipToPadding(false);
        View bar = new View(c);
        bar.setBackground(brand(c, 3));
        // هامش علوي سالب يرفع الشريط بمقدار radius - 1
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(c, 4));
        // With radius 20 this is -dp(19), which is about -21.3dp in pixels after the 1.12 factor.
        lp.topMargin = -dp(c, radius - 1);
        lp.leftMargin = lp.rightMargin = dp(c, 6);
        lp.bottomMargin = dp(c, 8);
        // Index 0 puts the bar first, and fixBar relies on that position.
        root.addView(bar, 0, lp);
    }

    /**
     * يعيد ضبط الهامش العلوي للشريط المضاف بـ addBar كأول عنصر.
     */
    public static void fixBar(Context c, LinearLayout root, float radius) {
        // Assumes child 0 is the bar added by addBar and carries LinearLayout params; an empty
        // root is skipped.
        if (root.getChildCount() == 0) return;
        View bar = root.getChildAt(0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bar.getLayoutParams();
        lp.topMargin = -dp(c, radius - 1);
        // Setting the params again makes the layout pick up the changed margin.
        bar.setLayoutParams(lp);
    }

    public static void glow(View v, float lift) {
        // Elevation is given in design dp and scaled like every other dp value.
        v.setElevation(dp(v.getContext(), lift));
        // ظل ملوّن
        if (Build.VERSION.SDK_INT >= 28) {
            v.setOutlineAmbientShadowColor(0x1A4C28AA);
            v.setOutlineSpotShadowColor(0x404C28AA);
        }
    }

    public static void pressFx(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Shrinks the view to 96% on press and restores it on release or cancel.
                        view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
                        break;
                }
                // Returning false leaves the event to the view's normal handling, so clicks still
                // fire alongside the effect.
                return false;
            }
        });
    }

    public static int statusBarHeight(Context c) {
        // Looks up the platform dimension by name and falls back to dp(24), about 26.9dp, when it
        // is absent.
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? c.getResources().getDimensionPixelSize(id) : dp(c, 24);
    }

    public static int dp(Context c, float v) {
        // Every value is enlarged by 1.12 before conversion and rounded to whole pixels; for
        // example, 10 becomes 11.2dp.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v * 1.12f, c.getResources().getDisplayMetrics()));
    }

    // النص الذي يبدأ بحرف لاتيني تسبقه علامة RLM غير مرئية (U+200F)
    public static String rtl(String t) {
        // Null and empty strings are returned unchanged.
        if (t == null || t.length() == 0) return t;
        char c = t.charAt(0);
        // Only ASCII letters trigger the mark; text starting with a digit or an Arabic letter is
        // left as is.
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
            return "\u200f" + t;
        return t;
    }
}
