/*
 * Robolectric tests that drive the account and credential bridge methods of FeiYan,
 * FYUserAccountModule and FYCredentialModule through Host.call, reading each call's result or
 * awaiting the JSON callbacks it receives. Every test starts from a fresh Host, a signed-out
 * session and an initialised API gateway and credential module. The After step drops the iotAuth
 * provider, so a registration cannot leak into the next test. Tests sign in either with an auth
 * code or with AccountWorld.pageAccount, the account the sign-in page answers with. They then
 * check the getters, refresh, logout, credential refresh and the authorized sends that depend on
 * them.
 */
package cn.talnenor.feiyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl;
import com.aliyun.iot.aep.sdk.login.data.SessionInfo;
import com.aliyun.iot.aep.sdk.login.data.UserInfo;
import com.aliyun.iot.aep.sdk.login.oa.OALoginAdapter;

import cn.talnenor.example.AccountActions;
import cn.talnenor.example.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.AccountWorld;

/** Account jobs: sign-in, the IoT credential and its auth provider, the Taobao binding. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Wait limit handed to every Call.await in this class.
     */
    private static final long T = 5000;
    private static final String UA = "FYUserAccountModule";
    private static final String CR = "FYCredentialModule";
    /**
     * An authorized request: with authType iotAuth the send needs a registered provider, which is
     * what the 200 and 401 checks below depend on.
     */
    private static final String SECURE = "{\"authType\":\"iotAuth\",\"path\":\"/demo/secure\",\"params\":{\"a\":1}}";
    /**
     * The Call returned by init_sync; the module's login-status notices keep arriving as callbacks
     * on it for the rest of the test.
     */
    private Host.Call statusListener;

    @Before
    public void start() throws Exception {
        Host.start();
        // Cleared so the default sign-in flow fails unless a test names an account.
        AccountWorld.pageAccount = null;
        statusListener = Host.call(UA, "init_sync", "{}");
        // the last test's session ends
        assertNotNull(event(Host.call(UA, "logout_sync", "{}"), "onLogoutSuccess"));
        // The logout's own notice is dropped, so loginAndLogoutTellTheInitListener counts only the
        // notices from its own login and logout.
        statusListener.callbacks.clear();
        // Gateway reset to RELEASE, so env getters and sends see the same environment whatever an
        // earlier test chose.
        Host.call("FYApiGatewayModule", "init_sync", "{\"env\":\"RELEASE\"}");
        Host.call(CR, "init_sync", "{}");
    }

    @After
    public void cleanUp() {
        // Runs after every test, including those that never registered the provider, because the
        // IoTAPIClientImpl singleton holds the registration.
        IoTAPIClientImpl.getInstance().unregisterIoTAuthProvider("iotAuth");
    }

    private static JSONObject event(Host.Call call, String name) {
        // Returns the JSON of the first callback on this call whose listener field equals name.
        return call.await(json -> name.equals(json.optString("listener")), T);
    }

    private static Object sync(String module, String method, String args) {
        Host.Call call = Host.call(module, method, args);
        // A sync method answers in call.result; any reported error fails the test here.
        assertNull(call.error);
        return call.result;
    }

    private static void login(String code) {
        // Success is judged by the onLoginSuccess callback, not by the call's return value. The
        // code also comes back as the user nick (bob-code becomes userNick bob-code).
        assertNotNull(event(Host.call(UA, "login_sync", "{\"authCode\":\"" + code + "\"}"), "onLoginSuccess"));
    }

    private static JSONObject secureSend() {
        return event(Host.call("FYApiGatewayModule", "send_sync", SECURE), "onResponse");
    }

    @Test
    public void feiYanLoginGettersRefreshLogout() {
        // loginBusinessInit prepares FeiYan's sign-in flow; pageAccount then decides who signs in.
        Host.call("FeiYan", "loginBusinessInit", "{}");
        AccountWorld.pageAccount = "alice";
        assertNotNull(event(Host.call("FeiYan", "login", "{}"), "onLoginSuccess"));
        assertEquals(1, sync("FeiYan", "isLogin", "{}"));
        assertEquals("alice", ((UserInfo) sync("FeiYan", "getUserInfo", "{}")).userNick);
        SessionInfo session = (SessionInfo) sync("FeiYan", "getSessionInfo", "{}");
        // getSessionId must match the session fetched just before it, and after refreshSession it
        // must differ, so a refresh issues a new id.
        assertEquals(session.sessionId, sync("FeiYan", "getSessionId", "{}"));
        assertEquals("online", sync("FeiYan", "getEnv", "{}"));
        assertNotNull(event(Host.call("FeiYan", "refreshSession", "{}"), "onRefreshSuccess"));
        assertNotEquals(session.sessionId, sync("FeiYan", "getSessionId", "{}"));
        assertNotNull(event(Host.call("FeiYan", "logout", "{}"), "onLogoutSuccess"));
        assertEquals(0, sync("FeiYan", "isLogin", "{}"));
    }

    @Test
    public void userAccountModuleLoginGettersRefreshLogout() throws Exception {
        login("bob-code");
        assertEquals(1, sync(UA, "isLogin_sync", "{}"));
        JSONObject user = (JSONObject) sync(UA, "getUserInfo_sync", "{}");
        assertEquals("bob-code", user.getString("userNick"));
        JSONObject session = (JSONObject) sync(UA, "getSessionInfo_sync", "{}");
        assertEquals(session.getString("sessionId"), sync(UA, "getSessionId_sync", "{}"));
        // A valid session must expire after its creation time, that is, it must have a positive
        // lifetime.
        assertTrue(session.getLong("sessionExpire") > session.getLong("sessionCreateTime"));
        assertEquals("online", sync(UA, "getEnv_sync", "{}"));
        assertTrue(sync(UA, "getLoginAdapter_sync", "{}") instanceof OALoginAdapter);
        assertNotNull(event(Host.call(UA, "refreshSession_sync", "{}"), "onRefreshSuccess"));
        assertNotNull(event(Host.call(UA, "logout_sync", "{}"), "onLogoutSuccess"));
        assertEquals(0, sync(UA, "isLogin_sync", "{}"));
    }

    @Test
    public void signInFailuresCarryCodeAndMessage() {
        // An empty authCode fails at once with 10002 and exactly this message.
        JSONObject failed = event(Host.call(UA, "login_sync", "{\"authCode\":\"\"}"), "onLoginFailed");
        assertEquals(10002, failed.optInt("errorCode"));
        assertEquals("authCode is empty", failed.optString("errorMsg"));
        // the default flow with nobody on the sign-in page
        Host.call("FeiYan", "loginBusinessInit", "{}");
        assertNotNull(event(Host.call("FeiYan", "login", "{}"), "onLoginFailed"));
        // Refreshing without a session fails, and the login state stays 0.
        assertNotNull(event(Host.call(UA, "refreshSession_sync", "{}"), "onRefreshFailed"));
        assertEquals(0, sync(UA, "isLogin_sync", "{}"));
        // signed out: no user and no session
        assertEquals(0, ((JSONObject) sync(UA, "getUserInfo_sync", "{}")).length());
        assertEquals(0, ((JSONObject) sync(UA, "getSessionInfo_sync", "{}")).length());
    }

    @Test
    public void loginAndLogoutTellTheInitListener() {
        login("carol");
        assertNotNull(event(Host.call(UA, "logout_sync", "{}"), "onLogoutSuccess"));
        // Two notices arrive on the init listener, one from login and one from logout, and the
        // second must be onLoginStatusChange.
        assertNotNull(statusListener.await(json -> statusListener.callbacks.size() == 2, T));
        assertEquals("onLoginStatusChange", statusListener.callbacks.get(1).optString("listener"));
    }

    @Test
    public void credentialModuleAllMethods() throws Exception {
        // Refreshing the credential before any sign-in fails with errorCode 1.
        JSONObject failed = event(Host.call(CR, "asyncRefreshIoTCredential_sync", "{}"), "onRefreshIoTCredentialFailed");
        assertEquals(1, failed.getInt("errorCode"));
        login("dave");
        // The setters answer 1 on success, and the getters read back what was set.
        assertEquals(1, sync(CR, "setAccountType_sync", "{\"accountType\":\"OA\"}"));
        assertEquals("OA", sync(CR, "getAccountType_sync", "{}"));
        assertEquals(1, sync(CR, "setAuthCode_sync", "{\"authCode\":\"114d\"}"));
        JSONObject data = event(Host.call(CR, "asyncRefreshIoTCredential_sync", "{}"), "onRefreshIoTCredentialSuccess")
                .getJSONObject("ioTCredentialData");
        assertEquals(data.getString("identity"), sync(CR, "getIoTIdentity_sync", "{}"));
        assertEquals(data.getString("iotToken"), sync(CR, "getIoTToken_sync", "{}"));
        assertEquals(data.getString("iotToken"), ((JSONObject) sync(CR, "getIoTCredential_sync", "{}")).getString("iotToken"));
        assertNotNull(sync(CR, "getIoTRefreshToken_sync", "{}"));
        // 0 means not expired and 1 means expired; after clearIoTTokenInfo the token reads null
        // and expired.
        assertEquals(0, sync(CR, "isIoTTokenExpired_sync", "{}"));
        assertEquals(0, sync(CR, "isIoTRefreshTokenExpired_sync", "{}"));
        assertEquals(1, sync(CR, "clearIoTTokenInfo_sync", "{}"));
        assertNull(sync(CR, "getIoTToken_sync", "{}"));
        assertEquals(1, sync(CR, "isIoTTokenExpired_sync", "{}"));
        assertEquals(1, sync(CR, "registerIoTAuthProvider_sync", "{\"authType\":\"iotAuth\"}"));
        assertEquals(1, sync(CR, "hasIoTAUthProvider_sync", "{\"authType\":\"iotAuth\"}"));
        // Gives a non-null result, and its Call then receives credential notices, as
        // cloudRefusalOfTheTokenGivesTheInvalidNotice relies on.
        assertNotNull(sync(CR, "setIotCredentialListenerList_sync", "{}"));
        // With the provider registered, the authorized send answers 200 even after
        // clearIoTTokenInfo.
        assertEquals(200, secureSend().getInt("code"));
        assertEquals(1, sync(CR, "unRegisterIoTAuthProvider_sync", "{\"authType\":\"iotAuth\"}"));
        assertEquals(0, sync(CR, "hasIoTAUthProvider_sync", "{\"authType\":\"iotAuth\"}"));
    }

    @Test
    public void feiYanCredentialMethodsUseThePageApplication() throws Exception {
        // The FeiYan credential methods work on the IoTCredentialManageImpl singleton for the page
        // application, so values set through the bridge can be read straight from it.
        Host.call("FeiYan", "credentialInit", "{\"appKey\":\"k\"}");
        // no session yet: the refresh fails
        assertNotNull(event(Host.call("FeiYan", "asyncRefreshIoTCredential", "{}"), "onFailed"));
        AccountWorld.pageAccount = "erin";
        Host.call("FeiYan", "loginBusinessInit", "{}");
        assertNotNull(event(Host.call("FeiYan", "login", "{}"), "onLoginSuccess"));
        Host.call("FeiYan", "setAuthCode", "{\"authCode\":\"script-code\"}");
        // setAuthCode writes the static authCode field directly.
        assertEquals("script-code", IoTCredentialManageImpl.authCode);
        assertNotNull(event(Host.call("FeiYan", "asyncRefreshIoTCredential", "{}"), "onSuccess"));
        String token = IoTCredentialManageImpl.getInstance(RuntimeEnvironment.getApplication()).getIoTToken();
        assertNotNull(token);
        assertEquals(token, sync("FeiYan", "getIoTToken", "{}"));
        assertEquals(0, sync("FeiYan", "isIoTTokenExpired", "{}"));
        // Each remaining FeiYan credential method must run with empty args without reporting an
        // error; their results are not checked.
        for (String method : new String[] {"getIoTCredential", "getAccountType", "getIoTIdentity", "getIoTRefreshToken",
                "getIoTToken", "isIoTRefreshTokenExpired", "isIoTTokenExpired", "setAccountType",
                "setIotCredentialListenerList", "clearIoTTokenInfo"}) {
            assertNull(method, Host.call("FeiYan", method, "{}").error);
        }
        // FeiYan's register and unregister read the provider name from an iotAuth key, while
        // hasIoTAUthProvider reads it from provider.
        Host.call("FeiYan", "registerIoTAuthProvider", "{\"iotAuth\":\"iotAuth\"}");
        assertTrue(IoTAPIClientImpl.getInstance().hasIoTAUthProvider("iotAuth"));
        assertEquals(1, sync("FeiYan", "hasIoTAUthProvider", "{\"provider\":\"iotAuth\"}"));
        Host.call("FeiYan", "unregisterIoTAuthProvider", "{\"iotAuth\":\"iotAuth\"}");
        assertTrue(!IoTAPIClientImpl.getInstance().hasIoTAUthProvider("iotAuth"));
    }

    @Test
    public void cloudRefusalOfTheTokenGivesTheInvalidNotice() {
        login("heidi");
        Host.call(CR, "registerIoTAuthProvider_sync", "{\"authType\":\"iotAuth\"}");
        Host.Call notices = Host.call(CR, "setIotCredentialListenerList_sync", "{}");
        // A first send that answers 200 while the session is live shows that the later 401 comes
        // from the logout.
        assertEquals(200, secureSend().optInt("code"));
        // the session ends and the cloud drops its token, which the manager still holds
        assertNotNull(event(Host.call(UA, "logout_sync", "{}"), "onLogoutSuccess"));
        // After logout the cloud refuses the token with 401, and the listener-list call receives
        // onIoTTokenInvalid.
        assertEquals(401, secureSend().optInt("code"));
        assertNotNull(event(notices, "onIoTTokenInvalid"));
    }

    @Test
    public void bindTaobaoAccountThroughTheAuthorizePage() throws Exception {
        login("ivan");
        Host.call(CR, "registerIoTAuthProvider_sync", "{\"authType\":\"iotAuth\"}");
        // The call answers 1 at once; the outcome of the binding arrives later as onResponse on
        // this same call.
        Host.Call bind = Host.call(UA, "bindTBAccount_sync",
                "{\"appKey\":\"tb-key\",\"redirectUri\":\"https://app.example.com/tb/cb\"}");
        assertEquals(1, bind.result);
        Host.Launched page = Host.launchStartedActivity();
        // The bind opens the authorize page, whose loaded URL carries the appKey as client_id.
        assertTrue(page.activity() instanceof TBWebAcxtivity);
        WebView web = AccountActions.findWebView(page.activity().getWindow().getDecorView());
        Uri loaded = Uri.parse(Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals("tb-key", loaded.getQueryParameter("client_id"));
        // A redirect to another host must leave the page open; only the redirect_uri from the
        // loaded URL, with the authorize result, finishes it.
        AccountActions.tbRedirect(web, "https://other.example.com/?code=x");
        assertTrue(!page.activity().isFinishing());
        AccountActions.tbRedirect(web, AccountWorld.taobaoAuthorize("tb-key", loaded.getQueryParameter("redirect_uri")));
        assertTrue(page.activity().isFinishing());
        // deliverResult hands the finished page's result back, and the bind then completes with
        // code 200.
        Host.deliverResult();
        assertEquals(200, event(bind, "onResponse").getInt("code"));
    }
}
