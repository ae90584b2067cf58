// Stand-in for the IoT cloud: an in-process server that answers each API path from what it was
// sent. Each area's stand-in world installs its own routes; any other path answers 200 with its
// params as data. No request leaves the process.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Cloud {

    /** One API request as the client sends it. */
    public static final class Request {
        public String scheme;
        public String host;
        public String path;
        public String apiVersion;
        public String authType;
        public String language;
        /** The IoT token the auth provider added, if any. */
        public String iotToken;
        /** The identity the token stands for; set by the cloud before a route runs. */
        public String identity;
        public Map<String, Object> params = new HashMap<>();
    }

    /** The cloud's answer. */
    public static final class Answer {
        public int code;
        public String message;
        public String localizedMsg;
        public Object data;

        public static Answer ok(Object data) {
            Answer answer = new Answer();
            answer.code = 200;
            answer.message = "success";
            answer.localizedMsg = "";
            answer.data = data;
            return answer;
        }

        public static Answer error(int code, String message) {
            Answer answer = new Answer();
            answer.code = code;
            answer.message = message;
            answer.localizedMsg = message;
            return answer;
        }
    }

    public interface Route {
        Answer answer(Request request);
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    /** IoT token -> identity; a token is valid while it is here and not past its expiry. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Long> TOKEN_EXPIRY = new ConcurrentHashMap<>();

    static {
        AccountWorld.install();
        PushWorld.install();
        ThingWorld.install();
        BoneWorld.install();
        DeviceWorld.install();
        PhoneApWorld.install();
        BleWorld.install();
    }

    private Cloud() {
    }

    public static void route(String path, Route route) {
        ROUTES.put(path, route);
    }

    /** Issues an IoT token for identity, valid for ttlMillis. */
    public static String issueToken(String identity, long ttlMillis) {
        String token = "iot-" + UUID.randomUUID();
        TOKENS.put(token, identity);
        TOKEN_EXPIRY.put(token, System.currentTimeMillis() + ttlMillis);
        return token;
    }

    public static void revokeToken(String token) {
        if (token != null) {
            TOKENS.remove(token);
            TOKEN_EXPIRY.remove(token);
        }
    }

    /** The identity a token stands for, or null when it is unknown or expired. */
    public static String identityOf(String token) {
        if (token == null) {
            return null;
        }
        Long expiry = TOKEN_EXPIRY.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        return TOKENS.get(token);
    }

    /** Answers one request. iotAuth requests need a valid IoT token, else 401. */
    public static Answer call(Request request) {
        request.identity = identityOf(request.iotToken);
        if ("iotAuth".equals(request.authType) && request.identity == null) {
            return Answer.error(401, "identityId is empty or iotToken invalid");
        }
        Route route = ROUTES.get(request.path);
        if (route != null) {
            return route.answer(request);
        }
        return Answer.ok(new HashMap<>(request.params));
    }
}
