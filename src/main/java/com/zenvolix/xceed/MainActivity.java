package com.zenvolix.xceed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: one window holding the current screen above a bottom bar. Screens by id: 0 home,
 * 1 clock, 2 SLA calculator, 3 updates, 4 more, 5 Qs. Clock and SLA are tools; back from a tool
 * returns to the screen it was opened from.
 */
public class MainActivity extends Activity {

    public interface PickCb { void picked(byte[] data, String name, String mime); }
    public interface PickManyCb { void picked(List<byte[]> data, List<String> names, List<String> mimes); }

    private static final int[] TABS = {0, 3, 5, 4};
    private static final String[] TAB_NAMES = {"الرئيسية", "التحديثات", "اسأل", "المزيد"};
    private static final int[] TAB_ICONS = {9, 3, 4, 10};
    private static final String[] KEYS = {null, "time", "sla", "updates", null, "qs"};
    private static final int REQ_ONE = 41, REQ_MANY = 42;

    private final Screen[] screens = new Screen[6];
    private final View[] views = new View[6];
    private FrameLayout host;
    private final List<TextView> tabViews = new ArrayList<>();
    private int cur = -1, toolFrom = 0;
    private PickCb pickOne; private PickManyCb pickMany;
    private int pickMaxPx, pickMaxBytes, pickMax;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        T.SCALE = getSharedPreferences("xceed", MODE_PRIVATE).getFloat("font_scale", 1f);
        Qs.init(this);
        Online.init(this);
        Online.listen(new Online.Chg() { public void chg(boolean online) { if (online) flushPending(); } });
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        shell.setBackground(T.pageBg(this));
        host = new FrameLayout(this);
        shell.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(T.SURFACE);
        bar.setElevation(T.dp(this, 6));
        for (int i = 0; i < TABS.length; i++) {
            final int id = TABS[i];
            LinearLayout tab = new LinearLayout(this);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, T.dp(this, 7), 0, T.dp(this, 7));
            tab.addView(new Icons(this, TAB_ICONS[i], T.PURPLE), new LinearLayout.LayoutParams(T.dp(this, 18), T.dp(this, 18)));
            TextView t = T.tv(this, TAB_NAMES[i], 9f, T.MUTED, 800);
            t.setGravity(Gravity.CENTER);
            tab.addView(t);
            tabViews.add(t);
            tab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go(id, true); } });
            bar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        shell.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(shell);
        go(b == null ? 0 : b.getInt("screen", 0), false);
        if (cur < 0) go(0, false);
        openFrom(getIntent());
    }

    /** The shown screen is opened again when the activity is rebuilt (a font size change). */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putInt("screen", cur); }

    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); openFrom(i); }

    /** A tapped system notification carries the ticket to open; one without a ticket opens the notifications page. */
    private void openFrom(Intent i) {
        String href = i == null ? null : i.getStringExtra("href");
        if (href != null && !href.isEmpty()) QsScreen.openTicketFrom(this, href);
        else if (href != null) QsScreen.openNotificationsFrom(this);
    }

    /** The queued replies go out when the network comes back; Qs reloads a ticket it shows. */
    private void flushPending() {
        new Thread(new Runnable() { public void run() {
            PendingReply.flush(MainActivity.this, new PendingReply.FlushCb() { public void flushed(int sent, int remaining) {
                if (sent > 0) runOnUiThread(new Runnable() { public void run() {
                    if (QsScreen.CURRENT != null) QsScreen.CURRENT.pendingFlushed(); } });
            }});
        }}).start();
    }

    private Screen screen(int id) {
        if (screens[id] == null) {
            switch (id) {
                case 1: screens[id] = new ClockScreen(this); break;
                case 2: screens[id] = new SlaScreen(this); break;
                case 3: screens[id] = new UpdatesScreen(this); break;
                case 4: screens[id] = new MoreScreen(this); break;
                case 5: screens[id] = new QsScreen(this); break;
                default: screens[id] = new HomeScreen(this);
            }
        }
        return screens[id];
    }

    private static boolean tool(int id) { return id == 1 || id == 2; }

    /** Shows screen id; a stopped service (HomeConfig) is refused with a short message. */
    public void go(int id, boolean fromBar) {
        if (KEYS[id] != null && HomeConfig.isOff(this, KEYS[id])) {
            Toast.makeText(this, "الخدمة متوقفة حاليًا", Toast.LENGTH_SHORT).show();
            return;
        }
        if (tool(id) && cur >= 0 && !tool(cur)) toolFrom = cur;
        if (cur >= 0) screens[cur].onHide();
        Screen s = screen(id);
        if (views[id] == null) {
            View v = s.view();
            views[id] = v instanceof ScrollView ? new PullRefresh(this, (ScrollView) v, s) : v;
        }
        host.removeAllViews();
        host.addView(views[id], new FrameLayout.LayoutParams(-1, -1));
        cur = id;
        for (int i = 0; i < TABS.length; i++) tabViews.get(i).setTextColor(TABS[i] == id ? T.PURPLE_DEEP : T.MUTED);
        s.onShow();
    }

    public void backFromTool() { go(toolFrom, false); }

    public int currentScreenId() { return cur; }

    @Override public void onBackPressed() {
        if (cur >= 0 && screens[cur].onBack()) return;
        if (tool(cur)) backFromTool();
        else if (cur != 0) go(0, false);
        else super.onBackPressed();
    }

    public void pickImage(PickCb cb) { pickImage(cb, 0, 0); }

    /** The system picker for one image; with limits it is downsized before the callback. */
    public void pickImage(PickCb cb, int maxPx, int maxBytes) {
        pickOne = cb; pickMaxPx = maxPx; pickMaxBytes = maxBytes;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQ_ONE);
    }

    public void pickImages(PickManyCb cb, int maxPx, int maxBytes, int max) {
        pickMany = cb; pickMaxPx = maxPx; pickMaxBytes = maxBytes; pickMax = max;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQ_MANY);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_ONE && pickOne != null) {
            PickCb cb = pickOne; pickOne = null;
            if (res != RESULT_OK || data == null || data.getData() == null) return;
            String[] out = new String[2];
            byte[] b = read(data.getData(), out);
            cb.picked(b, out[0], out[1]);
        } else if (req == REQ_MANY && pickMany != null) {
            PickManyCb cb = pickMany; pickMany = null;
            if (res != RESULT_OK || data == null) return;
            List<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null)
                for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
            List<byte[]> bytes = new ArrayList<>(); List<String> names = new ArrayList<>(), mimes = new ArrayList<>();
            for (int i = 0; i < uris.size() && i < pickMax; i++) {
                String[] out = new String[2];
                bytes.add(read(uris.get(i), out)); names.add(out[0]); mimes.add(out[1]);
            }
            cb.picked(bytes, names, mimes);
        }
    }

    /** Reads the picked image; out gets its name and type. Null when it can't be read. */
    private byte[] read(Uri u, String[] out) {
        out[0] = u.getLastPathSegment() == null ? "photo.jpg" : u.getLastPathSegment();
        out[1] = "image/jpeg";
        try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (getContentResolver().getType(u) != null) out[1] = getContentResolver().getType(u);
            if (c != null && c.moveToFirst() && c.getString(0) != null) out[0] = c.getString(0);
        } catch (Exception ignored) {}
        try (InputStream in = getContentResolver().openInputStream(u)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            byte[] b = bo.toByteArray();
            return pickMaxPx > 0 ? shrink(b, out) : b;
        } catch (Exception e) { return null; }
    }

    /** Longer side at most pickMaxPx, re-encoded as JPEG until it fits pickMaxBytes. */
    private byte[] shrink(byte[] b, String[] out) {
        Bitmap bm = QsScreen.decode(b, pickMaxPx);
        if (bm == null) return null;
        float f = Math.min(1f, pickMaxPx / (float) Math.max(bm.getWidth(), bm.getHeight()));
        if (f < 1f) bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * f)), Math.max(1, Math.round(bm.getHeight() * f)), true);
        byte[] jpg;
        int q = 90;
        do {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, q, bo);
            jpg = bo.toByteArray();
            q -= 10;
        } while (jpg.length > pickMaxBytes && q >= 20);
        out[0] = out[0].replaceAll("\\.[A-Za-z0-9]+$", "") + ".jpg";
        out[1] = "image/jpeg";
        return jpg;
    }
}
