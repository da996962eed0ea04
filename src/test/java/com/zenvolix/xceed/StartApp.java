package com.zenvolix.xceed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the stand-in site with an admin and an agent, then MainActivity
 * under Robolectric. Prints what the screen shows and saves it as target/start-N.png, once at the
 * start and once after each step of -Dtaps="label,…": a label shown on screen is tapped, and
 * "N=text" types text into the N-th field shown (from 0).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp extends AppTest {

    @Test public void run() throws Exception {
        System.out.println("site " + site.root() + "\n  admin " + ADMIN + " / " + PASS + "\n  agent " + AGENT + " / " + PASS);
        MainActivity a = start();
        Views.settle();
        show(a, 0);
        String[] taps = System.getProperty("taps", "").split(",");
        for (int i = 0; i < taps.length; i++) {
            if (taps[i].trim().isEmpty()) continue;
            String step = taps[i].trim();
            if (step.matches("\\d+=.*")) Views.type(a.getWindow().getDecorView(), Integer.parseInt(step.substring(0, step.indexOf('='))), step.substring(step.indexOf('=') + 1));
            else {
                Views.waitFor(a, step);
                try { Views.click(Views.button(a, step)); } catch (AssertionError notAButton) { Views.click(Views.text(a, step)); }
            }
            for (int k = 0; k < 40; k++) Views.settle();
            show(a, i + 1);
        }
    }

    private static void show(MainActivity a, int n) throws Exception {
        System.out.println("--- screen " + n + ": " + Views.shown(a));
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/start-" + n + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("saved " + f.getAbsolutePath());
    }
}
