/*
 * Scrapes the support site's HTML pages into plain data objects and carries out the HTTP traffic
 * behind them, using one process-wide cookie jar. init must run first: it loads the jar and
 * supplies the SharedPreferences that cookies, the saved email and the encrypted credentials all
 * depend on. Every request goes through request, which relies on requestRaw to follow redirects by
 * hand, merge Set-Cookie headers into the jar and answer the host's challenge page, then logs in
 * again once from stored credentials when the response lands on a login page. The parsers apply
 * regexes and the depth-counting blocks/blocksAny to the returned html, and text, decode and attr
 * normalise each extracted piece. When TEST_PAGES is set, the network is replaced by that map.
 */
package com.zenvolix.xceed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import javax.crypto.spec.GCMParameterSpec;
import org.json.JSONObject;

public class Qs {

    /**
     * get appends relative paths to this prefix, and relogin both fetches and posts login.php
     * under it.
     */
    public static final String BASE = site() + "qs/";
    /** The one site root, from the system property xceed.site; runs and tests point it elsewhere. */
    public static String site() { return System.getProperty("xceed.site", "https://portal.example/"); }
    /**
     * Maps cookie names to values in first-seen order, so cookieHeader always lists them in that
     * order. It is shared by every caller in the process and persisted as JSON under "jar".
     */
    private static final Map<String, String> jar = new LinkedHashMap<>();
    /**
     * Stays null until init, and every method that persists or reads state checks for null and
     * does nothing in that case.
     */
    private static SharedPreferences prefs;
    /**
     * When non-null, requestRaw answers each url with the value of the first entry whose key is a
     * substring of it (code 200), or empty html with code 404, and request never attempts a
     * relogin.
     */
    public static Map<String, String> TEST_PAGES = null;

    /**
     * url holds the address after all redirects, bytes the raw body and html its UTF-8 text.
     * signedOut looks only at that final url, so it is true whenever the server redirected to the
     * login or register page.
     */
    public static class Resp { public String url = "", html = ""; public int code; public byte[] bytes;
        public boolean signedOut(){ return url.contains("login.php")||url.contains("register.php"); } }
    public static class Btn { public String name = "", value = "", label = ""; }
    /**
     * raw is the complete form markup; fields reads it later, and parseDetail uses it to decide
     * whether a form sits inside a reply. hidden and textValue keep the last value for duplicate
     * names, texts lists text inputs and textareas in page order, and selects holds {value, label}
     * pairs.
     */
    public static class Form { public String action = "", raw = ""; public final Map<String,String> hidden = new LinkedHashMap<>();
        public final List<Btn> buttons = new ArrayList<>(); public final Map<String,List<String[]>> selects = new LinkedHashMap<>();
        public final Map<String,String> selected = new LinkedHashMap<>();
        public final List<String> texts = new ArrayList<>();
        public final Map<String,String> textValue = new LinkedHashMap<>();
        public boolean multipart, hasFile; public String fileField = ""; }

    /**
     * id stays 0 when no link with an id is found, and parseList drops such cards.
     */
    public static class Ticket { public int id; public String title = "", status = "new", date = "", sub = "",
            href = "", avatar = ""; }
    /**
     * The dl* fields come from the data-ticket-deadline element. dlLate and dlClosed are only ever
     * 1 or 0, and dlValue is 0 when the attribute is missing or not a number.
     */
    public static class Detail { public Form composer;
        public String title = "", author = "", authorRole = "", status = "new", desc = "", descImg = "", note = "",
                avatar = "", timeAbs = "", timeAgo = "", dlMode = "", dlUnit = "", dlDue = "";
        public int dlValue = 0, dlLate = 0, dlClosed = 0;
        public final List<String> descImgs = new ArrayList<>();
        public final List<String> descThumbs = new ArrayList<>();
        public final List<String> descYt = new ArrayList<>();
        public final List<Reply> replies = new ArrayList<>();
        public final List<Form> actions = new ArrayList<>();
        public String pageUrl = ""; }
    /**
     * active is "1" or "0". roleForm is the row's form with a "role" select, and actForm is the
     * last other form that has buttons.
     */
    public static class UserRow { public String role="",name="",email="",tickets="",last="",active="1";
        public Form actForm, roleForm; }
    /**
     * kind is "text" by default, "check" for checkboxes, "textarea", "select", or the input's own
     * type. options holds {value, label} pairs, and value starts as the selected option, otherwise
     * the first one.
     */
    public static class Field { public String name="", kind="text", value="", label="",
            placeholder="", id=""; public final List<String[]> options = new ArrayList<>();
        public String selected=""; public boolean checked; }
    /**
     * role is the suffix of a "role-" class and stays "agent" when there is none. imgs and
     * imgFulls are parallel lists of thumbnail and full image URLs, and img/imgFull repeat their
     * first pair.
     */
    public static class Reply { public String role = "agent", name = "", roleLabel = "", text = "", time = "";
        public String img = "", imgFull = "", avatar = "", timeAbs = ""; public final List<String> imgs = new ArrayList<>();
        public final List<String> imgFulls = new ArrayList<>();
        public final List<String> yt = new ArrayList<>();
        public final List<Form> forms = new ArrayList<>(); public boolean edited; }

    /**
     * Binds to the application context, so the caller's Activity is not kept alive by the static
     * field.
     */
    public static void init(Context ctx) {
        // Only the first call loads the jar, so later calls can never overwrite cookies received
        // since then with the stored copy.
        if (prefs != null) return;
        prefs = ctx.getApplicationContext().getSharedPreferences("xceed_qs", Context.MODE_PRIVATE);
        // A missing or malformed stored JSON is ignored and leaves the jar as it was, empty on
        // first start.
        try {
            JSONObject o = new JSONObject(prefs.getString("jar", "{}"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); jar.put(k, o.getString(k)); }
        } catch (Exception ignored) {}
    }

