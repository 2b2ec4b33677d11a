/*
 * Part of the server replacement (not the real servers): the popinfo servers the SDK's ApiClient,
 * PopinfoWebView and PopinfoActivity call (users, location, cdn, wifi and events .service.example,
 * push.example's segment form, click.tracking.example). Answers {"status":"OK","result":{...}} or
 * {"status":"NG","result":{"ecode":...,"error":{"en":...}}} as ApiClient reads them.
 */
package stub.server;

import static stub.server.StubServer.obj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.server.StubServer.PopinfoMessage;
import stub.server.StubServer.PopinfoUser;
import stub.server.StubServer.Req;
import stub.server.StubServer.Resp;
import stub.server.StubServer.Segment;
import stub.server.StubServer.WifiRule;

final class Popinfo {

    /** Seconds the SDK waits before its next location upload and its next ssid list fetch. */
    static final long LOCATION_INTERVAL = 600, WIFI_LIST_INTERVAL = 3600;

    private Popinfo() {
    }

    static Resp handle(StubServer s, Req r) throws Exception {
        if (r.host.equals("click.tracking.example")) {
            String target = r.path.startsWith("/c/") ? s.clickTargets.get(r.path.substring(3)) : null;
            if (target == null) return Resp.notFound();
            s.record("clicks", obj("target", target));
            return Resp.redirect(target);
        }
        // /api/<version>/<area>/<name>/android/[<id>/]
        String[] p = r.path.split("/");
        if (p.length < 6 || !p[1].equals("api") || !p[5].equals("android")) return Resp.notFound();
        String call = r.method + " " + r.host + " " + p[2] + "/" + p[3] + "/" + p[4];
        String id = p.length > 6 ? p[6] : null;
        if (call.equals("POST users.service.example 2.1/users/insert")) return insert(s, r.json());
        if (call.equals("POST users.service.example 2.1/users/migrate")) return migrate(s, r.json());
        if (call.equals("GET cdn.service.example 2.0/ssid/list")) return wifiList(s);
        PopinfoUser u = id == null ? null : s.popinfoUsers.get(id);
        switch (call) {
            case "GET users.service.example 2.0/users/status":
                return u == null ? ng("E24001", "unknown popinfo id") : ok(obj("segmentlist", segmentList(s, u)));
            case "GET users.service.example 2.1/users/status":
                return u == null ? ng("E24001", "unknown popinfo id") : status(u, r.query.get("fields"));
            case "POST users.service.example 2.1/users/restore":
                return u == null ? ng("E28001", "unknown popinfo id") : restore(u, r.json());
            case "POST users.service.example 2.1/users/update":
                if (u == null) return ng("E22001", "unknown popinfo id");
                StubServer.merge(u.fields, r.json(), null);
                if (r.json().has("segmentlist")) chooseSegments(s, u, r.json().getJSONObject("segmentlist"));
                return ok(new JSONObject());
            case "POST users.service.example 2.1/users/delete":
                if (u == null) return ng("E23001", "unknown popinfo id");
                s.popinfoUsers.remove(id);
                return ok(new JSONObject());
            case "GET users.service.example 2.1/info/list":
                return u == null ? ng("E25001", "unknown popinfo id") : infoList(s, id, r.query.get("time_from"));
            case "POST location.service.example 2.0/location/upsert":
                if (u == null) return ng("E26001", "unknown popinfo id");
                s.record("locations", StubServer.put(r.json(), "popinfoId", id));
                return ok(obj("interval", LOCATION_INTERVAL));
            case "POST wifi.service.example 2.0/ssid/send":
                return u == null ? ng("E29001", "unknown popinfo id") : ssidSend(s, u, id, r.json());
            case "POST events.service.example 2.1/event/log":
                return u == null ? ng("E30001", "unknown popinfo id") : eventLog(s, id, r.json());
            case "GET push.example 2.1/users/segment_form":
            case "POST push.example 2.1/users/segment_form":
                if (u == null) return Resp.notFound();
                if (r.method.equals("POST")) u.segments = r.formAll("value_id");
                return Resp.html(200, segmentForm(s, u));
            default:
                return Resp.notFound();
        }
    }

