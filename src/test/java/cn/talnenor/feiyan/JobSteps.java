package cn.talnenor.feiyan;

import static org.junit.Assert.assertNotNull;

import cn.talnenor.example.Host;

/** Steps the job tests share. */
public final class JobSteps {

    private JobSteps() {
    }

    /** Calls a module method as the host does; the test fails when the call throws. */
    public static Host.Call call(String module, String method, String args) {
        Host.Call call = Host.call(module, method, args);
        if (call.error != null) {
            throw new AssertionError(module + "." + method, call.error);
        }
        return call;
    }

    /** Signs in with authCode and registers the iotAuth provider, as iotAuth requests need. */
    public static void signIn(String authCode) {
        call("FYApiGatewayModule", "init_sync", "{\"env\":\"RELEASE\"}");
        call("FYUserAccountModule", "init_sync", "{}");
        assertNotNull(call("FYUserAccountModule", "login_sync", "{\"authCode\":\"" + authCode + "\"}")
                .await(j -> "onLoginSuccess".equals(j.optString("listener")), 5000));
        call("FYCredentialModule", "init_sync", "{}");
        call("FYCredentialModule", "registerIoTAuthProvider_sync", "{\"authType\":\"iotAuth\"}");
    }
}