    /**
     * Builds one Ticket for each div whose class list contains "ticket-card" and keeps only cards
     * that yielded both an id and a title.
     */
    public static List<Ticket> parseList(String html) {
        List<Ticket> out = new ArrayList<>();
        // b[0] is the card's opening tag and b[1] its inner html.
        for (String[] b : blocks(html, "ticket-card")) {
            Ticket t = new Ticket();
            // The class string of the status-dot span is passed to statusOf; when the span is
            // missing, the empty string maps to "new".
            String st = first(b[1], "(?is)<span[^>]*class=\"([^\"]*status-dot[^\"]*)\"");
            t.status = statusOf(st);
            t.title = text(first(b[1], "(?is)<h4[^>]*>(.*?)</h4>"));
            // التاريخ: bdi.dt وإلا bdi[dir="ltr"]
            t.date = text(first(b[1], "(?is)<bdi[^>]*class=\"[^\"]*\\bdt\\b[^\"]*\"[^>]*>(.*?)</bdi>"));
            if (t.date.isEmpty()) t.date = text(first(b[1], "(?is)<bdi[^>]*dir=\"ltr\"[^>]*>(.*?)</bdi>"));
            // Group 1 captures the full href and group 2 the digits after id=. A ticket_show link
            // is preferred.
            Matcher lm = Pattern.compile("(?is)<a[^>]*href=\"([^\"]*ticket_show[^\"]*id=(\\d+)[^\"]*)\"").matcher(b[1]);
            // لو مفيش رابط ticket_show، نلاقي أي رابط فيه id=xxxx
            if (lm.find() || (lm = Pattern.compile("(?is)href=\"([^\"]*[?&]id=(\\d+)[^\"]*)\"").matcher(b[1])).find()) {
                t.href = decode(lm.group(1)); t.id = Integer.parseInt(lm.group(2));
            }
            // السطر التحتاني: آخر تحديث أو الموظف
            String body = first(b[1], "(?is)<div[^>]*class=\"[^\"]*ticket-body[^\"]*\"[^>]*>(.*)");
            // Removes the title, the left-to-right date and everything from the first form or link
            // onward, so what remains is the secondary line.
            body = body.replaceAll("(?is)<h4.*?</h4>", "").replaceAll("(?is)<bdi[^>]*dir=\"ltr\".*?</bdi>", "")
                    .replaceAll("(?is)<form.*", "").replaceAll("(?is)<a\\b.*", "");
            // The literal label is dropped so that only the update value stays.
            body = stripEmoji(text(body).replace("آخر تحديث:", "").trim());
            // Line breaks become separators, for example "A\n B" turns into "A · B".
            if (body.length() > 0) t.sub = body.replaceAll("\\s*\\n\\s*", " · ");
            String staffName = text(first(b[1], "(?is)<bdi[^>]*class=\"[^\"]*tk-name[^\"]*\"[^>]*>(.*?)</bdi>"));
            String staffRole = text(first(b[1], "(?is)<span[^>]*class=\"[^\"]*tk-role[^\"]*\"[^>]*>(.*?)</span>"));
            // When a staff name is present it replaces the body-derived subtitle completely.
            if (!staffName.isEmpty()) t.sub = stripEmoji((staffName + " " + staffRole).trim());
            t.avatar = avatar(b[1]);
            if (t.id > 0 && !t.title.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * Fills a Detail from one ticket page in stages: header fields, description text, images and
     * videos, creation time and deadline, the owner's avatar, one Reply per "reply" block, and
     * finally the forms that lie outside the replies. url is stored unchanged as pageUrl.
     */
    public static Detail parseDetail(String html, String url) {
        // raw is a working copy that is narrowed step by step: first the deadline's times are
        // removed, then it is cut before the first reply. html stays intact for the other lookups.
        String raw = html;
        Detail d = new Detail();
        d.pageUrl = url;
        d.title = text(first(html, "(?is)<div[^>]*class=\"ticket-header\"[^>]*>.*?<h3[^>]*>(.*?)</h3>"));
        if (d.title.isEmpty()) d.title = text(first(html, "(?is)<h3[^>]*>(.*?)</h3>"));
        // Takes the first strong element anywhere in the page.
        d.author = stripEmoji(text(first(html, "(?is)<strong[^>]*>(.*?)</strong>")));
        d.authorRole = stripEmoji(text(first(html, "(?is)<span[^>]*class=\"[^\"]*tk-role[^\"]*\"[^>]*>(.*?)</span>")));
        d.status = statusOf(first(html, "(?is)<span[^>]*class=\"([^\"]*status-badge[^\"]*)\""));
        // الوصف: class="ticket-details-box"
        List<String[]> descBoxes = blocksAny(html, "ticket-details-box");
        // When several description boxes exist, the last one sets desc and descImg.
        for (String[] box : descBoxes) {
            // The yt-videos element is removed first so that the link text of the videos does not
            // end up in the description.
            d.desc = text(stripClass(box[1], "yt-videos"));
            d.descImg = first(box[1], "(?is)<img[^>]*src=\"([^\"]+)\"");
        }
        // صور الوصف: أما التيكت فيه بلوك tk-imgs بيفصلها صف لوحده — لو لقيناه نعتمد عليه بس
        for (String[] sb : blocksAny(html, "tk-imgs")) { scanTicketImgs(sb[1], d); if (!d.descImgs.isEmpty()) break; }
        // من غيره نرجع على أي صورة جوه الوصف
        if (d.descImgs.isEmpty()) for (String[] box : descBoxes) {
            Matcher im = Pattern.compile("(?is)<img[^>]*src=\"([^\"]+)\"").matcher(box[1]);
            while (im.find()) { String u = decode(im.group(1)); if (!u.isEmpty() && !d.descImgs.contains(u)) { d.descImgs.add(u); d.descThumbs.add(u); } }
        }
        // فيديوهات الوصف: بتاعت صاحب التذكرة، مش جوه الردود
        List<String[]> allReplySkip = blocksAny(html, "reply");
        for (String[] sb : blocksAny(html, "yt-videos")) {
            boolean inReply = false;
            // Containment is a plain substring test: a video block whose markup occurs inside any
            // reply's markup counts as belonging to that reply.
            for (String[] rb : allReplySkip) if (rb[1].contains(sb[1])) { inReply = true; break; }
            if (!inReply) scanYt(sb[1], d.descYt);
        }
        // If no standalone video block belongs to the owner, any YouTube link in the description
        // boxes is used.
        if (d.descYt.isEmpty()) for (String[] box : descBoxes) scanYt(box[1], d.descYt);
        // نشيل <time> اللي جوه عنصر المهلة قبل ما ندور على وقت الإنشاء
        Matcher tdM = Pattern.compile("(?is)<[^>]*\\bdata-ticket-deadline\\b[^>]*>").matcher(raw);
        String deadlineTag = tdM.find() ? tdM.group() : "";
        if (!deadlineTag.isEmpty()) {
            // The element's tag name is needed to find its closing tag; "div" is the fallback when
            // no name can be read.
            Matcher tgM = Pattern.compile("(?is)<\\s*([a-zA-Z0-9]+)").matcher(deadlineTag);
            String tg = tgM.find() ? tgM.group(1).toLowerCase() : "div";
            int dStart = raw.indexOf(deadlineTag);
            // The first closing tag of the same name after the start is taken as the end, and any
            // time elements up to it are blanked.
            int dEndTag = dStart < 0 ? -1 : raw.indexOf("</" + tg + ">", dStart);
            if (dEndTag > dStart) {
                // tg.length() + 3 accounts for "</" and ">", so for a div the closing tag is 6
                // characters long and is included.
                String nested = raw.substring(dStart, dEndTag + tg.length() + 3);
                nested = nested.replaceAll("(?is)<time\\b[^>]*>.*?</time>", " ");
                // Splices the cleaned segment back in so that exactStamp below cannot take the
                // deadline's time as the creation time.
                raw = raw.substring(0, dStart) + nested + raw.substring(dEndTag + tg.length() + 3);
            }
        }
        d.timeAbs = exactStamp(raw);
        if (!deadlineTag.isEmpty()) {
            // بيانات المهلة من عنصر data-ticket-deadline
            d.dlMode = attr(deadlineTag, "data-mode");
            d.dlUnit = attr(deadlineTag, "data-unit");
            d.dlDue = attr(deadlineTag, "data-due");
            String deadlineValue = attr(deadlineTag, "data-value");
            // A value that does not parse leaves dlValue at 0.
            try { d.dlValue = deadlineValue.isEmpty() ? 0 : Integer.parseInt(deadlineValue.trim()); } catch (Exception ignored) {}
            d.dlLate = "1".equals(attr(deadlineTag, "data-late")) ? 1 : 0;
            d.dlClosed = "1".equals(attr(deadlineTag, "data-closed")) ? 1 : 0;
        }
        // «منذ ...»: من أول عنصر rp-ago
        List<String[]> agoBlocks = blocksAny(raw, "rp-ago");
        // Uses the first rp-ago element found anywhere in raw.
        if (!agoBlocks.isEmpty()) { d.timeAgo = text(agoBlocks.get(0)[1]); }

        // أفاتار صاحب التذكرة: من الجزء اللي قبل أول رد
        for (String[] b : allReplySkip) {
            int at = raw.indexOf(b[1]);
            if (at > 0) { raw = raw.substring(0, at); break; }
        }
        // The av-me link, which avatarMe reads on its own, is removed so that its image is not
        // taken as the ticket owner's avatar.
        String adavatar = avatar(raw.replaceAll("(?is)<a[^>]*class=\"[^\"]*\\bav-me\\b[^\"]*\"[^>]*>.*?</a>", ""));
        d.avatar = adavatar;
        for (String[] b : allReplySkip) {
            Reply rep = new Reply();
            rep.avatar = avatar(b[1]);
            // If several role- classes are present, the last one wins.
            for (String c : attr(b[0], "class").split("\\s+"))
                if (c.startsWith("role-")) rep.role = c.substring(5);
            rep.name = stripEmoji(text(first(b[1], "(?is)<strong[^>]*class=\"[^\"]*rp-name[^\"]*\"[^>]*>(.*?)</strong>")));
            // An rp-role element of any tag is preferred; the span regex is a fallback for when
            // that element is empty or missing.
            List<String[]> rpr = blocksAny(b[1], "rp-role");
            rep.roleLabel = rpr.isEmpty() ? "" : stripEmoji(text(rpr.get(0)[1]));
            if (rep.roleLabel.isEmpty()) {
                rep.roleLabel = stripEmoji(text(first(b[1], "(?is)<span[^>]*class=\"[^\"]*rp-role[^\"]*\"[^>]*>(.*?)</span>")));
            }
            // Reply text is the first p element once rm-form forms are removed, so paragraphs
            // inside those forms never become the reply text.
            rep.text = text(first(b[1].replaceAll("(?is)<form\\b[^>]*class=\"[^\"]*\\brm-form\\b[^\"]*\"[^>]*>.*?</form>", ""), "(?is)<p\\b[^>]*>(.*?)</p>"));
            // وقت الرد: الوقت المطلق من exactStamp، والنسبي من rp-ago أو rp-meta أو <small>
            String rawWhen = first(b[1], "(?is)<span[^>]*class=\"[^\"]*\\brp-meta\\b[^\"]*\"[^>]*>(.*?)</span>");
            rep.timeAbs = exactStamp(b[1]);
            if (!rawWhen.isEmpty()) {
                // نشيل عناصر الوقت المطلق من rp-meta
                String[] mcls = {"rp-when", "rp-exact", "rp-stamp"};
                for (String mc : mcls) rawWhen = stripClass(rawWhen, mc);
                rawWhen = rawWhen.replaceAll("(?is)<time\\b[^>]*>.*?</time>", "");
            }
            List<String[]> rbAgo = blocksAny(b[1], "rp-ago");
            String ts;
            // Priority is an rp-ago element, then the text after the last "·" in the first small
            // element, then the cleaned rp-meta. For example, small text "Ali · 5 min" gives "5
            // min", and with no "·" the time stays empty.
            if (!rbAgo.isEmpty()) ts = text(rawWhen = rbAgo.get(0)[1]);
            else if (rawWhen.isEmpty()) {
                String small = text(first(b[1], "(?is)<small[^>]*>(.*?)</small>").replaceAll("(?is)<form.*", ""));
                int dot = small.lastIndexOf('·');
                ts = dot >= 0 ? small.substring(dot + 1).trim() : "";
            } else ts = text(rawWhen);
            rep.time = ts;
            // Each rp-img link gives a full URL from data-full or href and a thumbnail from an img
            // that directly follows the link's opening tag.
            Matcher ai = Pattern.compile("(?is)<a\\b[^>]*class=\"[^\"]*rp-img[^\"]*\"[^>]*>").matcher(b[1]);
            while (ai.find()) {
                String tag = ai.group();
                String full = attr(tag, "data-full");
                if (full.isEmpty()) full = attr(tag, "href");
                String thumb = first(b[1].substring(ai.end()), "(?is)^\\s*<img[^>]*src=\"([^\"]+)\"");
                if (thumb.isEmpty()) thumb = full;
                // A missing full URL or "#" falls back to the thumbnail, and a missing thumbnail
                // falls back to the full URL, so both lists stay the same length.
                if (full.isEmpty() || full.equals("#")) full = thumb;
                if (thumb.isEmpty()) continue;
                String thumbDecoded = decode(thumb);
                String fullDecoded = decode(full);
                // Duplicates are detected by thumbnail URL.
                if (rep.imgs.contains(thumbDecoded)) continue;
                rep.imgs.add(thumbDecoded);
                rep.imgFulls.add(fullDecoded);
            }
            // Without rp-img links, every img in the reply except its avatar is used as both
            // thumbnail and full image.
            if (rep.imgs.isEmpty()) {
                Matcher fa = Pattern.compile("(?is)<img[^>]*src=\"([^\"]+)\"").matcher(b[1]);
                while (fa.find()) { String u = decode(fa.group(1)); if (!u.isEmpty() && !u.equals(rep.avatar) && !rep.imgs.contains(u)) { rep.imgs.add(u); rep.imgFulls.add(u); } }
            }
            if (!rep.imgs.isEmpty()) { rep.img = rep.imgs.get(0); rep.imgFull = rep.imgFulls.get(0); }
            scanYt(b[1], rep.yt);
            // Any occurrence of "rm-ed" in the reply's markup marks it as edited.
            rep.edited = b[1].contains("rm-ed");
            rep.forms.addAll(forms(b[1]));
            d.replies.add(rep);
        }
        // Forms inside a reply were already attached to that reply and are skipped here. Among the
        // rest, a form with a "message" text field or a file input becomes the composer (the last
        // such form wins), and forms whose action contains logout are dropped.
        for (Form f : forms(html)) {
            boolean inReply = false;
            for (String[] b : allReplySkip) if (b[1].contains(f.raw)) { inReply = true; break; }
            if (inReply) continue;
            if (f.texts.contains("message") || f.hasFile) d.composer = f;
            else if (!f.action.contains("logout")) d.actions.add(f);
        }
        d.note = message(html);
        return d;
    }

    // تقدّم كتابة جسم الطلب
    public interface Prog { void prog(long done, long total); }

    // فشل الرفع: maybeDelivered بيقول هل الطلب ممكن يكون وصل للسيرفر
    public static class UpFail extends Exception { public final boolean maybeDelivered;
        UpFail(String m, boolean md, Throwable c){ super(m, c); maybeDelivered = md; } }

    public static Resp get(String path) throws Exception {
        // Absolute URLs are passed through unchanged; anything else is appended to BASE.
        return request(path.startsWith("http") ? path : BASE + path, null, null);
    }

    /**
     * Encodes fields as UTF-8 form data in the map's iteration order, for example {a:"x y"}
     * becomes "a=x+y".
     */
    public static Resp postForm(String url, Map<String, String> fields) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return request(url, sb.toString().getBytes("UTF-8"), "application/x-www-form-urlencoded; charset=UTF-8");
    }

    /**
     * A null file sends the fields alone, with no file part.
     */
    public static Resp postMultipart(String url, Map<String, String> fields, String fileField, String fileName,
                                     String mime, byte[] file) throws Exception {
        List<byte[]> files = new ArrayList<>(); List<String> fileNames = new ArrayList<>(); List<String> mimes = new ArrayList<>();
        if (file != null) { files.add(file); fileNames.add(fileName); mimes.add(mime); }
        return postMultipartMulti(url, fields, fileField, files, fileNames, mimes);
    }

    /**
     * Writes each field and then each non-null file as a part delimited by boundary b. A missing
     * name or type falls back to "photoN.jpg", N counted from 1, and "image/jpeg"; the second file
     * without a name, for example, becomes "photo2.jpg". Names are inserted between quotes as they
     * are.
     */
    public static byte[] multipartBody(String b, Map<String, String> fields, String fileField, List<byte[]> files, List<String> fileNames, List<String> mimes) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            bo.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n").getBytes("UTF-8"));
            bo.write(e.getValue().getBytes("UTF-8"));
            bo.write("\r\n".getBytes());
        }
        int n = files == null ? 0 : files.size();
        for (int i = 0; i < n; i++) {
            byte[] file = files.get(i);
            if (file == null) continue;
            String fileName = fileNames != null && fileNames.size() > i && fileNames.get(i) != null
                    ? fileNames.get(i) : "photo" + (i + 1) + ".jpg";
            String mime = mimes != null && mimes.size() > i && mimes.get(i) != null ? mimes.get(i) : "image/jpeg";
            bo.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
            bo.write(file);
            bo.write("\r\n".getBytes());
        }
        // The closing delimiter carries the trailing "--" that ends the multipart body.
        bo.write(("--" + b + "--\r\n").getBytes());
        return bo.toByteArray();
    }

