package com.zenvolix.xceed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Test helpers: find shown texts and fields, tap, type, and wait for the app's background work. */
final class Views {
    static TextView text(Activity a, String part) { return text(a.getWindow().getDecorView(), part); }

    static TextView text(View root, String part) {
        for (View v : all(root)) if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        return null;
    }

    /** Every shown view under root, depth first. */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The last shown text that reads exactly label (tapping it reaches its tappable parent). */
    static TextView exact(Activity a, String label) { return exact(a.getWindow().getDecorView(), label); }

    static TextView exact(View root, String label) {
        TextView found = null;
        for (View v : all(root))
            if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().trim().equals(label)) found = (TextView) v;
        return found;
    }

    /** The last shown, tappable text that reads exactly label. */
    static TextView button(Activity a, String label) { return button(a.getWindow().getDecorView(), label); }

    static TextView button(View root, String label) {
        TextView found = null;
        for (View v : all(root))
            if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().replace("\u200f", "").trim().equals(label)
                    && v.hasOnClickListeners()) found = (TextView) v;
        if (found == null) throw new AssertionError("no button " + label);
        return found;
    }

    /** The icon that carries the given word. */
    static View icon(Activity a, String word) {
        for (View v : all(a.getWindow().getDecorView())) if (v instanceof Icons && word.equals(v.getContentDescription())) return v;
        throw new AssertionError("no icon " + word);
    }

    static EditText field(View root, int index) {
        int i = 0;
        for (View v : all(root)) if (v instanceof EditText && i++ == index) return (EditText) v;
        throw new AssertionError("no field " + index);
    }

    static void type(View root, int index, String s) { field(root, index).setText(s); }

    /** Clicks the view or the nearest parent that takes clicks. */
    static void click(View v) {
        if (v == null) throw new AssertionError("not shown");
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Runs what the main thread has queued, giving background requests a moment. */
    static void settle() {
        for (int i = 0; i < 4; i++) { ShadowLooper.idleMainLooper(); try { Thread.sleep(15); } catch (InterruptedException ignored) {} }
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to ten seconds) until a text containing part is shown. */
    static TextView waitFor(Activity a, String part) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            TextView t = text(a, part);
            if (t != null) return t;
            try { Thread.sleep(25); } catch (InterruptedException ignored) {}
        }
        throw new AssertionError("never shown: " + part + "\nshown: " + shown(a));
    }

    /** A pull down on the first pull-to-refresh frame shown. */
    static void pull(Activity a) {
        for (View v : all(a.getWindow().getDecorView())) if (v instanceof PullRefresh) {
            long t = android.os.SystemClock.uptimeMillis();
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 100, 500, 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 90, android.view.MotionEvent.ACTION_UP, 100, 500, 0));
            settle();
            return;
        }
        throw new AssertionError("nothing to pull");
    }

    static String shown(Activity a) { return shown(a.getWindow().getDecorView()); }

    static String shown(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : all(root)) if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        return sb.toString();
    }
}
