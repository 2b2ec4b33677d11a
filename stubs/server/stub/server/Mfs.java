/*
 * Part of the server replacement (not the real servers): the push and content server (meta-data
 * APCC4M_MFS_URL, https://mfs.apcc4m.example/: v1/users, devices, notifications, reports,
 * contents, error logs, and the images its data points to under /images/) and the master user
 * server (meta-data FM_PUSH_SERVER_URL, https://push.apcc4m.example/: v1.0/mstAppUsers).
 */
package stub.server;

import static stub.server.StubServer.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.server.StubServer.Notification;
import stub.server.StubServer.Req;
import stub.server.StubServer.Resp;

final class Mfs {

    private Mfs() {
    }

    static Resp handle(StubServer s, Req r) throws JSONException {
        if (r.host.equals("push.apcc4m.example")) return master(s, r);
        String path = r.path, method = r.method;
        if (method.equals("GET") && path.startsWith("/images/")) {
            byte[] png = s.images.get(path.substring("/images/".length()));
            return png == null ? Resp.notFound() : new Resp(200, "image/png", png);
        }
        if (!StubServer.AUTH_TOKEN.equals(r.header("X-APC-Auth-Token"))) {
            return fault(401, "Unauthorized", "X-APC-Auth-Token");
        }
        String userId = r.header("X-APC-User-Id");
        switch (method + " " + path) {
            case "POST /v1/users": return createUser(s, r);
            case "PUT /v1/devices": return device(s, r);
            case "GET /v1/user_notifications": return list(s, r, userId);
            case "GET /v1/wifi_notifications": return wifiList(s, r, userId);
            case "PUT /v1/notifications/received": return report(s, r, "received", false);
            case "PUT /v1/notifications/opened": return report(s, r, "opened", false);
            case "PUT /v1/wifi_notifications/received": return report(s, r, "wifiReceived", true);
            case "PUT /v1/wifi_notifications/opened": return report(s, r, "wifiOpened", true);
            case "GET /v1/contents": return contents(s);
            case "POST /v1/error_logs": return errorLogs(s, r, userId);
            default: break;
        }
        if (path.startsWith("/v1/users/") && (method.equals("GET") || method.equals("PUT"))) {
            return user(s, r, path.substring("/v1/users/".length()), userId);
        }
        if (path.startsWith("/v1/user_notifications/") && method.equals("GET")) {
            // The app asks for one push by id without naming its user.
            Notification n = find(s, path.substring("/v1/user_notifications/".length()));
            if (n == null) return fault(404, "Notification not found", path);
            return Resp.json(200, obj("notification", n.toJson()));
        }
        return Resp.notFound();
    }

    private static Resp createUser(StubServer s, Req r) throws JSONException {
        JSONObject user = r.json().optJSONObject("user");
        if (user == null) return fault(400, "Bad request", "user");
        String id = "apc" + s.nextId++;
        user.put("apcUserId", id);
        StubServer.put(user, "deviceId", r.header("X-APC-Device-Id"));
        s.mfsUsers.put(id, user);
        return Resp.json(201, obj("user", user));
    }

    /** GET or PUT v1/users/{id}: the user, or a fault. */
    private static Resp user(StubServer s, Req r, String id, String userId) throws JSONException {
        JSONObject user = s.mfsUsers.get(id);
        if (user == null) return fault(404, "User not found", "apcUserId " + id);
        if (!id.equals(userId)) return fault(403, "Forbidden", "X-APC-User-Id");
        if (r.method.equals("PUT")) {
            JSONObject in = r.json().optJSONObject("user");
            if (in == null) return fault(400, "Bad request", "user");
            StubServer.merge(user, in, "apcUserId");
        }
        return Resp.json(200, obj("user", user));
    }

    /** PUT v1/devices: stores the device's push token (regId) on its user. */
    private static Resp device(StubServer s, Req r) throws JSONException {
        JSONObject device = r.json().optJSONObject("device");
        if (device == null || device.optString("regId").isEmpty()) return fault(400, "Bad request", "device.regId");
        JSONObject user = s.mfsUsers.get(device.optString("apcUserId"));
        if (user == null) return fault(404, "User not found", "apcUserId " + device.optString("apcUserId"));
        user.put("regId", device.getString("regId"));
        StubServer.put(user, "deviceId", r.header("X-APC-Device-Id"));
        return Resp.json(200, obj("device", device));
    }

    /** GET v1/user_notifications?page&limit&sort=pushDeliveryTime&order (1: newest first). */
    private static Resp list(StubServer s, Req r, String userId) {
        if (!s.mfsUsers.containsKey(userId)) return fault(404, "User not found", "X-APC-User-Id");
        List<Notification> mine = new ArrayList<>();
        for (Notification n : s.notifications) {
            if (n.apId == null && (n.userId == null || n.userId.equals(userId))) mine.add(n);
        }
        boolean newestFirst = "1".equals(r.query.get("order"));
        mine.sort((a, b) -> newestFirst ? Long.compare(b.pushDeliveryTime, a.pushDeliveryTime)
                : Long.compare(a.pushDeliveryTime, b.pushDeliveryTime));
        int page = number(r.query.get("page"), 1), limit = number(r.query.get("limit"), 10);
        return Resp.json(200, obj("notifications", page(mine, (page - 1) * limit, limit), "total", mine.size()));
    }

