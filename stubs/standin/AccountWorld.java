// Stand-in for the account side of the world: the sign-in service (auth-code and sign-in-page
// logins, sessions), the Taobao authorize page, and the cloud routes for IoT credentials and
// the Taobao binding. Every answer is computed from what was sent.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccountWorld {

    /** The account a user signs in with on the sign-in page; null: nobody signs in there. */
    public static volatile String pageAccount = System.getProperty("standin.account");
    public static volatile long sessionTtlMillis = 24L * 3600 * 1000;
    public static volatile long iotTokenTtlMillis = 2L * 3600 * 1000;
    public static volatile long refreshTokenTtlMillis = 30L * 24 * 3600 * 1000;

    /** A signed-in session and its user (derived from the auth code or account name). */
    public static final class Session {
        public String sessionId;
        public long createTime;
        public long expireTime;
        public String userId;
        public String openId;
        public String nick;
        public String avatarUrl;
        public String mobileLocationCode;
        public String mobile;
        public String email;
    }

    /** The sign-in service said no. */
    @SuppressWarnings("serial")
    public static final class Refused extends Exception {
        public final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /** session id -> IoT tokens issued for it; they end with the session. */
    private static final Map<String, List<String>> SESSION_TOKENS = new ConcurrentHashMap<>();
    /** Taobao auth code -> appKey it was issued for. */
    private static final Map<String, String> TAOBAO_CODES = new ConcurrentHashMap<>();

    private AccountWorld() {
    }

    // ---- sign-in service ----

    public static Session signInWithCode(String authCode) throws Refused {
        if (authCode == null || authCode.isEmpty()) {
            throw new Refused(10002, "authCode is empty");
        }
        return newSession(authCode);
    }

    /** The sign-in page: the user signs in with pageAccount. */
    public static Session signInOnPage() throws Refused {
        String account = pageAccount;
        if (account == null || account.isEmpty()) {
            throw new Refused(10004, "login canceled: no account signed in on the page");
        }
        return newSession(account);
    }

    /** A new session for the same user, replacing a live one. */
    public static Session renew(String sessionId) throws Refused {
        Session old = live(sessionId);
        if (old == null) {
            throw new Refused(10005, "session invalid");
        }
        SESSIONS.remove(sessionId);
        Session renewed = newSession(old.nick);
        List<String> tokens = SESSION_TOKENS.remove(sessionId);
        if (tokens != null) {
            SESSION_TOKENS.put(renewed.sessionId, tokens);
        }
        return renewed;
    }

    public static void signOut(String sessionId) {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
            List<String> tokens = SESSION_TOKENS.remove(sessionId);
            for (String token : tokens == null ? new ArrayList<String>() : tokens) {
                Cloud.revokeToken(token);
            }
        }
    }

    /** The live session with this id, or null. */
    public static Session live(String sessionId) {
        Session s = sessionId == null ? null : SESSIONS.get(sessionId);
        return s != null && s.expireTime > System.currentTimeMillis() ? s : null;
    }

    private static Session newSession(String account) {
        String uid = UUID.nameUUIDFromBytes(("user:" + account).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 16);
        Session s = new Session();
        s.sessionId = "sid-" + UUID.randomUUID();
        s.createTime = System.currentTimeMillis();
        s.expireTime = s.createTime + sessionTtlMillis;
        s.userId = uid;
        s.openId = "oa-" + uid;
        s.nick = account;
        s.avatarUrl = "";
        s.mobileLocationCode = "86";
        s.mobile = "";
        s.email = account + "@example.com";
        SESSIONS.put(s.sessionId, s);
        return s;
    }

    // ---- Taobao authorize page ----

    /** The user agrees on the Taobao authorize page: the URL the page then goes to. */
    public static String taobaoAuthorize(String appKey, String redirectUri) {
        String code = "tb-" + UUID.randomUUID().toString().substring(0, 8);
        TAOBAO_CODES.put(code, appKey == null ? "" : appKey);
        return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
    }

    // ---- cloud routes ----

    static void install() {
        // An IoT token for the identity of a live session.
        Cloud.route("/account/iotToken/create", request -> {
            Session s = live(String.valueOf(request.params.get("sessionId")));
            if (s == null) {
                return Cloud.Answer.error(2064, "session invalid");
            }
            return credential(s, "iot-" + s.userId);
        });
        // Binds the Taobao account that agreed (its auth code) to the caller's identity.
        Cloud.route("/account/taobao/bind", request -> {
            String code = String.valueOf(request.params.get("authCode"));
            if (TAOBAO_CODES.remove(code) == null) {
                return Cloud.Answer.error(2401, "taobao authCode invalid");
            }
            Map<String, Object> data = new HashMap<>();
            data.put("identityId", request.identity);
            data.put("taobaoUserId", "tb-" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8))
                    .toString().substring(0, 8));
            return Cloud.Answer.ok(data);
        });
    }

    private static Cloud.Answer credential(Session session, String identity) {
        long now = System.currentTimeMillis();
        String iotToken = Cloud.issueToken(identity, iotTokenTtlMillis);
        SESSION_TOKENS.computeIfAbsent(session.sessionId, k -> new CopyOnWriteArrayList<>()).add(iotToken);
        Map<String, Object> data = new HashMap<>();
        data.put("identity", identity);
        data.put("iotToken", iotToken);
        data.put("refreshToken", "rt-" + UUID.randomUUID());
        data.put("iotTokenCreateTime", now);
        data.put("iotTokenExpireTime", now + iotTokenTtlMillis);
        data.put("refreshTokenCreateTime", now);
        data.put("refreshTokenExpireTime", now + refreshTokenTtlMillis);
        return Cloud.Answer.ok(data);
    }
}
