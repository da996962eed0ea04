package com.zenvolix.xceed;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): the stand-in site with an admin and an agent, then MainActivity
 * under Robolectric. Prints what the screen shows and saves it as target/start-N.png, once at the
 * start and once after each step of -Dtaps="label,…": a label shown on screen is tapped, and
 * "N=text" types text into the N-th field shown (from 0), "back" presses back. A step looks in the
 * dialog shown on top first (its texts, buttons and list items), then in the activity; an icon's
 * word is its label.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp extends AppTest {

    @Test public void run() throws Exception {
        System.out.println("site " + site.root() + "\n  admin " + ADMIN + " / " + PASS + "\n  agent " + AGENT + " / " + PASS);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Views.settle();
        show(c.get(), 0);
        String[] taps = System.getProperty("taps", "").split(",");
        for (int i = 0; i < taps.length; i++) {
            String step = taps[i].trim();
            if (step.isEmpty()) continue;
            Dialog d = top();
            View root = d != null ? d.getWindow().getDecorView() : c.get().getWindow().getDecorView();
            if (step.equals("back")) { if (d != null) d.onBackPressed(); else c.get().onBackPressed(); }
            else if (step.matches("\\d+=.*")) Views.type(root, Integer.parseInt(step.substring(0, step.indexOf('='))), step.substring(step.indexOf('=') + 1));
            else tap(c, step);
            for (int k = 0; k < 40; k++) Views.settle();
            show(c.get(), i + 1);
        }
    }

    /** The dialog shown on top, or null. */
    private static Dialog top() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the label (in the dialog shown on top first, then in the activity), waiting up to ten seconds for it. */
    private static void tap(ActivityController<MainActivity> c, String label) {
        for (int n = 0; n < 400; n++) {
            Dialog d = top();
            View[] roots = d != null ? new View[]{d.getWindow().getDecorView(), c.get().getWindow().getDecorView()} : new View[]{c.get().getWindow().getDecorView()};
            for (View root : roots) {
                View v = find(root, label);
                if (v == null) continue;
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int p = list.getPositionForView(v);
                    list.performItemClick(v, p, list.getItemIdAtPosition(p));
                    Views.settle();
                } else Views.click(v);
                return;
            }
            Views.settle();
        }
        throw new AssertionError("never shown: " + label + "\nshown: " + Views.shown(c.get()));
    }

    /** An icon carrying the word, a tappable text reading it, any text reading it, or one containing it. */
    private static View find(View root, String label) {
        for (View x : Views.all(root)) if (x instanceof Icons && label.equals(x.getContentDescription())) return x;
        try { return Views.button(root, label); } catch (AssertionError notAButton) { /* a plain text then */ }
        return Views.exact(root, label) != null ? Views.exact(root, label) : Views.text(root, label);
    }

    private static void show(MainActivity a, int n) throws Exception {
        Dialog d = top();
        System.out.println("--- screen " + n + ": " + Views.shown(a) + (d == null ? "" : "\n    dialog: " + Views.shown(d.getWindow().getDecorView())));
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        v.draw(cv);
        if (d != null) { View dv = d.getWindow().getDecorView(); cv.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f); cv.drawColor(0x66000000); dv.draw(cv); }
        File f = new File("target/start-" + n + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("saved " + f.getAbsolutePath());
    }
}
