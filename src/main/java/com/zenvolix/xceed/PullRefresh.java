/*
 * Wraps the list so that a downward drag starting at its top is taken from the ScrollView and
 * turned into one refresh call. onInterceptTouchEvent and onTouchEvent share downY. busy stays set
 * from refresh until the done callback runs, so pulls in between are ignored.
 */
package com.zenvolix.xceed;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Pull to refresh around a ScrollView: a pull down while the list is at its top shows a plain
 * indicator and calls the screen's onRefresh; the done it hands over hides the indicator again.
 */
public class PullRefresh extends FrameLayout {
    private final ScrollView scroll;
    private final Screen screen;
    private final TextView indicator;
    /**
     * -1 means no pull is tracked. Any other value is the Y where a touch began while the list sat
     * at its top.
     */
    private float downY = -1;
    private boolean busy = false;

    public PullRefresh(Context c, ScrollView scroll, Screen screen) {
        super(c);
        this.scroll = scroll;
        this.screen = screen;
        addView(scroll, new LayoutParams(-1, -1));
        indicator = T.tv(c, "جارٍ التحديث…", 10f, 0xFF5B21B6, 800);
        indicator.setGravity(Gravity.CENTER);
        indicator.setBackground(T.boxLine(c, 0xFFF2EDFF, 999, 0xFFE3D9FF, 1));
        indicator.setPadding(T.dp(c, 14), T.dp(c, 6), T.dp(c, 14), T.dp(c, 6));
        indicator.setVisibility(View.GONE);
        LayoutParams lp = new LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = T.dp(c, 8);
        // Added after the scroll view, so the FrameLayout draws it above the list.
        addView(indicator, lp);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) downY = scroll.canScrollVertically(-1) ? -1 : e.getY();
        else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && downY >= 0 && e.getY() - downY > T.dp(getContext(), 8)) return true;
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        // Claims the gesture only when no child took the down and the list is at its top.
        if (a == MotionEvent.ACTION_DOWN) { downY = scroll.canScrollVertically(-1) ? -1 : e.getY(); return downY >= 0; }
        if (a == MotionEvent.ACTION_UP && downY >= 0 && e.getY() - downY > T.dp(getContext(), 64)) refresh();
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) downY = -1;
        return true;
    }

    private void refresh() {
        if (busy) return;
        busy = true;
        indicator.setVisibility(View.VISIBLE);
        screen.onRefresh(new Runnable() { public void run() {
            // post runs the reset on the view's UI thread, so done may be invoked from any thread.
            post(new Runnable() { public void run() { busy = false; indicator.setVisibility(View.GONE); } });
        }});
    }
}