    /** users/insert: a device registers its token and gets a popinfo id (the same one again for a known token). */
    private static Resp insert(StubServer s, JSONObject in) throws JSONException {
        String token = in.optString("token"), app = in.optString("appli_id");
        if (token.isEmpty() || app.isEmpty()) return ng("E21001", "appli_id and token are required");
        String known = userWithToken(s, token, app);
        if (known != null) {
            StubServer.merge(s.popinfoUsers.get(known).fields, in, null);
            return ok(obj("popinfo_id", known));
        }
        String id = String.valueOf(s.nextId++);
        PopinfoUser u = new PopinfoUser();
        StubServer.merge(u.fields, in, null);
        u.fields.put("popinfo_id", id);
        s.popinfoUsers.put(id, u);
        return ok(obj("popinfo_id", id));
    }

    /** users/migrate: moves the user holding the old token to the new one. */
    private static Resp migrate(StubServer s, JSONObject in) throws JSONException {
        String id = userWithToken(s, in.optString("token"), in.optString("appli_id"));
        if (id == null) return ng("E27021", "unknown token");
        if (in.optString("new_token").isEmpty()) return ng("E27022", "new_token is required");
        s.popinfoUsers.get(id).fields.put("token", in.getString("new_token"));
        return ok(obj("popinfo_id", id));
    }

    /** The popinfo id of the user registered with this token for this app, or null. */
    private static String userWithToken(StubServer s, String token, String app) {
        for (Map.Entry<String, PopinfoUser> e : s.popinfoUsers.entrySet()) {
            JSONObject f = e.getValue().fields;
            if (token.equals(f.optString("token")) && app.equals(f.optString("appli_id"))) return e.getKey();
        }
        return null;
    }

    private static Resp restore(PopinfoUser u, JSONObject in) throws JSONException {
        if (in.optString("token").isEmpty()) return ng("E28002", "token is required");
        u.fields.put("token", in.getString("token"));
        return ok(new JSONObject());
    }

    /** users/status?fields=a,b: those fields of the user. */
    private static Resp status(PopinfoUser u, String fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (String f : (fields == null ? "push_enabled" : fields).split(",")) {
            if (u.fields.has(f)) out.put(f, u.fields.get(f));
        }
        return ok(out);
    }

    private static JSONArray segmentList(StubServer s, PopinfoUser u) {
        JSONArray list = new JSONArray();
        for (Segment g : s.segments) {
            list.put(obj("key_id", g.keyId, "key_name", g.keyName, "value_id", g.valueId, "value_name", g.valueName,
                    "is_multiple", g.multiple, "is_default", g.isDefault, "is_set", isSet(g, u)));
        }
        return list;
    }

    private static boolean isSet(Segment g, PopinfoUser u) {
        return u.segments == null ? g.isDefault : u.segments.contains(g.valueId);
    }

    /** segmentlist {key_id: [value_id, ...]}: the user's values of each key named are replaced. */
    private static void chooseSegments(StubServer s, PopinfoUser u, JSONObject keys) throws JSONException {
        List<String> chosen = new ArrayList<>();
        for (Segment g : s.segments) {
            JSONArray values = keys.optJSONArray(g.keyId);
            boolean set = values == null && isSet(g, u);
            for (int i = 0; values != null && i < values.length(); i++) set |= g.valueId.equals(values.getString(i));
            if (set) chosen.add(g.valueId);
        }
        u.segments = chosen;
    }

    /** The segment form the SDK's PopinfoWebView shows; it posts back value_id fields. */
    private static String segmentForm(StubServer s, PopinfoUser u) {
        Map<String, List<Segment>> keys = new LinkedHashMap<>();
        for (Segment g : s.segments) keys.computeIfAbsent(g.keyId, k -> new ArrayList<>()).add(g);
        StringBuilder h = new StringBuilder("<html><body><form method=\"post\">");
        for (List<Segment> values : keys.values()) {
            h.append("<fieldset><legend>").append(esc(values.get(0).keyName)).append("</legend>");
            for (Segment g : values) {
                h.append("<label><input type=\"").append(g.multiple ? "checkbox" : "radio")
                        .append("\" name=\"value_id\" value=\"").append(esc(g.valueId)).append('"')
                        .append(isSet(g, u) ? " checked" : "").append('>').append(esc(g.valueName)).append("</label>");
            }
            h.append("</fieldset>");
        }
        return h.append("<input type=\"submit\"></form></body></html>").toString();
    }

