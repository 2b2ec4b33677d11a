/*
 * Part of the server replacement (not the real servers): the store Wi-Fi network's servers, i.e.
 * the access-point redirector (redir.storenet.example), the member and TOPS API under
 * https://manage.storenet.example/api/<access point key>/ and the store portal on
 * app.storenet.example. Answers {"result":{"code":...}} with the codes the app handles.
 */
package stub.server;

import static stub.server.StubServer.obj;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

import stub.server.StubServer.Member;
import stub.server.StubServer.Req;
import stub.server.StubServer.Resp;

final class StoreNet {

    private static final SecureRandom RANDOM = new SecureRandom();

    private StoreNet() {
    }

    static Resp handle(StubServer s, Req r) {
        if (r.host.equals("redir.storenet.example")) {
            // The redirector hands out the store's access-point key in the Location it redirects to.
            if (!r.path.startsWith("/redir") || s.accessPointKey == null) return Resp.html(200, "<html></html>");
            return Resp.redirect(StubServer.PORTAL_URL + "?access_point_key=" + s.accessPointKey);
        }
        if (r.host.equals("app.storenet.example")) return portal(s, r);

        // /api/<key>/<area>/<name>.json
        String[] p = r.path.split("/");
        if (p.length != 5 || !p[1].equals("api") || !p[2].equals(s.accessPointKey)) return Resp.notFound();
        String call = p[3] + "/" + p[4];
        boolean post = r.method.equals("POST");
        Map<String, String> in = post ? r.form() : r.query;
        if (!StubServer.SERVICE_ID.equals(in.get("service_id"))) return code("1999");
        if (s.topsDown && p[3].equals("tops")) return code("1999");
        switch (post + " " + call) {
            case "true members/login.json": return login(s, in);
            case "true members/register.json": return register(s, in);
            case "true members/delete.json": return delete(s, in);
            case "true members/changePass.json": return changePass(s, in);
            case "false members/resetPass.json": return resetPass(s, in);
            case "false tops/internet_auth_check.json": return authCheck(s, in);
            case "false tops/internet_auth_info.json": return authInfo(s, in);
            case "false tops/internet_connect.json": return connect(s, in);
            case "false tops/get_internet_connect_url.json": return connectUrl(in);
            default: return Resp.notFound();
        }
    }

    private static Resp login(StubServer s, Map<String, String> in) {
        Member m = s.members.get(in.get("login_identity"));
        if (m == null || !m.password.equals(in.get("password")) || m.suspended) return code("1000");
        if (m.overdue) return code("1009");
        m.token = newToken();
        m.tokenExpired = false;
        return answer(obj("code", "0000", "token", m.token, "is_temporary", m.temporary ? "1" : "0"));
    }

    private static Resp register(StubServer s, Map<String, String> in) {
        String email = in.get("login_identity"), password = in.get("password"), sex = in.get("sex");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !validPassword(password)
                || !("1".equals(sex) || "2".equals(sex))) {
            return code("9001");
        }
        if (s.members.containsKey(email)) return code("1004");
        Member m = s.addMember(email, password, !"1".equals(in.get("activate_flg")));
        m.sex = sex;
        m.birthday = in.get("birthday");
        return code("0000");
    }

    private static Resp delete(StubServer s, Map<String, String> in) {
        Member m = byToken(s, in.get("token"));
        if (m == null) return code("1011");
        if (m.tokenExpired) return code("1009");
        if (!m.password.equals(in.get("password"))) return code("1000");
        s.members.remove(m.email);
        return code("0000");
    }

    private static Resp changePass(StubServer s, Map<String, String> in) {
        Member m = byToken(s, in.get("token"));
        if (m == null) return code("1011");
        if (m.tokenExpired) return code("1009");
        if (m.suspended) return code("1000");
        if (!m.password.equals(in.get("current_password"))) return code("1007");
        String next = in.get("new_password");
        if (!validPassword(next) || next.equals(m.password)) return code("9001");
        m.password = next;
        return code("0000");
    }

    private static Resp resetPass(StubServer s, Map<String, String> in) {
        Member m = s.members.get(in.get("login_identity"));
        if (m == null) return code("1010");
        // The new password goes to the member by mail: here it is recorded for the test to read.
        StringBuilder password = new StringBuilder();
        while (password.length() < 8) password.append(Character.forDigit(RANDOM.nextInt(36), 36));
        m.password = password.toString();
        m.token = null;
        s.record("passwordResets", obj("email", m.email, "password", m.password));
        return code("0000");
    }

    /** Token checks shared by the TOPS calls: the failing code, or null when the token is good. */
    private static String tokenFault(Member m) {
        if (m == null) return "1011";
        if (m.suspended) return "1000";
        if (m.tokenExpired) return "1003";
        if (m.overdue) return "1009";
        return null;
    }

    private static Resp authCheck(StubServer s, Map<String, String> in) {
        String fault = tokenFault(byToken(s, in.get("token")));
        return code(fault == null ? "0000" : fault);
    }

    private static Resp authInfo(StubServer s, Map<String, String> in) {
        Member m = byToken(s, in.get("token"));
        String fault = tokenFault(m);
        if (fault != null) return code(fault);
        return answer(obj("code", "0000", "login_identity", m.email, "password", m.password));
    }

    private static Resp connect(StubServer s, Map<String, String> in) {
        Member m = byToken(s, in.get("token"));
        String fault = tokenFault(m);
        if (fault != null) return code(fault);
        if (m.connects >= s.connectLimit) return code("1008");
        m.connects++;
        return code("0000");
    }

    private static Resp connectUrl(Map<String, String> in) {
        String ip = in.get("ip_addr");
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return code("1999");
        return answer(obj("code", "0000", "url", StubServer.PORTAL_URL));
    }

    /** The store portal: a member's user/passwd lets the device out to FMConst.CHECK_URL. */
    private static Resp portal(StubServer s, Req r) {
        if (!r.method.equals("POST") || !r.path.equals("/tops/appli_login")) return Resp.notFound();
        Map<String, String> f = r.form();
        Member m = s.members.get(f.get("user"));
        boolean ok = !s.portalClosed && m != null && m.password.equals(f.get("passwd"));
        s.record("portalLogins", obj("user", f.get("user"), "passwd", f.get("passwd"), "ok", ok));
        return Resp.redirect(ok ? StubServer.CHECK_URL : "http://app.storenet.example/internet/error");
    }

    private static Member byToken(StubServer s, String token) {
        if (token == null || token.isEmpty()) return null;
        for (Member m : s.members.values()) {
            if (token.equals(m.token)) return m;
        }
        return null;
    }

    private static boolean validPassword(String p) {
        return p != null && p.matches("[A-Za-z0-9]{6,12}");
    }

    private static String newToken() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    private static Resp code(String code) {
        return answer(obj("code", code));
    }

    private static Resp answer(JSONObject result) {
        return Resp.json(200, obj("result", result));
    }
}
