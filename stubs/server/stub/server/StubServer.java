/*
 * Server replacement for the servers the app and its SDKs call (the store Wi-Fi redirector, member
 * and portal servers, the push and content server, the master user server and the popinfo
 * servers). It is NOT one of the real servers: it listens on this machine, keeps its state in
 * memory, serves only the requests the code makes and answers them from that state.
 *
 * The host names the code calls are mapped by a hosts file (-Djdk.net.hosts.file, see stubs/hosts)
 * to one loopback address; the server binds ports 80 and 443 there and tells the hosts apart by
 * the Host header. HTTPS uses the key pair named by -Dstub.keyStore / -Dstub.storePass.
 * Tests call StubServer.start() and reset(), put the operator's data in through the methods
 * below and read back what the app sent. main() runs it on its own.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** Values the code sends from the manifest's meta-data and its own constants. */
    static final String AUTH_TOKEN = "apc-auth-token-famima", SIGN_KEY = "fm-sign-key",
            COMPANY_ID = "company-fm", SERVICE_ID = "k4rsb";
    static final int WIFI_TYPE = 0;
    /** FMConst.CHECK_URL: where the store portal sends a member it let in. */
    static final String CHECK_URL = "http://app.storenet.example/internet/connect";
    static final String PORTAL_URL = "https://app.storenet.example/tops/appli_login";
    static final String IMAGE_BASE = "https://mfs.apcc4m.example/images/";

    private static StubServer instance;
    private HttpServer http;
    private HttpsServer https;
    private Thread keeper;

    // ---- state (guarded by this) ----
    String accessPointKey;
    int connectLimit;
    /** The TOPS service is down (its calls answer 1999); the portal lets nobody out. */
    boolean topsDown, portalClosed;
    /** The popinfo event log is busy for events of this name: it answers them as failures to retry. */
    String popinfoEventBusy;
    int nextId;
    long lastMessageTime;
    final Map<String, Member> members = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<String[]> campaigns = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, JSONObject> mfsUsers = new LinkedHashMap<>();
    final Map<String, JSONObject> mstAppUsers = new LinkedHashMap<>();
    final Map<String, PopinfoUser> popinfoUsers = new LinkedHashMap<>();
    final List<PopinfoMessage> popinfoMessages = new ArrayList<>();
    final List<WifiRule> wifiRules = new ArrayList<>();
    final List<Segment> segments = new ArrayList<>();
    final Map<String, String> clickTargets = new HashMap<>();
    /** What the app sent, by kind: "received", "opened", "wifiReceived", "wifiOpened", "errorLogs",
     *  "portalLogins", "passwordResets", "locations", "events", "wifiSsids", "clicks". */
    final Map<String, List<JSONObject>> records = new HashMap<>();
    final List<String> requests = new ArrayList<>();

    private StubServer() {
        reset();
    }

    /** Starts the server once (later calls return the same one) and returns it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer s = new StubServer();
            s.listen();
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) {
        start();
        System.out.println("server replacement listening on " + bindAddress().getHostAddress() + ":80/443");
    }

    static InetAddress bindAddress() {
        try {
            return InetAddress.getByName("manage.storenet.example");
        } catch (IOException e) {
            throw new IllegalStateException("no hosts file maps manage.storenet.example", e);
        }
    }

    private void listen() {
        try {
            // A server started from another class loader (another Robolectric sandbox) in this JVM
            // holds the ports: its keeper thread stops it when interrupted.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("stub-server".equals(t.getName())) {
                    t.interrupt();
                    t.join(5000);
                }
            }
            InetAddress address = bindAddress();
            http = HttpServer.create(new InetSocketAddress(address, 80), 50);
            http.createContext("/", this::serve);
            http.setExecutor(Executors.newCachedThreadPool(daemon()));
            http.start();
            String store = System.getProperty("stub.keyStore");
            if (store == null) {
                System.err.println("StubServer: no -Dstub.keyStore, so no HTTPS");
            } else {
                char[] pass = System.getProperty("stub.storePass", "").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", this::serve);
                https.setExecutor(Executors.newCachedThreadPool(daemon()));
                https.start();
            }
            keeper = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    stop();
                }
            }, "stub-server");
            keeper.setDaemon(true);
            keeper.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("server replacement could not start", e);
        }
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stub-server-worker");
            t.setDaemon(true);
            return t;
        };
    }

    /** Closes both ports; start() then starts a new server. */
    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
        synchronized (StubServer.class) {
            if (instance == this) instance = null;
        }
        if (keeper != null && keeper != Thread.currentThread()) keeper.interrupt();
    }

    /** Drops all data and records; the access-point key is "k63zc" again, no connect limit. */
    public synchronized void reset() {
        accessPointKey = "k63zc";
        connectLimit = Integer.MAX_VALUE;
        topsDown = false;
        portalClosed = false;
        popinfoEventBusy = null;
        nextId = 1;
        lastMessageTime = 0;
        members.clear();
        notifications.clear();
        campaigns.clear();
        images.clear();
        mfsUsers.clear();
        mstAppUsers.clear();
        popinfoUsers.clear();
        popinfoMessages.clear();
        wifiRules.clear();
        segments.clear();
        clickTargets.clear();
        records.clear();
        requests.clear();
    }

    // ---------------------------------------------------------------- operator's data

    /** The key the redirector hands out and the member API checks (null: no key handed out). */
    public synchronized void setAccessPointKey(String key) {
        accessPointKey = key;
    }

    public synchronized String getAccessPointKey() {
        return accessPointKey;
    }

    /** How many times one member may connect (internet_connect) before 1008. */
    public synchronized void setConnectLimit(int limit) {
        connectLimit = limit;
    }

    /** The TOPS (free internet) service is down: its calls answer 1999. */
    public synchronized void setTopsDown(boolean down) {
        topsDown = down;
    }

    /** The store portal lets nobody out: it redirects every POST to its error page. */
    public synchronized void setPortalClosed(boolean closed) {
        portalClosed = closed;
    }

    /** The popinfo event log answers events of this name (null: none) as failures to retry later. */
    public synchronized void setPopinfoEventBusy(String name) {
        popinfoEventBusy = name;
    }

    public synchronized Member addMember(String email, String password, boolean temporary) {
        Member m = new Member(email, password, temporary);
        members.put(email, m);
        return m;
    }

    /** The member with this email, or null (the live object: it shows what the app changed). */
    public synchronized Member member(String email) {
        return members.get(email);
    }

    /** A push for every user of the push server (or only {@code userId} once set). */
    public synchronized Notification addNotification(String title, String content, String popup) {
        Notification n = new Notification(String.valueOf(nextId++), "N", title, content, popup);
        notifications.add(n);
        return n;
    }

    /** A Wi-Fi push shown at the access point with this BSSID. */
    public synchronized Notification addWifiNotification(String bssid, String title, String content, String popup) {
        Notification n = new Notification(String.valueOf(nextId++), "W", title, content, popup);
        n.apIdType = WIFI_TYPE;
        n.apId = bssid;
        notifications.add(n);
        return n;
    }

    /** A campaign banner: its image and the page a tap opens. */
    public synchronized void addCampaign(String imageUrl, String webviewUrl) {
        campaigns.add(new String[] {imageUrl, webviewUrl});
    }

    /** Makes a solid w x h PNG of colour 0xRRGGBB and returns the URL the server serves it at. */
    public synchronized String image(String name, int w, int h, int rgb) {
        images.put(name + ".png", png(w, h, rgb));
        return IMAGE_BASE + name + ".png";
    }

    /** Registers a user on the push server as POST v1/users would; returns its apcUserId. */
    public synchronized String addUser() {
        String id = "apc" + nextId++;
        mfsUsers.put(id, obj("apcUserId", id));
        return id;
    }

    /** A popinfo message for every popinfo user (or only {@code popinfoId} once set). Its time is
     *  now, but always a second after the previous message's, so a poll never misses it. */
    public synchronized PopinfoMessage addPopinfoMessage(String title, String content) {
        PopinfoMessage m = new PopinfoMessage(String.valueOf(nextId++), title, content);
        lastMessageTime = Math.max(System.currentTimeMillis(), lastMessageTime + 1000);
        m.time = jst(lastMessageTime);
        m.icon = image("popinfo-icon", 48, 48, 0x2E7D32);
        popinfoMessages.add(m);
        return m;
    }

    /** A Wi-Fi rule of the popinfo ssid list: one access point, valid from a day ago for 30 days. */
    public synchronized WifiRule addWifiRule(String essid, String bssid) {
        WifiRule r = new WifiRule(String.valueOf(nextId++));
        r.ssids.add(obj("essid", essid, "bssid", bssid, "level", -80));
        long now = System.currentTimeMillis();
        r.periods.add(new String[] {jst(now - 86400000L), jst(now + 30 * 86400000L)});
        wifiRules.add(r);
        return r;
    }

    /** One value of a popinfo segment (attribute) key. */
    public synchronized Segment addSegment(String keyId, String keyName, String valueId, String valueName) {
        Segment s = new Segment(keyId, keyName, valueId, valueName);
        segments.add(s);
        return s;
    }

    /** A click-tracking link that redirects to {@code target}. */
    public synchronized String clickUrl(String target) {
        String id = String.valueOf(nextId++);
        clickTargets.put(id, target);
        return "https://click.tracking.example/c/" + id;
    }

    // ---------------------------------------------------------------- what the app sent

    /** The push server's user (apcUserId, regId = the push token, deviceId, gender ...), or null. */
    public synchronized JSONObject mfsUser(String apcUserId) {
        return copy(mfsUsers.get(apcUserId));
    }

    public synchronized List<String> mfsUserIds() {
        return new ArrayList<>(mfsUsers.keySet());
    }

    /** The master user server's record (mstAppUserId, apccUserId, pushPermissionFlag ...), or null. */
    public synchronized JSONObject mstAppUser(String apccUserId) {
        return copy(mstAppUsers.get(apccUserId));
    }

    /** A popinfo user (popinfo_id, appli_id, token, push_enabled, ..., segments), or null. */
    public synchronized JSONObject popinfoUser(String popinfoId) {
        PopinfoUser u = popinfoUsers.get(popinfoId);
        return u == null ? null : put(copy(u.fields), "segments", u.segments == null ? null : new JSONArray(u.segments));
    }

    public synchronized List<String> popinfoUserIds() {
        return new ArrayList<>(popinfoUsers.keySet());
    }

    /** Reports: the app's "notification" object plus "userId" (and "deviceId" for opened). */
    public synchronized List<JSONObject> received() { return record("received"); }
    public synchronized List<JSONObject> opened() { return record("opened"); }
    public synchronized List<JSONObject> wifiReceived() { return record("wifiReceived"); }
    public synchronized List<JSONObject> wifiOpened() { return record("wifiOpened"); }
    /** Each uploaded error row (time, bssid, errorNo) plus "userId". */
    public synchronized List<JSONObject> errorLogs() { return record("errorLogs"); }
    /** Each portal POST: user, passwd, ok. */
    public synchronized List<JSONObject> portalLogins() { return record("portalLogins"); }
    /** Each accepted reset: email and the new password the server mailed. */
    public synchronized List<JSONObject> passwordResets() { return record("passwordResets"); }
    /** popinfo location upserts (the app's fields plus "popinfoId"). */
    public synchronized List<JSONObject> locations() { return record("locations"); }
    /** popinfo events (id, name, timestamp, value plus "popinfoId"). */
    public synchronized List<JSONObject> events() { return record("events"); }
    /** popinfo ssid reports (info_id, essid, bssid, level plus "popinfoId" and the "status" given). */
    public synchronized List<JSONObject> wifiSsids() { return record("wifiSsids"); }
    /** Resolved click-tracking links ("target"). */
    public synchronized List<JSONObject> clicks() { return record("clicks"); }

    /** Every request, as "METHOD host path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private List<JSONObject> record(String kind) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : records.getOrDefault(kind, new ArrayList<>())) out.add(copy(o));
        return out;
    }

    void record(String kind, JSONObject o) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
    }

    static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- the operator's data types

    /** A Wi-Fi member of the store network (member API, TOPS and portal). */
    public static final class Member {
        public final String email;
        public String password;
        /** Interim registration (is_temporary "1"). */
        public boolean temporary;
        /** Registration period over: login and auth check answer 1009. */
        public boolean overdue;
        /** Suspended by the operator: login and the TOPS calls answer 1000. */
        public boolean suspended;
        /** The token of the last login; tokenExpired makes the TOPS calls answer 1003. */
        public String token;
        public boolean tokenExpired;
        public int connects;
        public String sex, birthday;

        Member(String email, String password, boolean temporary) {
            this.email = email;
            this.password = password;
            this.temporary = temporary;
        }
    }

    /** A push (pushType "N") or a Wi-Fi push (pushType "W", apIdType/apId set). */
    public static final class Notification {
        public final String id;
        public String pushType, title, content, popup;
        /** Set: the list API keeps it but the app skips it (a banner update push). */
        public String updateCode;
        public String uniqueContent, imageUrl;
        /** Coupon validity and delivery time, Unix seconds (null: not sent). */
        public Long couponStartDate, couponEndDate;
        public long pushDeliveryTime = System.currentTimeMillis() / 1000;
        /** null: every user. */
        public String userId;
        public Integer apIdType;
        public String apId;

        Notification(String id, String pushType, String title, String content, String popup) {
            this.id = id;
            this.pushType = pushType;
            this.title = title;
            this.content = content;
            this.popup = popup;
        }

        JSONObject toJson() {
            JSONObject body = obj("pushType", pushType, "title", title, "content", content,
                    "uniqueContent", uniqueContent, "couponStartDate", couponStartDate,
                    "couponEndDate", couponEndDate, "imageUrl", imageUrl);
            return obj("notificationId", id, "push_message", obj("popup", popup, "update_code", updateCode),
                    "body", body, "pushDeliveryTime", pushDeliveryTime);
        }
    }

    /** A popinfo message (info list entry); time is "yyyy/MM/dd HH:mm:ss" in Japan time. */
    public static final class PopinfoMessage {
        public final String id;
        public String type = "info", test = "0", shop = "", icon, title, contentType = "text/plain",
                content, url, category, message, time;
        /** null: every popinfo user. */
        public String popinfoId;

        PopinfoMessage(String id, String title, String content) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.message = title;
        }

        JSONObject toJson() {
            return obj("id", id, "type", type, "test", test, "shop", shop, "icon", icon, "title", title,
                    "content-type", contentType, "content", content, "url", url, "time", time,
                    "category", category, "message", message);
        }
    }

    /** A popinfo Wi-Fi rule: access points ({essid, bssid, level}), periods ({start, end}) and the
     *  message (title, content, url; none while title is null) a user gets the first time the
     *  device reports one of them in a period. */
    public static final class WifiRule {
        public final String infoId;
        public final List<JSONObject> ssids = new ArrayList<>();
        public final List<String[]> periods = new ArrayList<>();
        public String title, content, url;

        WifiRule(String infoId) {
            this.infoId = infoId;
        }
    }

    /** One value of a popinfo segment key; isDefault values count as set until the user chooses. */
    public static final class Segment {
        public final String keyId, keyName, valueId, valueName;
        public boolean multiple, isDefault;

        Segment(String keyId, String keyName, String valueId, String valueName) {
            this.keyId = keyId;
            this.keyName = keyName;
            this.valueId = valueId;
            this.valueName = valueName;
        }
    }

    static final class PopinfoUser {
        final JSONObject fields = new JSONObject();
        /** Chosen segment value ids; null until the user sends the segment form. */
        List<String> segments;
        final List<String> rulesSent = new ArrayList<>();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One request as the areas see it. */
    static final class Req {
        String method, host, path, rawQuery, body;
        final Map<String, String> query;
        private final com.sun.net.httpserver.Headers headers;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            query = decode(rawQuery);
            headers = ex.getRequestHeaders();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        Map<String, String> form() {
            return decode(body);
        }

        /** All values of one form field (checkboxes). */
        List<String> formAll(String name) {
            List<String> out = new ArrayList<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && name.equals(dec(kv[0]))) out.add(dec(kv[1]));
            }
            return out;
        }

        JSONObject json() throws JSONException {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }

        private static Map<String, String> decode(String s) {
            Map<String, String> m = new LinkedHashMap<>();
            if (s == null || s.isEmpty()) return m;
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                m.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
            }
            return m;
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** One answer. */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(int status, JSONObject o) {
            return new Resp(status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Resp html(int status, String html) {
            return new Resp(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Resp redirect(String location) {
            Resp r = new Resp(302, "text/plain", new byte[0]);
            r.location = location;
            return r;
        }

        static Resp notFound() {
            return new Resp(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp out;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                requests.add(r.method + " " + r.host + " " + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery));
                out = route(r);
            }
        } catch (JSONException e) {
            out = new Resp(400, "text/plain", ("bad JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            out = new Resp(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        if (out.location != null) ex.getResponseHeaders().set("Location", out.location);
        ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.body);
        }
    }

    private Resp route(Req r) throws Exception {
        switch (r.host) {
            case "redir.storenet.example":
            case "manage.storenet.example":
            case "app.storenet.example":
                return StoreNet.handle(this, r);
            case "mfs.apcc4m.example":
            case "push.apcc4m.example":
                return Mfs.handle(this, r);
            case "users.service.example":
            case "location.service.example":
            case "cdn.service.example":
            case "wifi.service.example":
            case "events.service.example":
            case "push.example":
            case "click.tracking.example":
                return Popinfo.handle(this, r);
            default:
                return Resp.notFound();
        }
    }

    // ---------------------------------------------------------------- small helpers

    /** A JSON object of name/value pairs; null values are left out. */
    static JSONObject obj(Object... kv) {
        return put(new JSONObject(), kv);
    }

    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Copies the fields of {@code from} onto {@code into}, all but {@code idKey} (null: all). */
    static void merge(JSONObject into, JSONObject from, String idKey) throws JSONException {
        for (Iterator<String> k = from.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.equals(idKey)) into.put(key, from.get(key));
        }
    }

    /** Japan time as "yyyy/MM/dd HH:mm:ss", the popinfo servers' format. */
    static SimpleDateFormat jstFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f;
    }

    static String jst(long millis) {
        return jstFormat().format(new Date(millis));
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