    /** info/list: the user's messages newer than time_from; "time" is where the next poll starts. */
    private static Resp infoList(StubServer s, String id, String timeFrom) {
        String from = timeFrom == null ? "" : timeFrom, latest = from;
        List<PopinfoMessage> mine = new ArrayList<>();
        for (PopinfoMessage m : s.popinfoMessages) {
            if ((m.popinfoId == null || m.popinfoId.equals(id)) && m.time.compareTo(from) > 0) mine.add(m);
        }
        mine.sort((a, b) -> a.time.compareTo(b.time));
        JSONArray list = new JSONArray();
        for (PopinfoMessage m : mine) {
            list.put(m.toJson());
            latest = m.time;
        }
        return ok(obj("time", latest.isEmpty() ? StubServer.jst(0) : latest, "info_list", list));
    }

    private static Resp wifiList(StubServer s) {
        JSONArray infos = new JSONArray();
        for (WifiRule w : s.wifiRules) {
            JSONArray periods = new JSONArray();
            for (String[] p : w.periods) periods.put(obj("start", p[0], "end", p[1]));
            infos.put(obj("info_id", w.infoId, "ssids", new JSONArray(w.ssids), "periods", periods));
        }
        return ok(obj("timeinterval", String.valueOf(WIFI_LIST_INTERVAL), "infos", infos));
    }

    /** ssid/send: a reported rule in its period is "sent" once per user, and its message delivered. */
    private static Resp ssidSend(StubServer s, PopinfoUser u, String id, JSONObject in) throws Exception {
        JSONArray ssids = in.optJSONArray("ssids");
        if (ssids == null) return ng("E29002", "ssids is required");
        Map<String, String> status = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < ssids.length(); i++) {
            JSONObject ssid = ssids.getJSONObject(i);
            String infoId = ssid.optString("info_id");
            if (!status.containsKey(infoId)) {
                WifiRule rule = null;
                for (WifiRule w : s.wifiRules) if (w.infoId.equals(infoId)) rule = w;
                boolean send = rule != null && !u.rulesSent.contains(infoId) && inPeriod(rule, now);
                status.put(infoId, send ? "sent" : "ignored");
                if (send) {
                    u.rulesSent.add(infoId);
                    if (rule.title != null) {
                        PopinfoMessage m = s.addPopinfoMessage(rule.title, rule.content);
                        m.type = "wifi";
                        m.url = rule.url;
                        m.popinfoId = id;
                    }
                }
            }
            s.record("wifiSsids", StubServer.put(StubServer.copy(ssid), "popinfoId", id, "status", status.get(infoId)));
        }
        JSONArray infos = new JSONArray();
        for (Map.Entry<String, String> e : status.entrySet()) infos.put(obj("info_id", e.getKey(), "status", e.getValue()));
        return ok(obj("infos", infos));
    }

    private static boolean inPeriod(WifiRule rule, long now) throws ParseException {
        SimpleDateFormat f = StubServer.jstFormat();
        for (String[] p : rule.periods) {
            if (f.parse(p[0]).getTime() <= now && now <= f.parse(p[1]).getTime()) return true;
        }
        return false;
    }

    /** event/log: each event with an id and a name is recorded; the others come back as failures
     *  (to retry for the busy event name). */
    private static Resp eventLog(StubServer s, String id, JSONObject in) throws JSONException {
        JSONArray events = in.optJSONArray("events");
        if (events == null) return ng("E30002", "events is required");
        JSONArray failures = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (e.optString("id").isEmpty() || e.optString("name").isEmpty()) {
                failures.put(obj("id", e.optString("id"), "to_retry", false, "ecode", "E30003"));
            } else if (e.optString("name").equals(s.popinfoEventBusy)) {
                failures.put(obj("id", e.optString("id"), "to_retry", true, "ecode", "E30004"));
            } else {
                s.record("events", StubServer.put(StubServer.copy(e), "popinfoId", id));
            }
        }
        return ok(obj("failures", failures));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Resp ok(JSONObject result) {
        return Resp.json(200, obj("status", "OK", "result", result));
    }

    private static Resp ng(String ecode, String message) {
        return Resp.json(200, obj("status", "NG", "result", obj("ecode", ecode, "error", obj("en", message))));
    }
}