    /**
     * Builds the same layout as multipartBody, with its own boundary, and records for each file
     * the half-open byte range [start, end) of its part, header and trailing CRLF included. A null
     * file gets {0, 0}.
     */
    public static UpBody multipartBodySpanned(Map<String, String> fields, String fileField, List<byte[]> files, List<String> fileNames, List<String> mimes) throws IOException {
        String b = "----xceed" + System.nanoTime();
        UpBody out = new UpBody();
        int n = files == null ? 0 : files.size();
        out.spans = new long[n][];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            bo.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n").getBytes("UTF-8"));
            bo.write(e.getValue().getBytes("UTF-8"));
            bo.write("\r\n".getBytes());
        }
        for (int i = 0; i < n; i++) {
            byte[] file = files.get(i);
            if (file == null) { out.spans[i] = new long[]{0, 0}; continue; }
            String fileName = fileNames != null && fileNames.size() > i && fileNames.get(i) != null
                    ? fileNames.get(i) : "photo" + (i + 1) + ".jpg";
            String mime = mimes != null && mimes.size() > i && mimes.get(i) != null ? mimes.get(i) : "image/jpeg";
            // The start offset is taken before the part header, so the span covers the whole part
            // and not just the file bytes.
            long s = bo.size();
            bo.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
            bo.write(file);
            bo.write("\r\n".getBytes());
            out.spans[i] = new long[]{s, bo.size()};
        }
        bo.write(("--" + b + "--\r\n").getBytes());
        out.data = bo.toByteArray();
        out.contentType = "multipart/form-data; boundary=" + b;
        return out;
    }

    /**
     * data is the complete body, spans has one range per entry of the files list, and contentType
     * carries the boundary that data uses.
     */
    public static class UpBody { public byte[] data; public long[][] spans; public String contentType; }

    public static Resp postMultipartMulti(String url, Map<String, String> fields, String fileField, List<byte[]> files, List<String> fileNames, List<String> mimes) throws Exception {
        // The boundary must be the same string in the body and in the Content-Type header;
        // nanoTime makes it differ from one call to the next.
        String b = "----xceed" + System.nanoTime();

        return request(url, multipartBody(b, fields, fileField, files, fileNames, mimes),
                "multipart/form-data; boundary=" + b);
    }

    public static Resp request(String url, byte[] body, String ct) throws Exception {
        return request(url, body, ct, null);
    }

    /**
     * Makes a single attempt at recovery: when a non-auth page comes back signed out and relogin
     * succeeds, a GET is fetched once more. The response from the second fetch is returned even if
     * it is still signed out.
     */
    public static Resp request(String url, byte[] body, String ct, Prog prog) throws Exception {
        Resp resp = requestRaw(url, body, ct, prog);
        // الجلسة انتهت: نجدد الدخول من الكريدنشيالز المحفوظة ونعيد الطلب مرة واحدة.
        if (TEST_PAGES == null && resp.signedOut() && !relogging) {
            String u = url.toLowerCase();
            // Requests to authentication pages are never retried, since landing on the login page
            // is their expected outcome.
            boolean onAuth = u.contains("login.php") || u.contains("register.php")
                || u.contains("logout.php") || u.contains("forgot") || u.contains("reset_password");
            if (!onAuth && relogin()) {
                // طلبات POST متتعادش بعد تجديد الدخول
                if (body != null) return resp;
                resp = requestRaw(url, null, null);
            }
        }
        return resp;
    }

    private static boolean relogging = false;

    // بيجدد الدخول من الكريدنشيالز المحفوظة. بيتأكد إن فيه كريدنشيالز قبل أي طلب.
    private static synchronized boolean relogin() {
        String[] cred = loadCreds();
        if (cred == null) return false;
        relogging = true;
        try {
            // Fetching the login page first answers whether the session is still valid and
            // supplies the csrf token for the post.
            Resp pg = requestRaw(BASE + "login.php", null, null);
            if (!pg.signedOut()) return true; // الجلسة لسه شغالة
            LinkedHashMap<String, String> f = new LinkedHashMap<>();
            f.put("email", cred[0]);
            f.put("password", cred[1]);
            f.put("csrf_token", csrf(pg.html));
            Resp r = postForm(BASE + "login.php", f);
            // Still signed out after posting means the login failed. Credentials are cleared only
            // for responses below 500, so a server error does not erase them.
            if (r.signedOut()) {
                if (r.code < 500) clearCreds();
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The flag is reset on every path, including failures, so a later request can relogin
            // again.
            relogging = false;
        }
    }

    private static Resp requestRaw(String url, byte[] body, String ct) throws Exception {
        return requestRaw(url, body, ct, null);
    }

    /**
     * Performs up to eight network hops for one logical request, covering redirects and one
     * challenge retry. A body-write failure throws UpFail with maybeDelivered false; any failure
     * after that throws UpFail with true, except read failures on GETs, which are rethrown
     * unchanged.
     */
    private static Resp requestRaw(String url, byte[] body, String ct, Prog prog) throws Exception {
        if (TEST_PAGES != null) {
            Resp r = new Resp();
            r.url = url;
            r.code = 200;
            for (Map.Entry<String, String> e : TEST_PAGES.entrySet()) {
                if (url.contains(e.getKey())) { r.html = e.getValue(); return r; }
            }
            r.html = "";
            r.code = 404;
            return r;
        }
        String cur = url;
        byte[] sendBody = body;
        boolean solved = false;
        Resp last = null;
        // If the hops run out on a challenge retry, the last response is returned; if every hop
        // was a redirect, an exception is thrown.
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            // Redirects are followed by hand so that Set-Cookie headers from every hop reach the
            // jar and cookies are only sent to the BASE host.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) XceedApp/1.14");
            c.setRequestProperty("Accept", "text/html,image/*;q=0.9,*/*;q=0.8");
            c.setRequestProperty("Accept-Language", "ar");
            // Only the BASE host receives the jar's cookies, the Net.lenient call and the Origin
            // header.
            boolean own = new URL(cur).getHost().equals(new URL(BASE).getHost());
            String ck = own ? cookieHeader() : "";
            if (ck.length() > 0) c.setRequestProperty("Cookie", ck);
            if (own) Net.lenient(c);
            if (sendBody != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", ct);
                c.setRequestProperty("Content-Length", String.valueOf(sendBody.length));
                if (own) c.setRequestProperty("Origin", site().replaceAll("/+$", ""));
                c.setRequestProperty("Referer", cur);
                try {
                    OutputStream out = c.getOutputStream();
                    // With a progress callback the body goes out in 32768-byte chunks; a
                    // 70000-byte body, for example, reports 32768, 65536 and then 70000.
                    if (prog == null) out.write(sendBody);
                    else {
                        int off = 0;
                        while (off < sendBody.length) {
                            int n = Math.min(32768, sendBody.length - off);
                            out.write(sendBody, off, n);
                            off += n;
                            prog.prog(off, sendBody.length);
                        }
                    }
                    out.close();
                } catch (Exception e) {
                    // الكتابة فشلت: الطلب موصلش
                    c.disconnect();
                    throw new UpFail("write", false, e);
                }
            }
            int code;
            try {
                code = c.getResponseCode();
            } catch (Exception e) {
                c.disconnect();
                throw new UpFail("read", true, e);
            }
            Map<String, List<String>> hdr = c.getHeaderFields();
            // Both header spellings are looked up, since the map's key casing can vary.
            List<String> cookies = hdr == null ? null : hdr.get("Set-Cookie");
            if (cookies == null && hdr != null) cookies = hdr.get("set-cookie");
            if (cookies != null && own) {
                for (String sc : cookies) {
                    // Only the name=value part is kept and attributes such as Path or Expires are
                    // ignored. A value of "deleted" or an empty value removes the cookie instead.
                    String pair = sc.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    if (eq <= 0) continue;
                    String k = pair.substring(0, eq).trim(), v = pair.substring(eq + 1).trim();
                    if (!v.equals("deleted") && !v.isEmpty()) jar.put(k, v);
                    else jar.remove(k);
                }
                // The jar is persisted after every BASE-host response that set cookies.
                saveJar();
            }
            String loc = c.getHeaderField("Location");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try {
                // Statuses of 400 and above read the error stream, so their body still reaches the
                // caller.
                InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (is != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    is.close();
                }
            } catch (Exception e) {
                c.disconnect();
                if (sendBody != null) throw new UpFail("read", true, e);
                throw e;
            }
            c.disconnect();
            byte[] respBytes = bo.toByteArray();
            // A 3xx with a Location is resolved against the current URL and always continued as a
            // GET with no body, even for 307 or 308.
            if (code >= 300 && code < 400 && loc != null) {
                cur = abs(cur, loc);
                sendBody = null;
                continue;
            }
            last = new Resp();
            last.url = cur;
            last.code = code;
            last.bytes = respBytes;
            // تحدي الاستضافة
            String maybe = respBytes.length < 6000 ? new String(respBytes, "UTF-8") : "";
            if (own && respBytes.length < 6000 && maybe.contains("slowAES.decrypt") && !solved) {
                // Net.solve's result is stored as the __test cookie before retrying; when it
                // returns null, the challenge page is returned like any other response.
                String cv = Net.solve(maybe);
                if (cv != null) {
                    jar.put("__test", cv);
                    saveJar();
                    solved = true;
                    // GETs get "i=1" appended once, with ? or & as needed; a POST is retried with
                    // its body unchanged.
                    if (sendBody == null && !cur.contains("i=1"))
                        cur = cur + (cur.contains("?") ? "&i=1" : "?i=1");
                    continue;
                }
            }
            // html is always decoded as UTF-8, whatever charset the server declared.
            last.html = new String(respBytes, "UTF-8");
            return last;
        }
        if (last != null) return last;
        throw new Exception("Too many redirects");
    }

    private static String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            // Gives, for example, "PHPSESSID=x; __test=y".
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Resolves a relative Location, so base ".../qs/a.php" with "b.php" yields ".../qs/b.php".
     */
    private static String abs(String base, String loc) throws MalformedURLException {
        return new URL(new URL(base), loc).toString();
    }

    private static void saveJar() {
        // Before init the jar only lives in memory.
        if (prefs == null) return;
        prefs.edit().putString("jar", new JSONObject(jar).toString()).apply();
    }

    // مفتاح التشفير في AndroidKeyStore
    private static final String KS_ALIAS = "xceed_login_key";

    /**
     * On first use this creates a 256-bit AES key in AndroidKeyStore for GCM without padding;
     * later calls load the key under the same alias. The key material stays inside the keystore.
     */
    private static SecretKey ksKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(KS_ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(KS_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return kg.generateKey();
        }
        return (SecretKey) ks.getKey(KS_ALIAS, null);
    }

    /**
     * Does nothing for null inputs or an empty password. It encrypts "email\npassword" and stores
     * "base64(iv):base64(ciphertext)" under "cred"; any failure removes the stored entry, so an
     * outdated pair never survives.
     */
    public static void saveCreds(String email, String password) {
        if (prefs == null || email == null || password == null || password.isEmpty()) return;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, ksKey());
            byte[] enc = c.doFinal((email + "\n" + password).getBytes("UTF-8"));
            // The IV is read back from the cipher after encryption, because it is generated during
            // init rather than given by the caller.
            prefs.edit().putString("cred", Base64.encodeToString(c.getIV(), Base64.DEFAULT) + ":" + Base64.encodeToString(enc, Base64.DEFAULT)).apply();
        } catch (Throwable ignored) { prefs.edit().remove("cred").apply(); }
    }

    /**
     * Returns {email, password} split at the first newline, or null when nothing is stored or the
     * entry does not decrypt. A password that contains newlines comes back intact.
     */
    private static String[] loadCreds() {
        if (prefs == null) return null;
        try {
            String s = prefs.getString("cred", "");
            if (s.isEmpty()) return null;
            String[] p = s.split(":");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, ksKey(),
                    new GCMParameterSpec(128, Base64.decode(p[0], Base64.DEFAULT)));
            String all = new String(c.doFinal(Base64.decode(p[1], Base64.DEFAULT)), "UTF-8");
            int nl = all.indexOf('\n');
            return nl < 0 ? null : new String[]{all.substring(0, nl), all.substring(nl + 1)};
        } catch (Throwable e) { return null; }
    }

    /**
     * Only the credentials are removed; cookies and the saved email stay.
     */
    public static void clearCreds() { if (prefs != null) prefs.edit().remove("cred").apply(); }

    // الإيميل المحفوظ لشاشة الدخول
    public static String savedEmail() { return prefs != null ? prefs.getString("email", "") : ""; }
    /**
     * Stored in plain text and kept apart from the encrypted "cred" entry.
     */
    public static void saveEmail(String email) { if (prefs != null) prefs.edit().putString("email", email).apply(); }

    /**
     * Only PHPSESSID is dropped; other cookies, including __test, remain in the jar.
     */
    public static void clearSession() {
        jar.remove("PHPSESSID");
        saveJar();
    }

    /**
     * Tells only whether a session cookie is stored, not whether the server still accepts it.
     */
    public static boolean hasSession() { return jar.containsKey("PHPSESSID"); }

    /**
     * Returns [openingTag, innerHtml] for each div whose whitespace-separated class list contains
     * cls exactly; "ticket-card open" matches "ticket-card", but "ticket-cards" does not. Nested
     * div tags are counted to find the matching close, and scanning resumes there, so a match
     * nested inside another match is not reported again.
     */
    public static List<String[]> blocks(String html, String cls) {
        List<String[]> out = new ArrayList<>();
        Matcher open = Pattern.compile("(?is)<div\\b[^>]*>").matcher(html);
        Pattern any = Pattern.compile("(?is)<(/?)div\\b[^>]*>");
        int pos = 0;
        while (open.find(pos)) {
            String tag = open.group();
            boolean match = false;
            for (String c : attr(tag, "class").split("\\s+")) if (c.equals(cls)) { match = true; break; }
            if (!match) { pos = open.end(); continue; }
            Matcher m = any.matcher(html); m.region(open.end(), html.length());
            int depth = 1, close = -1;
            // Each opening div adds one and each closing div subtracts one; the block ends where
            // the count returns to zero.
            while (m.find()) { depth += m.group(1).isEmpty() ? 1 : -1; if (depth == 0) { close = m.start(); break; } }
            // An unclosed match stops the whole scan, so later blocks are not returned.
            if (close < 0) break;
            out.add(new String[]{tag, html.substring(open.end(), close)});
            pos = close;
        }
        return out;
    }

    // مطابقة أي عنصر (مش div بس)
    public static List<String[]> blocksAny(String html, String cls) {
        List<String[]> out = new ArrayList<>();
        Matcher open = Pattern.compile("(?is)<([a-z][a-z0-9]*)\\b[^>]*>").matcher(html);
        int pos = 0;
        while (open.find(pos)) {
            String tag = open.group();
            if (tag.endsWith("/>")) { pos = open.end(); continue; } // المقفول من نفسه ملوش محتوى
            boolean match = false;
            for (String c : attr(tag, "class").split("\\s+")) if (c.equals(cls)) { match = true; break; }
            if (!match) { pos = open.end(); continue; }
            // The tag name is placed into the pattern, which is case-insensitive, so "<DIV>" and
            // "</div>" are paired.
            Matcher m = Pattern.compile("(?is)<(/?)" + open.group(1).toLowerCase() + "\\b[^>]*>").matcher(html);
            m.region(open.end(), html.length());
            int depth = 1, close = -1; // المقفول من نفسه مبيزودش العمق
            while (m.find()) { if (m.group(1).isEmpty()) { if (!m.group().endsWith("/>")) depth++; } else depth--; if (depth == 0) { close = m.start(); break; } }
            if (close < 0) break;
            out.add(new String[]{tag, html.substring(open.end(), close)});
            pos = close;
        }
        return out;
    }

    /**
     * Returns group 1 of the first match, or "" when there is none, so every regex passed in must
     * have a capturing group.
     */
    public static String first(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Reads a double- or single-quoted attribute that follows whitespace and entity-decodes its
     * value. An unquoted value yields "".
     */
    public static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?is)\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag);
        return m.find() ? decode(m.group(m.group(2) != null ? 2 : 3)) : "";
    }

    /**
     * Named entities are replaced first, then numeric ones in decimal or hex, so "&#x41;" becomes
     * "A"; an invalid code point is dropped. &amp; comes last, so "&amp;lt;" gives "&lt;" and not
     * "<".
     */
    public static String decode(String s) {
        String t = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#039;", "'").replace("&#39;", "'").replace("&apos;", "'");
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            try {
                int cp = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
                m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
            } catch (Exception e) {
                m.appendReplacement(sb, "");
            }
        }
        m.appendTail(sb);
        return sb.toString().replace("&amp;", "&");
    }

    /**
     * Drops script and style elements, turns br and closing p into newlines, strips all remaining
     * tags, decodes entities and collapses whitespace to at most one blank line; "a<br> b" gives
     * "a\nb".
     */
    public static String text(String html) {
        if (html == null) return "";
        html = html.replaceAll("(?is)<script.*?</script>", "").replaceAll("(?is)<style.*?</style>", "");
        html = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n").replaceAll("(?s)<[^>]+>", "");
        return decode(html).replaceAll("[ \\t\\u00a0]+", " ").replaceAll(" ?\\n ?", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    /**
     * Gives "" when the page has no csrf_token input, and relogin then posts an empty token.
     */
    public static String csrf(String html) {
        Matcher m = Pattern.compile("(?is)<input[^>]*name=\"csrf_token\"[^>]*>").matcher(html);
        return m.find() ? attr(m.group(), "value") : "";
    }

    public static String pageTitle(String h) {
        // Falls back to the first h2 only when the first h1 is missing or has no text.
        String t = text(first(h, "(?is)<h1[^>]*>(.*?)</h1>"));
        return t.isEmpty() ? text(first(h, "(?is)<h2[^>]*>(.*?)</h2>")) : t;
    }

    /**
     * Returns the first div, p or span whose class contains one of the listed words and whose text
     * is not empty. The backreference requires the closing tag to be of the same kind as the
     * opening one.
     */
    public static String message(String html) {
        Matcher m = Pattern.compile(
                "(?is)<(div|p|span)[^>]*class=\"[^\"]*(alert|error|danger|flash|msg|notice)[^\"]*\"[^>]*>(.*?)</\\1>")
                .matcher(html);
        while (m.find()) { String t = text(m.group(3)); if (t.length() > 0) return t; }
        return "";
    }

    // أول div كلاسه فيه error/err/danger ومش success
    public static String alertError(String html) {
        // "err" already covers "error"; any class containing "success" is excluded even if it also
        // holds an error word. The text stops at the first closing div.
        Matcher m = Pattern.compile("(?is)<div[^>]*class=\"([^\"]*)\"[^>]*>(.*?)</div>").matcher(html);
        while (m.find()) {
            String cls = m.group(1).toLowerCase();
            if (!cls.contains("success") && (cls.contains("error") || cls.contains("err") || cls.contains("danger")))
                return text(m.group(2));
        }
        return "";
    }

    /**
     * Wraps s in left-to-right embedding marks so that numbers and Latin text keep their order
     * inside right-to-left text.
     */
    public static String ltr(String s) { return "\u202a" + s + "\u202c"; }

    /**
     * A 10-digit value is read as seconds and multiplied by 1000, and a 13-digit one as
     * milliseconds. Otherwise the patterns are tried in order with strict parsing, and a value
     * none of them fits gives "".
     */
    public static String cairoStamp(String v) {
        if (v == null) return "";
        String raw = decode(v).trim();
        if (raw.isEmpty()) return "";
        if (raw.matches("\\d{10}|\\d{13}")) {
            long value = Long.parseLong(raw);
            return cairoText(raw.length() == 10 ? value * 1000L : value);
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssXXX","yyyy-MM-dd'T'HH:mm:ss.SSSXXX","yyyy-MM-dd'T'HH:mm:ss'Z'","yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy/MM/dd HH:mm:ss","yyyy/MM/dd HH:mm","yyyy-MM-dd"};
        for (String pattern : patterns) try {
            SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
            fmt.setLenient(false);
            boolean zone = pattern.endsWith("XXX") || pattern.endsWith("'Z'");
            // Patterns with an offset or a literal Z are parsed against UTC (an explicit offset
            // takes precedence); the others are taken as Cairo local time.
            fmt.setTimeZone(TimeZone.getTimeZone(zone ? "UTC" : "Africa/Cairo"));
            Date parsed = fmt.parse(raw);
            if (parsed != null) return cairoText(parsed.getTime());
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Formats as dd/MM/yyyy and a 12-hour hh:mm in Cairo time, each wrapped in directional
     * isolates and followed by the Arabic AM or PM letter. Hour 0 shows as 12 with the AM letter,
     * and hour 13 as 01 with the PM letter.
     */
    public static String cairoText(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        c.setTimeInMillis(millis);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int hh = h % 12;
        if (hh == 0) hh = 12;
        return "\u200f\u2066" + String.format(Locale.US, "%02d/%02d/%04d",
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.YEAR)) + "\u2069\u00a0" + "\u2066" + String.format(Locale.US, "%02d:%02d", hh,
                c.get(Calendar.MINUTE)) + "\u2069\u00a0" + (h < 12 ? "ص" : "م");
    }

    /**
     * Candidates are collected in order, time datetime attributes first and then data-ts and
     * similar attributes, without duplicates. The first one cairoStamp can format wins.
     */
    public static String exactStamp(String html) {
        ArrayList<String> raw = new ArrayList<>();
        Matcher timeM = Pattern.compile("(?is)<time\\b[^>]*>").matcher(html);
        while (timeM.find()) { String v = attr(timeM.group(), "datetime"); if (!v.isEmpty() && !raw.contains(v)) raw.add(v); }
        Matcher attrM = Pattern.compile("(?is)\\s(?:data-ts|data-time|data-datetime|data-ticket-created|datetime)\\s*=\\s*\"([^\"]+)\"").matcher(html);
        while (attrM.find()) if (!raw.contains(attrM.group(1))) raw.add(attrM.group(1));
        for (String v : raw) { String out = cairoStamp(v); if (!out.isEmpty()) return out; }
        return "";
    }

    /**
     * Text that already contains Arabic letters is returned as is. Otherwise raw, name and id are
     * each reduced to lowercase letters and looked up in turn, so "new_category" becomes
     * "newcategory" and maps to its entry. With no match, raw is returned.
     */
    private static String arLabel(String raw, String name, String id) {
        if (raw.matches(".*[\\u0600-\\u06FF].*")) return raw;
        for (String cand : new String[]{raw, name, id}) {
            String key = cand == null ? "" : cand.toLowerCase().replaceAll("[^a-z]", "");
            if (key.isEmpty()) continue;
            for (String[] entry : AR_LABELS) if (entry[0].equals(key)) return entry[1];
        }
        return raw.isEmpty() ? "" : raw;
    }

    // ترجمة أسماء الحقول الإنجليزية لما مفيش label
    private static final String[][] AR_LABELS = {
        {"category","القسم"}, {"url","الرابط"}, {"link","الرابط"}, {"image","الصورة"}, {"logo","اللوجو"},
        {"icon","الأيقونة"}, {"sort","الترتيب"}, {"order","الترتيب"}, {"active","مفعّل"}, {"enabled","مفعّل"},
        {"visible","ظاهر"}, {"date","التاريخ"}, {"title","العنوان"}, {"name","الاسم"}, {"description","الوصف"},
        {"content","المحتوى"}, {"color","اللون"}, {"price","السعر"}, {"status","الحالة"}, {"email","البريد"},
        {"phone","الهاتف"}, {"password","كلمة المرور"}, {"slug","المعرّف"}, {"type","النوع"}, {"label","النص"},
        {"text","النص"}, {"value","القيمة"}, {"file","الملف"}, {"level","الأهمية"}, {"role","الصلاحية"},
        {"newcategory","قسم جديد"}, {"categorycustom","اسم القسم الجديد"}, {"custom","قسم جديد"},
        {"body","التفاصيل"}, {"details","التفاصيل"}, {"message","الرسالة"}, {"bodytext","النص"},
    };

    /**
     * Picks the first source that yields text: placeholder, a label whose for names the id, the
     * name/id table, the nearest short text before the field within 600 characters, and, for
     * checkboxes, text up to the next label end within 400 characters.
     */
    private static String fieldLabel(String raw, int start, Field f) {
        if (!f.placeholder.isEmpty()) return decode(f.placeholder).trim();
        if (!f.id.isEmpty()) {
            Matcher lab = Pattern.compile("(?is)<label[^>]*for=\"" + Pattern.quote(f.id) + "\"[^>]*>(.*?)</label>").matcher(raw);
            if (lab.find()) { String t = text(lab.group(1)); if (!t.isEmpty()) return t; }
        }
        String mapped = arLabel("", f.name, f.id);
        if (!mapped.isEmpty()) return mapped;
        // Tags become "|" so the context splits into text runs. Scanning from the end, only the
        // last non-empty run is considered; it must be at most 70 characters and contain a letter.
        String ctx = raw.substring(Math.max(0, start - 600), start).replaceAll("(?is)<[^>]*>", "|");
        String[] parts = ctx.split("\\|");
        for (int i = parts.length - 1; i >= 0; i--) {
            String t = decode(parts[i]).replaceAll("[\\s:]+$", "").trim();
            if (t.isEmpty()) continue;
            if (t.length() <= 70 && t.matches(".*[\\p{L}].*")) return t;
            break;
        }
        if (f.kind.equals("check")) {
            int e = raw.indexOf("</label>", start);
            if (e > start && e - start < 400) {
                String t = text(raw.substring(start, e));
                if (!t.isEmpty() && t.length() <= 70) return t;
            }
        }
        return "";
    }

    // كل الحقول القابلة للإدخال في الفورم (من غير hidden/submit/button/file)
    public static List<Field> fields(Form f) {
        ArrayList<Field> out = new ArrayList<>();
        if (f == null || f.raw == null) return out;
        // For textarea the content is group 1, for select group 2; inputs have neither.
        Matcher m = Pattern.compile("(?is)<input\\b[^>]*>|<textarea\\b[^>]*>(.*?)</textarea>|<select\\b[^>]*>(.*?)</select>").matcher(f.raw);
        while (m.find()) {
            String tag = m.group(0), lt = tag.toLowerCase();
            Field fld = new Field();
            fld.name = attr(tag, "name");
            if (fld.name.isEmpty()) continue;
            if (lt.startsWith("<textarea")) {
                fld.kind = "textarea";
                fld.value = decode(m.group(1)).trim();
            } else if (lt.startsWith("<select")) {
                fld.kind = "select";
                Matcher op = Pattern.compile("(?is)<option[^>]*>(.*?)</option>").matcher(m.group(2));
                while (op.find()) {
                    String v = attr(op.group(0), "value");
                    fld.options.add(new String[]{v, text(op.group(1))});
                    // A plain substring check on the option tag decides selected, so if several
                    // options match, the last one wins.
                    if (op.group(0).toLowerCase().contains("selected")) fld.selected = v;
                }
                fld.value = !fld.selected.isEmpty() ? fld.selected : fld.options.isEmpty() ? "" : fld.options.get(0)[0];
            } else {
                String type = attr(tag, "type").toLowerCase();
                if (type.isEmpty()) type = "text";
                if (type.equals("hidden") || type.equals("submit") || type.equals("button") || type.equals("file")) continue;
                if (type.equals("checkbox")) type = "check";
                fld.kind = type;
                fld.value = attr(tag, "value");
                fld.checked = lt.contains("checked");
                // صندوقة من غير قيمة قيمتها '1'
                if (fld.kind.equals("check") && fld.value.isEmpty()) fld.value = "1";
            }
            fld.placeholder = attr(tag, "placeholder");
            fld.id = attr(tag, "id");
            // The chosen label goes through arLabel again, so an English label found in the page
            // is replaced when the table knows it.
            String label = arLabel(fieldLabel(f.raw, m.start(), fld), fld.name, fld.id);
            fld.label = label;
            // نشيل الـ placeholder لو هو نفس الـ label
            String ph = fld.placeholder;
            // A placeholder identical to the label would only repeat it, so it is cleared.
            if (!ph.isEmpty() && decode(ph).trim().equals(fld.label)) ph = "";
            // حقول التاريخ/الوقت/الأرقام: placeholder «اضغط للاختيار»
            String lnm = fld.name.toLowerCase();
            // A field counts as date-like by its input type or by a name containing "date" or
            // "expire", and then gets the hint when it has no placeholder of its own.
            boolean dateLike = fld.kind.equals("date") || fld.kind.equals("time") || fld.kind.equals("datetime-local")
                    || fld.kind.equals("number") || lnm.contains("date") || lnm.contains("expire");
            if (ph.isEmpty() && dateLike) ph = "اضغط للاختيار";
            fld.placeholder = ph;
            out.add(fld);
        }
        return out;
    }

    /**
     * Tries img with class av, then class avatar, then any img with data-avatar (its src or that
     * attribute), then any element's data-avatar, and finally an avatar element's inline
     * background-image URL with its quotes removed.
     */
    public static String avatar(String html) {
        if (html == null || html.isEmpty()) return "";
        String v = "";
        String img = first(html, "(?is)(<img[^>]*class=\"[^\"]*\\bav\\b[^\"]*\"[^>]*>)");
        if (img.isEmpty()) img = first(html, "(?is)(<img[^>]*class=\"[^\"]*\\bavatar\\b[^\"]*\"[^>]*>)");
        if (img.isEmpty()) img = first(html, "(?is)(<img[^>]*\\bdata-avatar\\b[^>]*>)");
        if (!img.isEmpty()) { v = attr(img, "src"); if (v.isEmpty()) v = attr(img, "data-avatar"); }
        if (v.isEmpty()) v = attr(first(html, "(?is)(<[a-z]+[^>]*\\bdata-avatar=\"[^\"]*\")"), "data-avatar");
        if (v.isEmpty()) {
            String bg = first(html, "(?is)class=\"[^\"]*\\bavatar\\b[^\"]*\"[^>]*style=\"[^\"]*background-image:url\\(([^)]*)\\)");
            if (!bg.isEmpty()) v = bg.replace("'", "").replace("\"", "").trim();
        }
        return v.trim();
    }

    /**
     * Reads the avatar only inside the av-me link and gives "" when the page has none.
     */
    public static String avatarMe(String html) {
        String a = first(html, "(?is)(<a[^>]*class=\"[^\"]*\\bav-me\\b[^\"]*\"[^>]*>.*?</a>)");
        return a.isEmpty() ? "" : avatar(a);
    }

    // صور Cloudinary: نكبّر w_/h_ لـ 640
    public static String hiAvatar(String url) {
        if (url == null) return "";
        int up = url.indexOf("/upload/");
        if (url.indexOf("res.cloudinary.com") >= 0 && up >= 0) {
            up += 8;
            int ver = url.indexOf("/v", up);
            if (ver < 0) return url;
            String tr = url.substring(up, ver);
            if (!tr.matches(".*\\b[wh]_\\d+.*")) return url;
            String big = tr.replaceAll("\\bw_\\d+", "w_640").replaceAll("\\bh_\\d+", "h_640");
            url = url.substring(0, up) + big + url.substring(ver);
        }
        return url;
    }

    // صور التذكرة: روابط ti-img / rp-img (الكبيرة من data-full أو href، والمصغّرة من <img> اللي بعدها)
    private static void scanTicketImgs(String html, Detail d) {
        Matcher ai = Pattern.compile("(?is)<a\\b[^>]*>").matcher(html);
        while (ai.find()) {
            String tag = ai.group();
            String cls = attr(tag, "class");
            if (!cls.contains("ti-img") && !cls.contains("rp-img")) continue;
            String full = attr(tag, "data-full");
            if (full.isEmpty()) full = attr(tag, "href");
            // The thumbnail must be an img that directly follows the link's opening tag,
            // whitespace aside.
            String thumb = first(html.substring(ai.end()), "(?is)^\\s*<img[^>]*src=\"([^\"]+)\"");
            if (thumb.isEmpty()) thumb = full;
            if (full.isEmpty() || full.equals("#")) full = thumb;
            if (thumb.isEmpty()) continue;
            String thumbDecoded = decode(thumb);
            String fullDecoded = decode(full);
            if (d.descImgs.contains(fullDecoded)) continue;
            d.descImgs.add(fullDecoded);
            d.descThumbs.add(thumbDecoded);
        }
        if (d.descImgs.isEmpty()) {
            Matcher im = Pattern.compile("(?is)<img[^>]*src=\"([^\"]+)\"").matcher(html);
            while (im.find()) { String u = decode(im.group(1)); if (!u.isEmpty() && !d.descImgs.contains(u)) { d.descImgs.add(u); d.descThumbs.add(u); } }
        }
    }

    // روابط يوتيوب: watch و embed و shorts و live و v و youtu.be
    private static final Pattern YT = Pattern.compile("(?i)(?:youtube(?:-nocookie)?\\.com/(?:watch\\?[^\"'<>\\s]*?v=|embed/|shorts/|live/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    /**
     * Returns every distinct id in order of appearance; null or empty input gives an empty list.
     */
    public static List<String> ytIds(String url) {
        List<String> out = new ArrayList<>();
        if (url == null || url.isEmpty()) return out;
        Matcher m = YT.matcher(url);
        while (m.find()) { String id = m.group(1); if (!out.contains(id)) out.add(id); }
        return out;
    }

    // الفيديوهات من أي عنصر كلاسه yt-video (data-video-id وإلا href)، وإلا من أي رابط يوتيوب في النص
    private static void scanYt(String html, List<String> ids) {
        for (Matcher m = Pattern.compile("(?is)<[a-z]+\\b[^>]*class=\"[^\"]*\\byt-video\\b[^\"]*\"[^>]*>").matcher(html); m.find(); ) {
            String tag = m.group();
            String id = attr(tag, "data-video-id");
            if (id.isEmpty()) { List<String> g = ytIds(attr(tag, "href")); id = g.isEmpty() ? "" : g.get(0); }
            if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
        }
        if (ids.isEmpty()) for (String id : ytIds(html)) if (!ids.contains(id)) ids.add(id);
    }

    /**
     * Closed words are checked before working words, so "done working" maps to "closed"; anything
     * else, including "", maps to "new".
     */
    public static String statusOf(String cls) {
        String c = cls.toLowerCase();
        if (c.contains("closed") || c.contains("done") || c.contains("resolved")) return "closed";
        if (c.contains("working") || c.contains("progress")) return "working";
        return "new";
    }

    /**
     * Removes every element whose class list contains cls, together with its content, rescanning
     * from the start after each removal until none is left. A match without a closing tag is
     * skipped and the search moves on.
     */
    public static String stripClass(String html, String cls) {
        while (true) {
            Matcher open = Pattern.compile("(?is)<([a-z][a-z0-9]*)\\b[^>]*>").matcher(html);
            int start = -1, end = -1;
            while (open.find()) {
                String tag = open.group();
                if (tag.endsWith("/>")) continue;
                boolean match = false;
                for (String c : attr(tag, "class").split("\\s+")) if (c.equals(cls)) { match = true; break; }
                if (!match) continue;
                Matcher m = Pattern.compile("(?is)<(/?)" + open.group(1).toLowerCase() + "\\b[^>]*>").matcher(html);
                m.region(open.end(), html.length()); int depth = 1;
                while (m.find()) { depth += m.group(1).isEmpty() ? (m.group().endsWith("/>") ? 0 : 1) : -1; if (depth == 0) { start = open.start(); end = m.end(); break; } }
                if (start >= 0) break;
            }
            if (start < 0) return html;
            html = html.substring(0, start) + html.substring(end);
        }
    }

    // بننضف الإيموجي والأيقونات من النص قبل عرضه.
    public static String stripEmoji(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\x{1F000}-\\x{1FAFF}\\x{2190}-\\x{21FF}\\x{2300}-\\x{23FF}"
                + "\\x{2460}-\\x{24FF}\\x{2500}-\\x{2BFF}\\x{FE00}-\\x{FE0F}\\x{200D}\\x{20E3}]",
                "")
            .replaceAll("[ \\t]{2,}", " ").trim();
    }

    /**
     * Gives a [label, value] pair for each link with class xs, from its first b and first span;
     * links without a label are skipped.
     */
    public static List<String[]> parseStats(String html) {
        List<String[]> out = new ArrayList<>();
        Matcher a = Pattern.compile("(?is)<a[^>]*class=\"[^\"]*\\bxs\\b[^\"]*\"[^>]*>(.*?)</a>").matcher(html);
        while (a.find()) {
            String l = text(first(a.group(1), "(?is)<b[^>]*>(.*?)</b>"));
            String v = text(first(a.group(1), "(?is)<span[^>]*>(.*?)</span>"));
            if (!l.isEmpty()) out.add(new String[]{l, v});
        }
        return out;
    }

    /**
     * Gives [href, title, subtitle, icon] for each xq link. The title is the text of the first div
     * up to its small element. The second pattern covers href placed before class and runs only if
     * the first one found nothing.
     */
    public static List<String[]> parseTools(String html) {
        List<String[]> out = new ArrayList<>();
        Matcher a = Pattern.compile("(?is)<a[^>]*class=\"[^\"]*xq[^\"]*\"[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(html);
        while (a.find()) {
            String inner = a.group(2);
            String title = text(first(inner, "(?is)<div[^>]*>(.*?)<small"));
            String sub = text(first(inner, "(?is)<small[^>]*>(.*?)</small>"));
            String ic = text(first(inner, "(?is)<i[^>]*>(.*?)</i>"));
            if (!title.isEmpty())
                out.add(new String[]{decode(a.group(1)), title, sub, ic});
        }
        if (out.isEmpty()) {
            Matcher b = Pattern.compile("(?is)<a[^>]*href=\"([^\"]*)\"[^>]*class=\"[^\"]*xq[^\"]*\"[^>]*>(.*?)</a>").matcher(html);
            while (b.find()) {
                String inner = b.group(2);
                String title = text(first(inner, "(?is)<div[^>]*>(.*?)<small"));
                String sub = text(first(inner, "(?is)<small[^>]*>(.*?)</small>"));
                String icon = text(first(inner, "(?is)<i[^>]*>(.*?)</i>"));
                if (!title.isEmpty()) out.add(new String[]{decode(b.group(1)), title, sub, icon});
            }
        }
        return out;
    }

    /**
     * Gives [href, text] for every link inside divs with class pagination.
     */
    public static List<String[]> pages(String h) {
        List<String[]> out = new ArrayList<>();
        for (String[] b : blocks(h, "pagination")) {
            Matcher a = Pattern.compile("(?is)<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(b[1]);
            while (a.find()) out.add(new String[]{decode(a.group(1)), text(a.group(2))});
        }
        return out;
    }

    // نوع الفورم من الحقول المخفية والـ action
    public static String formKind(Form f) {
        String act = f.hidden.containsKey("action") ? f.hidden.get("action") : "";
        String rm = f.hidden.containsKey("rm_action") ? f.hidden.get("rm_action") : "";
        String tt = f.hidden.containsKey("tt_action") ? f.hidden.get("tt_action") : "";
        if (rm.equals("delete")) return "rm_delete";
        if (rm.equals("edit")) return "rm_edit";
        if (tt.equals("trash")) return "ticket_trash";
        if (f.action.contains("ticket_delete")) return "ticket_delete";
        if (act.equals("close")) return "close";
        if (act.equals("reopen")) return "reopen";
        return "other";
    }

    /**
     * Each form is split into hidden values, text fields, file inputs, submit buttons, textareas
     * and selects. The form match is non-greedy, so a form ends at the first closing form tag.
     */
    public static List<Form> forms(String html) {
        List<Form> out = new ArrayList<>();
        Matcher mf = Pattern.compile("(?is)(<form\\b[^>]*>)(.*?)</form>").matcher(html);
        while (mf.find()) {
            Form f = new Form();
            f.raw = mf.group();
            f.action = attr(mf.group(1), "action");
            f.multipart = attr(mf.group(1), "enctype").toLowerCase().contains("multipart");
            String body = mf.group(2);
            Matcher mi = Pattern.compile("(?is)<input\\b[^>]*>").matcher(body);
            while (mi.find()) {
                String tag = mi.group();
                String type = attr(tag, "type").toLowerCase(), name = attr(tag, "name");
                // Hidden inputs without a name are ignored. For file inputs, the last named one
                // sets fileField.
                if (type.equals("hidden") && !name.isEmpty()) f.hidden.put(name, attr(tag, "value"));
                else if (type.equals("file")) { f.hasFile = true; if (!name.isEmpty()) f.fileField = name; }
                else if (type.isEmpty() || type.equals("text")) {
                    if (!name.isEmpty()) { f.texts.add(name); f.textValue.put(name, attr(tag, "value")); }
                } else if (type.equals("submit") && !name.isEmpty()) {
                    Btn b = new Btn(); b.name = name; b.value = attr(tag, "value"); b.label = b.value;
                    f.buttons.add(b);
                }
            }
            Matcher mb = Pattern.compile("(?is)(<button\\b[^>]*>)(.*?)</button>").matcher(body);
            while (mb.find()) {
                // Buttons whose type is button are skipped; all others count as submit buttons,
                // labelled with their visible text.
                if (attr(mb.group(1), "type").equalsIgnoreCase("button")) continue;
                Btn b = new Btn(); b.name = attr(mb.group(1), "name"); b.value = attr(mb.group(1), "value");
                b.label = text(mb.group(2));
                f.buttons.add(b);
            }
            // حقول textarea بقيمتها الابتدائية
            Matcher mt = Pattern.compile("(?is)(<textarea\\b[^>]*>)(.*?)</textarea>").matcher(body);
            while (mt.find()) {
                String nm = attr(mt.group(1), "name");
                if (!nm.isEmpty()) { f.texts.add(nm); f.textValue.put(nm, decode(mt.group(2))); }
            }
            // السلكتس اللي في الفورم
            Matcher ms = Pattern.compile("(?is)(<select\\b[^>]*>)(.*?)</select>").matcher(body);
            while (ms.find()) {
                String sn = attr(ms.group(1), "name");
                ArrayList<String[]> opts = new ArrayList<>();
                Matcher mo = Pattern.compile("(?is)(<option\\b[^>]*>)(.*?)</option>").matcher(ms.group(2));
                while (mo.find()) {
                    opts.add(new String[]{attr(mo.group(1), "value"), text(mo.group(2))});
                    if (mo.group(1).toLowerCase().contains("selected")) f.selected.put(sn, attr(mo.group(1), "value"));
                }
                // Only named selects are kept, with their {value, label} options in order.
                if (!sn.isEmpty()) f.selects.put(sn, opts);
            }
            out.add(f);
        }
        return out;
    }

    /**
     * Reads only the first tbody. Rows with fewer than six cells are skipped; cell 0 gives the
     * role, cell 1 the name and email, cells 3 and 4 tickets and last activity, and cell 5 the
     * active state.
     */
    public static List<UserRow> parseUserRows(String html) {
        List<UserRow> out = new ArrayList<>();
        Matcher tb = Pattern.compile("(?is)<tbody[^>]*>(.*?)</tbody>").matcher(html);
        if (!tb.find()) return out;
        Matcher tr = Pattern.compile("(?is)<tr[^>]*>(.*?)</tr>").matcher(tb.group(1));
        while (tr.find()) {
            String row = tr.group(1);
            List<String> tds = new ArrayList<>();
            Matcher td = Pattern.compile("(?is)<td[^>]*>(.*?)</td>").matcher(row);
            while (td.find()) tds.add(td.group(1));
            if (tds.size() < 6) continue;
            UserRow u = new UserRow();
            u.role = stripEmoji(text(tds.get(0)));
            u.name = stripEmoji(text(first(tds.get(1), "(?is)<strong[^>]*>(.*?)</strong>")));
            u.email = text(first(tds.get(1), "(?is)<small[^>]*>(.*?)</small>"));
            u.tickets = text(tds.get(3));
            u.last = text(tds.get(4));
            // A row counts as active when cell 5 has class "ok" or contains the Arabic word the
            // page uses for active.
            u.active = tds.get(5).contains("class=\"ok\"") || tds.get(5).contains("نشط") ? "1" : "0";
            // A form with a "role" select becomes roleForm; any other form with buttons becomes
            // actForm, and the last such form wins.
            for (Form f : forms(row)) {
                if (f.selects.containsKey("role")) u.roleForm = f;
                else if (!f.buttons.isEmpty()) u.actForm = f;
            }
            out.add(u);
        }
        return out;
    }

    /**
     * Gives [title, first meta line, second meta line] for each ticket-card div, with "" for
     * missing lines; the card's first small element is split at newlines.
     */
    public static List<String[]> parseLogs(String html) {
        List<String[]> out = new ArrayList<>();
        for (String[] b : blocks(html, "ticket-card")) {
            String title = text(first(b[1], "(?is)<h4[^>]*>(.*?)</h4>"));
            String meta = text(first(b[1], "(?is)<small[^>]*>(.*?)</small>").replaceAll("(?is)<br\\s*/?>", "\n"));
            String[] lines = meta.split("\n");
            out.add(new String[]{title, lines.length > 0 ? lines[0].trim() : "", lines.length > 1 ? lines[1].trim() : ""});
        }
        return out;
    }

    /**
     * Takes only forms that have a site_name or maintenance_message text field and merges their
     * text values. Checkboxes are added as "1" or "0", so an unchecked box still has an entry.
     */
    public static Map<String, String> parseSettings(String html) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Form f : forms(html)) {
            if (!f.texts.contains("site_name") && !f.texts.contains("maintenance_message")) continue;
            out.putAll(f.textValue);
            // الصناديق: المتأشر عليه 1، وغير كده 0
            Matcher ck = Pattern.compile("(?is)<input\\b[^>]*type=\"checkbox\"[^>]*>").matcher(f.raw);
            while (ck.find()) {
                out.put(attr(ck.group(), "name"), ck.group().toLowerCase().contains("checked") ? "1" : "0");
            }
        }
        return out;
    }

    /**
     * Adds [url, label, "1" or ""] for each link that has both a label and an href; "active"
     * anywhere in the link's markup sets the flag.
     */
    private static void collectTabs(String body, List<String[]> out) {
        Matcher t = Pattern.compile("(?is)<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(body);
        while (t.find()) {
            String lab = text(t.group(2)), url = decode(t.group(1));
            boolean act = t.group(0).toLowerCase().contains("active");
            if (!lab.isEmpty() && !url.isEmpty()) out.add(new String[]{url, lab, act ? "1" : ""});
        }
    }

    public static List<String[]> adminTabs(String html) {
        List<String[]> out = new ArrayList<>();
        for (String[] b : blocks(html, "tabs-bar")) collectTabs(b[1], out);
        // hol-tabs bars are read only when no tabs-bar link was found.
        if (out.isEmpty()) for (String[] b : blocks(html, "hol-tabs")) collectTabs(b[1], out);
        return out;
    }

    /**
     * Uses the same table layout as parseUserRows but returns [role, name, email, tickets, last,
     * active] strings with no emoji stripping and no forms.
     */
    public static List<String[]> parseUsers(String html) {
        List<String[]> out = new ArrayList<>();
        Matcher tb = Pattern.compile("(?is)<tbody[^>]*>(.*?)</tbody>").matcher(html);
        if (!tb.find()) return out;
        Matcher tr = Pattern.compile("(?is)<tr[^>]*>(.*?)</tr>").matcher(tb.group(1));
        while (tr.find()) {
            List<String> tds = new ArrayList<>();
            Matcher td = Pattern.compile("(?is)<td[^>]*>(.*?)</td>").matcher(tr.group(1));
            while (td.find()) tds.add(td.group(1));
            if (tds.size() < 6) continue;
            String name = text(first(tds.get(1), "(?is)<strong[^>]*>(.*?)</strong>"));
            String email = text(first(tds.get(1), "(?is)<small[^>]*>(.*?)</small>"));
            boolean active = tds.get(5).contains("class=\"ok\"") || tds.get(5).contains("نشط");
            out.add(new String[]{text(tds.get(0)), name, email,
                    text(tds.get(3)), text(tds.get(4)), active ? "1" : "0"});
        }
        return out;
    }
}
