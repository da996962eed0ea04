/*
 * Shows a screen of announcements fetched from a server and cached as raw JSON in shared
 * preferences. load requests the list and stores the body only if it parses as a JSON object, then
 * render rebuilds the cards from the cache. items reads that cache and sorts it, and card builds
 * one row per item that opens a bottom sheet from sheetFor. view builds the screen once and must
 * run before load or render do anything visible, because both write to views it creates. onShow
 * starts a 45-second refresh loop on the main-thread handler, and onHide stops it.
 */
package com.zenvolix.xceed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatesScreen implements Screen {
    private final MainActivity act;
    private View root;
    private LinearLayout list;
    private TextView empty, syncText;
    /**
     * Current level filter; while it holds this default label, render skips no items, and
     * otherwise it keeps only items whose level matches exactly.
     */
    private String filter = "الكل";
    /**
     * Chips created once in view(); rebuildFilters restyles them by matching each chip's text
     * against filter.
     */
    private final List<TextView> filterChips = new ArrayList<TextView>();
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Guards against overlapping requests; it is cleared at the top of both callbacks, before any
     * UI work.
     */
    private boolean loading = false;
    private Runnable pullDone;
    /**
     * If a request is already running, the pull callback is only stored, and that request's
     * completion runs it through finishPull.
     */
    public void onRefresh(Runnable done) { pullDone = done; if (!loading) load(true); }
    /**
     * The field is cleared before running so a second completion cannot fire the same pull
     * callback twice.
     */
    private void finishPull() { Runnable r = pullDone; pullDone = null; if (r != null) r.run(); }
    public UpdatesScreen(MainActivity a){ act=a; }

    /**
     * Both the cached body (updates_json) and its save time in millis (updates_at) live in this
     * one private preferences file.
     */
    private SharedPreferences prefs(){ return act.getSharedPreferences("xceed",Context.MODE_PRIVATE); }

    /* ——— data (cached incl. is_done) ——— */
    static boolean isDone(JSONObject o){ return o.optInt("is_done",0)!=0 || o.optBoolean("is_done",false) || "1".equals(o.optString("is_done","")); }
    /**
     * The cache is parsed again on every call, so the objects returned here are fresh copies and
     * the marks render puts on them are never saved.
     */
    private List<JSONObject> items(){
        List<JSONObject> out=new ArrayList<JSONObject>();
        // With nothing cached yet, an empty list is returned and render shows the no-saved-updates
        // message.
        String raw=prefs().getString("updates_json",null); if(raw==null) return out;
        try{ JSONObject root=new JSONObject(raw);
            // The array may sit under either key; "announcements" wins if both exist.
            JSONArray arr=root.optJSONArray("announcements"); if(arr==null) arr=root.optJSONArray("items"); if(arr==null) return out;
            // If parsing fails partway, the items added so far are still sorted and returned,
            // because the catch only stops the loop.
            for(int i=0;i<arr.length();i++) out.add(arr.getJSONObject(i));
        }catch(Exception ignore){}
        // مفتوحة أولاً، ثم مُنجزة (الأحدث/المرقّم أعلى داخل كل مجموعة)
        Collections.sort(out, new Comparator<JSONObject>(){ public int compare(JSONObject x,JSONObject y){
            // Open items always sort before done ones, whatever their dates.
            boolean dx=isDone(x), dy=isDone(y);
            if(dx!=dy) return dx?1:-1;
            // Newest first: created_at strings are compared in reverse, which orders by time as
            // long as every value uses the same fixed yyyy-MM-dd HH:mm:ss layout.
            int c=y.optString("created_at","").compareTo(x.optString("created_at",""));
            // Equal timestamps fall back to id descending: for x.id 3 and y.id 7 the result is 4,
            // so 7 is placed first.
            return c!=0?c:(y.optInt("id",0)-x.optInt("id",0));
        }});
        return out;
    }

    /* ——— date: UTC → Cairo time text ——— */
    private String fullDate(String created){ return fmtDate(created); }
    /**
     * Expects exactly the yyyy-MM-dd HH:mm:ss pattern read as UTC; an empty or differently shaped
     * string fails to parse and is shown as it stands.
     */
    private String fmtDate(String created){
        try{ SimpleDateFormat in=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return Qs.cairoText(in.parse(created).getTime());
        }catch(Exception e){ return created; }
    }

    /* ——— sync / load ——— */
    private String nowText(){
        Calendar.getInstance();
        return Qs.cairoText(System.currentTimeMillis());
    }
    private String stamp(long t){ return Qs.cairoText(t); }
    /**
     * auto is true for the refresh button and pull-to-refresh, and false for the timer, so timed
     * refreshes update the status line without first showing the in-progress text.
     */
    private void load(boolean auto){
        if(loading) return; loading=true;
        if(auto) syncText.setText("جارٍ التحديث…");
        Net.async(Qs.site() + "updates/api.php?action=list", new Net.Callback(){
            public void ok(String body){ loading=false;
                // Parsing here only checks the body; on failure the old cache stays in place and
                // the list is not redrawn.
                try{ new JSONObject(body);
                    // The save time stored here is what fail and view() use to show how old the
                    // offline data is.
                    prefs().edit().putString("updates_json",body).putLong("updates_at",System.currentTimeMillis()).apply();
                    syncText.setText("تحديث تلقائي — آخر مزامنة "+nowText()); render();
                }catch(Exception er){ syncText.setText("البوابة رجّعت صفحة بدل البيانات — اضغط تحديث تاني"); }
                finishPull();
            }
            public void fail(String msg){ loading=false;
                // A stored time of 0 means nothing was ever cached, which picks the plain
                // connection-error text over the offline-with-timestamp text.
                long at=prefs().getLong("updates_at",0);
                syncText.setText(at>0? ("بدون اتصال — آخر مزامنة "+stamp(at)) : "تعذّر الاتصال بالبوابة");
                // Offline, the list is still drawn from whatever cache exists.
                render(); finishPull();
            }
        });
    }
    /**
     * Reschedules itself after each run, even when load returns early because a request is still
     * pending, so the loop keeps its 45-second rhythm.
     */
    private final Runnable auto=new Runnable(){ public void run(){ load(false); h.postDelayed(this,45000);} };

    /* ——— list render ——— */
    private void render(){
        // Before view() has built the list there is nothing to draw into, so it returns early.
        if(list==null) return; list.removeAllViews();
        List<JSONObject> all=items(); int n=0;
        for(JSONObject o:all){
            String lv=o.optString("level",""); if(!"الكل".equals(filter) && !lv.equals(filter)) continue;
            // __n is the item's position among the filtered cards, starting at 1; card and
            // sheetFor show it instead of the server id, so numbers shift when the filter changes.
            n++; try{ o.put("__n",n); }catch(Exception ignore){} list.addView(card(o)); Ui.gap(act,list,10);
        }
        // An empty cache and a filter that matches nothing each get their own message.
        empty.setVisibility(n==0?View.VISIBLE:View.GONE);
        if(n==0 && all.isEmpty()) empty.setText("لا توجد تحديثات محفوظة بعد — اضغط تحديث");
        else if(n==0) empty.setText("لا توجد تحديثات");
    }

    private View card(final JSONObject o){
        Ui.Box card=new Ui.Box(act); card.setOrientation(LinearLayout.VERTICAL); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); card.setPadding(T.dp(act,12),T.dp(act,11),T.dp(act,12),T.dp(act,11));
        String level=o.optString("level",""); boolean done=isDone(o);
        // The longer label is checked first because it contains the shorter one; testing the
        // shorter first would give both levels the middle colours.
        int tc, bg, br; if(level.contains("عاجل جداً")){tc=0xFFB91C1C;bg=0xFFFDECEC;br=0xFFF8CACA;} else if(level.contains("عاجل")){tc=0xFF9A5B00;bg=0xFFFDF3E3;br=0xFFF6E2BD;} else {tc=0xFF2563EB;bg=0xFFE9F0FF;br=0xFFCFDCFB;}

        // row: level + (منتهي chip when done) + category + (flex) + number
        LinearLayout top=Ui.row(act);
        top.addView(Ui.badge(act,level.isEmpty()?"تحديث":level,tc,bg,br));
        if(done){ LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(-2,-2); dlp.setMarginStart(T.dp(act,8)); top.addView(Ui.badge(act,"✓ منتهي",0xFF15803D,0xFFE9F9EF,0xFFC9F0D7),dlp); }
        // Category badge is left out when the value is empty or equals the one excluded value.
        String cat=o.optString("category",""); if(cat.length()>0 && !cat.equals("عدل")){ LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(-2,-2); clp.setMarginStart(T.dp(act,8)); top.addView(Ui.badge(act,cat,0xFF5B21B6,0xFFF2EDFF,0xFFE3D9FF),clp); }
        top.addView(new View(act), new LinearLayout.LayoutParams(0,1,1f));
        // Falls back to id only when __n is absent, which render always sets before calling card.
        top.addView(T.tv(act, "#"+o.optInt("__n", o.optInt("id",0)), 8.5f, 0xFFA3ACBF, 800));
        card.addView(top);

        TextView tt=T.tv(act,o.optString("title",""),11.5f,0xFF0F172A,800);
        tt.setPadding(0,T.dp(act,8),0,0); tt.setLineSpacing(T.dp(act,3),1f); tt.setMaxLines(3); tt.setEllipsize(TextUtils.TruncateAt.END);
        // Done items get a strikethrough title here and a faded wrapper further down.
        if(done) tt.setPaintFlags(tt.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        card.addView(tt);

        // date row + icon
        String ds=fmtDate(o.optString("created_at",""));
        LinearLayout dr=Ui.row(act); dr.setGravity(Gravity.CENTER_VERTICAL);
        TextView dt=T.tv(act,ds,8.5f,0xFF94A3B8,700); dt.setTextDirection(View.TEXT_DIRECTION_RTL); dr.addView(dt,new LinearLayout.LayoutParams(0,-2,1f));
        dr.addView(new Icons(act,11,0xFF7C3AED),new LinearLayout.LayoutParams(T.dp(act,12),T.dp(act,12)));
        LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(-1,-2); dlp.topMargin=T.dp(act,8); card.addView(dr,dlp);

        // wrapper: slim level-coloured spine on the inline-start (right in RTL) + subtle hairline
        Ui.Box wrap=new Ui.Box(act); wrap.setOrientation(LinearLayout.HORIZONTAL); wrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        wrap.setBackground(T.boxLine(act,0xFFFFFFFF,15.0f,0x140F172A,1.0f)); wrap.setElevation(T.dp(act,1));
        // The spine colour is derived from the text colour chosen above, so any level other than
        // the two matched ones ends up blue.
        View spine=new View(act); spine.setBackground(T.box(act,tc==0xFFB91C1C?0xFFDC2626:tc==0xFF9A5B00?0xFFB45309:0xFF2563EB,3.0f));
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(T.dp(act,4),-1); slp.setMargins(T.dp(act,8),T.dp(act,12),0,T.dp(act,12)); wrap.addView(spine,slp);
        wrap.addView(card,new LinearLayout.LayoutParams(0,-2,1f));
        if(done) wrap.setAlpha(0.55f);
        // The same JSONObject, still carrying its __n, is handed to the sheet, so the sheet shows
        // the same number as the card.
        wrap.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ show(o); } });
        return wrap;
    }

    /* ——— detail dialog (bottom sheet) ——— */
    private void show(final JSONObject o){
        final Dialog dlg=new Dialog(act);
        // The sheet body is capped at half the screen height in pixels, for example 1200 on a
        // 2400-pixel-tall display.
        int screenH=act.getResources().getDisplayMetrics().heightPixels;
        // Android requires window features to be requested before content is set, so this must
        // stay above setContentView.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(sheetFor(o,new Runnable(){public void run(){dlg.dismiss();}}, (int)(screenH*0.50f)));
        // Window sizing is applied after show(); the transparent background lets the sheet's
        // rounded top corners show through.
        dlg.show(); if(dlg.getWindow()!=null){ dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); dlg.getWindow().setGravity(Gravity.BOTTOM);}
    }
    /* Bottom sheet for an announcement; the body scrolls up to cap pixels and
     * the single bottom 'تم' closes it. */
    View sheetFor(final JSONObject o, final Runnable close, int cap){
        LinearLayout box=new LinearLayout(act); box.setOrientation(LinearLayout.VERTICAL); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners are rounded.
        GradientDrawable sbg=new GradientDrawable(); sbg.setColor(0xFFFFFFFF); float r26=T.dp(act,26); sbg.setCornerRadii(new float[]{r26,r26,r26,r26,0,0,0,0}); box.setBackground(sbg);
        box.setPadding(T.dp(act,18),T.dp(act,10),T.dp(act,18),T.dp(act,18));
        // A small centred bar drawn at the top of the sheet.
        View hand=new View(act); hand.setBackground(T.box(act,0xFFD5DAE6,3.0f)); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(T.dp(act,40),T.dp(act,5)); hp.gravity=Gravity.CENTER_HORIZONTAL; hp.bottomMargin=T.dp(act,14); box.addView(hand,hp);

        String level=o.optString("level",""); int tc,bg,br;
        if(level.contains("عاجل جداً")){tc=0xFFB91C1C;bg=0xFFFDECEC;br=0xFFF8CACA;} else if(level.contains("عاجل")){tc=0xFF9A5B00;bg=0xFFFDF3E3;br=0xFFF6E2BD;} else {tc=0xFF2563EB;bg=0xFFE9F0FF;br=0xFFCFDCFB;}

        LinearLayout top=Ui.row(act); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.badge(act,level.isEmpty()?"تحديث":level,tc,bg,br));
        if(isDone(o)){ LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(-2,-2); dlp.setMarginStart(T.dp(act,8)); top.addView(Ui.badge(act,"✓ منتهي",0xFF15803D,0xFFE9F9EF,0xFFC9F0D7),dlp); }
        String cat=o.optString("category",""); if(cat.length()>0 && !cat.equals("عدل")){ LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(-2,-2); clp.setMarginStart(T.dp(act,8)); top.addView(Ui.badge(act,cat,0xFF5B21B6,0xFFF2EDFF,0xFFE3D9FF),clp); }
        top.addView(new View(act),new LinearLayout.LayoutParams(0,1,1f));
        top.addView(T.tv(act,"#"+o.optInt("__n", o.optInt("id",0)),10f,0xFF8E98B0,800));
        box.addView(top,new LinearLayout.LayoutParams(-1,-2));

        TextView ti=T.tv(act,o.optString("title","تحديث"),15f,0xFF0F172A,900);
        ti.setLineSpacing(T.dp(act,4),1f); ti.setPadding(0,T.dp(act,12),0,0); box.addView(ti,new LinearLayout.LayoutParams(-1,-2));

        // date row with icon
        LinearLayout dr=Ui.row(act); dr.setGravity(Gravity.CENTER_VERTICAL);
        dr.addView(new Icons(act,10,0xFF7C3AED),new LinearLayout.LayoutParams(T.dp(act,14),T.dp(act,14)));
        TextView last=T.tv(act,fullDate(o.optString("created_at","")),10f,0xFF64748B,700); last.setTextDirection(View.TEXT_DIRECTION_RTL); last.setPadding(T.dp(act,8),0,T.dp(act,8),0);
        dr.addView(last,new LinearLayout.LayoutParams(-2,-2));
        LinearLayout.LayoutParams drp=new LinearLayout.LayoutParams(-1,-2); drp.topMargin=T.dp(act,10); box.addView(dr,drp);

        View div=new View(act); div.setBackgroundColor(0x140F172A); LinearLayout.LayoutParams dv=new LinearLayout.LayoutParams(-1,1); dv.topMargin=T.dp(act,14); dv.bottomMargin=T.dp(act,14); box.addView(div,dv);

        // Whitespace-only bodies count as empty and get the placeholder text.
        String body=o.optString("body","").trim(); if(body.length()==0) body="لا يوجد تفاصيل إضافية لهذا التحديث.";
        LinearLayout paras=new LinearLayout(act); paras.setOrientation(LinearLayout.VERTICAL); paras.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Paragraphs are split on blank lines that may hold whitespace: "A\n\nB" becomes two
        // views, while "A\nB" stays one view with a line break.
        String[] blocks=body.split("\\n\\s*\\n");
        for(String b:blocks){ String t=b.trim(); if(t.length()==0) continue;
            TextView p=T.tv(act,t,12f,0xFF334155,600); p.setLineSpacing(T.dp(act,6),1f); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,-2); pp.bottomMargin=T.dp(act,12); paras.addView(p,pp);
        }
        // Wrapping the paragraphs in CapScroll lets the body grow with its content up to cap, then
        // scroll.
        ScrollView sv=new CapScroll(act,cap); sv.setVerticalScrollBarEnabled(false); sv.addView(paras,new ViewGroup.LayoutParams(-1,-2));
        box.addView(sv,new LinearLayout.LayoutParams(-1,-2));

        // single primary action that closes the sheet
        TextView primary=T.tv(act,"تم",13f,0xFFFFFFFF,900);
        primary.setGravity(Gravity.CENTER);
        primary.setBackground(T.brand(act,15)); primary.setOnClickListener(new View.OnClickListener(){public void onClick(View v){close.run();}});
        // The margin is set after addView because the layout params only exist on the view once it
        // has been added.
        box.addView(primary,new LinearLayout.LayoutParams(-1,T.dp(act,46))); ((LinearLayout.LayoutParams)primary.getLayoutParams()).topMargin=T.dp(act,8);

        return box;
    }
    /**
     * ScrollView whose height never exceeds cap pixels.
     */
    private static class CapScroll extends ScrollView {
        final int cap; CapScroll(Context c, int cap){ super(c); this.cap=cap; }
        /**
         * The parent's height spec h is ignored and replaced with AT_MOST cap, so short content
         * stays short and long content stops at cap.
         */
        @Override protected void onMeasure(int w,int h){ super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST)); }
    }

    /* ——— chrome: sync header + filter bar ——— */
    public View view(){
        // Built only once; later calls return the same tree, so the fields it sets (syncText,
        // list, empty, filterChips) are never replaced.
        if(root!=null) return root;
        ScrollView s=Ui.scroller(act); LinearLayout col=Ui.column(act,16,0);

        col.addView(Ui.pageHead(act,"التحديثات","لوحة تحديثات دعم العملاء",null));
        // sync status row w/ refresh
        LinearLayout syncRow=Ui.row(act); syncRow.setBackground(T.boxLine(act,0xE6FFFFFF,10,0x140F172A,1)); syncRow.setPadding(T.dp(act,10),T.dp(act,7),T.dp(act,10),T.dp(act,7));
        // A stored value of the wrong type would throw here; it is caught, and the status line
        // falls back to the loading text.
        long at=0; try{ at=prefs().getLong("updates_at",0); }catch(Throwable t){}
        syncText=T.tv(act, at>0?"آخر مزامنة "+stamp(at):"جارٍ التحميل…", 9f, 0xFF5B6478, 700);
        syncRow.addView(syncText,new LinearLayout.LayoutParams(0,-2,1f));
        Ui.Box refresh=new Ui.Box(act); refresh.setGravity(Gravity.CENTER);
        refresh.addView(new Icons(act,19,0xFF6A3FE0), new LinearLayout.LayoutParams(T.dp(act,15),T.dp(act,15)));
        refresh.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ load(true); }});
        syncRow.addView(refresh,new LinearLayout.LayoutParams(T.dp(act,26),T.dp(act,26)));
        Ui.fullWidth(syncRow,col);
        Ui.gap(act,col,10);
        // filter chips
        ViewGroup filt=Ui.row(act); String[] fs={"الكل","عاجل جداً","عاجل","هام"};
        for(int fi=0; fi<fs.length; fi++){ final String f=fs[fi];
            // Each chip's starting style follows the current filter, so a rebuilt tree would still
            // highlight the right chip.
            TextView c=T.tv(act,f,9f,f.equals(filter)?0xFFFFFFFF:0xFF5B6478,800);
            c.setBackground(f.equals(filter)? T.brand(act,999):T.boxLine(act,0xFFFFFFFF,999,0x140F172A,1));
            c.setPadding(T.dp(act,10),T.dp(act,5),T.dp(act,10),T.dp(act,5));
            // Changing the filter redraws from the cache without a network call.
            c.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ filter=f; rebuildFilters(); render(); }});
            filterChips.add(c);
            // Only chips after the first get a start margin, so the row has no leading gap.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2); if(fi>0) lp.setMarginStart(T.dp(act,8)); filt.addView(c,lp);
        }
        Ui.fullWidth(filt,col);
        Ui.gap(act,col,10);

        list=new Ui.Box(act); list.setOrientation(LinearLayout.VERTICAL); Ui.fullWidth(list,col);
        empty=T.tv(act,"لا توجد تحديثات",10f,0xFF94A3B8,700); empty.setGravity(Gravity.CENTER); empty.setPadding(0,T.dp(act,24),0,T.dp(act,24)); empty.setVisibility(View.GONE); Ui.fullWidth(empty,col);

        s.addView(col,new ViewGroup.LayoutParams(-1,-2)); root=s; return root;
    }
    private void rebuildFilters(){
        for(TextView c:filterChips){
            // Matching is by the chip's displayed text, so each chip label must equal its filter
            // value exactly.
            boolean on=c.getText().toString().equals(filter);
            c.setTextColor(on?0xFFFFFFFF:0xFF5B6478); c.setBackground(on?T.brand(act,999):T.boxLine(act,0xFFFFFFFF,999,0x140F172A,1));
        }
    }

    /**
     * Removing pending callbacks before posting keeps repeated onShow calls from starting a second
     * refresh loop; the cached list is drawn before the first request returns.
     */
    @Override public void onShow(){ render(); h.removeCallbacks(auto); h.post(auto); }
    @Override public void onHide(){ h.removeCallbacks(auto); }
}