    /** GET v1/wifi_notifications?apIdType&apId: the Wi-Fi pushes of that access point. */
    private static Resp wifiList(StubServer s, Req r, String userId) {
        if (!s.mfsUsers.containsKey(userId)) return fault(404, "User not found", "X-APC-User-Id");
        String type = r.query.get("apIdType"), apId = r.query.get("apId");
        if (type == null || apId == null || apId.isEmpty()) return fault(400, "Bad request", "apIdType, apId");
        List<Notification> here = new ArrayList<>();
        for (Notification n : s.notifications) {
            if (n.apId != null && String.valueOf(n.apIdType).equals(type) && n.apId.equalsIgnoreCase(apId)
                    && (n.userId == null || n.userId.equals(userId))) {
                here.add(n);
            }
        }
        return Resp.json(200, obj("notifications", page(here, 0, here.size())));
    }

    /** PUT v1/[wifi_]notifications/received|opened: {"notification":{notificationId, pushType | apId}}. */
    private static Resp report(StubServer s, Req r, String kind, boolean wifi) throws JSONException {
        JSONObject n = r.json().optJSONObject("notification");
        if (n == null || (wifi && n.optString("apId").isEmpty())) return fault(400, "Bad request", "notification");
        Notification known = find(s, n.optString("notificationId"));
        if (known == null || (known.apId != null) != wifi) {
            return fault(404, "Notification not found", n.optString("notificationId"));
        }
        s.record(kind, StubServer.put(StubServer.copy(n), "userId", r.header("X-APC-User-Id"),
                "deviceId", r.header("X-APC-Device-Id")));
        return Resp.json(200, obj("notification", n));
    }

    /** GET v1/contents: the campaign banners as one type 1 content. */
    private static Resp contents(StubServer s) {
        JSONArray pictures = new JSONArray(), pages = new JSONArray();
        for (String[] c : s.campaigns) {
            pictures.put(c[0]);
            pages.put(c[1]);
        }
        JSONArray content = new JSONArray();
        if (!s.campaigns.isEmpty()) content.put(obj("type", 1, "pictureUrls", pictures, "webviewUrls", pages));
        return Resp.json(200, obj("content", content));
    }

    /** POST v1/error_logs: {"errorLogs":[{time, bssid, errorNo}]}, 201 when stored. */
    private static Resp errorLogs(StubServer s, Req r, String userId) throws JSONException {
        JSONArray logs = r.json().optJSONArray("errorLogs");
        if (logs == null || userId == null || userId.isEmpty()) return fault(400, "Bad request", "errorLogs");
        for (int i = 0; i < logs.length(); i++) {
            s.record("errorLogs", StubServer.put(StubServer.copy(logs.getJSONObject(i)), "userId", userId));
        }
        return Resp.json(201, obj("errorLogs", logs.length()));
    }

    /** The master user server: POST registers (mstAppUserId), PUT updates; answers carry "error". */
    private static Resp master(StubServer s, Req r) throws JSONException {
        if (!r.path.equals("/v1.0/mstAppUsers")) return Resp.notFound();
        if (!StubServer.SIGN_KEY.equals(r.header("X-APCC-Sign-Key"))
                || !StubServer.COMPANY_ID.equals(r.header("X-APCC-Company-Id"))) {
            return error(401, "Unauthorized");
        }
        JSONObject in = r.json().optJSONObject("mstAppUser");
        if (in == null) return error(400, "mstAppUser missing");
        if (r.method.equals("POST")) {
            String apcc = in.optString("apccUserId");
            if (apcc.isEmpty()) return error(400, "apccUserId missing");
            JSONObject user = s.mstAppUsers.get(apcc);
            if (user == null) {
                user = obj("mstAppUserId", s.nextId++);
                s.mstAppUsers.put(apcc, user);
            }
            StubServer.merge(user, in, "mstAppUserId");
            return Resp.json(201, obj("mstAppUser", user));
        }
        if (r.method.equals("PUT")) {
            JSONObject user = s.mstAppUsers.get(r.header("X-APCC-User-Id"));
            if (user == null) return error(404, "mstAppUser not found");
            StubServer.merge(user, in, "mstAppUserId");
            return error(200, "OK");
        }
        return error(405, "Method not allowed");
    }

    private static Notification find(StubServer s, String id) {
        for (Notification n : s.notifications) {
            if (n.id.equals(id)) return n;
        }
        return null;
    }

    private static JSONArray page(List<Notification> all, int from, int count) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(from, 0); i < all.size() && i < from + count; i++) out.put(all.get(i).toJson());
        return out;
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Resp fault(int status, String message, String details) {
        return Resp.json(status, obj("fault", obj("code", String.valueOf(status), "message", message, "details", details)));
    }

    private static Resp error(int code, String message) {
        return Resp.json(code, obj("error", obj("code", code, "message", message)));
    }
}
