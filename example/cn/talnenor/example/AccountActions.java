// The account and push areas' @ actions: the user on the sign-in and Taobao pages, the push server
// sending to this device, and the Android system's part of delivering to a manifest receiver.
package cn.talnenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.AccountWorld;
import standin.PushWorld;

/** Actions of the account and push areas (see Runner.ACTIONS). */
public class AccountActions {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** {@code @account NAME}: the user signs in as NAME on the sign-in page ({@code @account}: nobody does). */
    static void account(int line, String args) {
        AccountWorld.pageAccount = args.isEmpty() ? null : args;
    }

    /**
     * {@code @tbAuthorize}: runs the Taobao page the page started for result (unless already running);
     * the user agrees there and the page goes to its redirect URL with a code. {@code @result} then
     * hands the activity's result back.
     */
    static void tbAuthorize(int line, String args) throws Exception {
        Host.Launched launched = Host.launched() != null ? Host.launched() : Host.launchStartedActivity();
        WebView web = findWebView(launched.activity().getWindow().getDecorView());
        if (web == null) {
            throw new IllegalStateException("no WebView in " + launched.activity());
        }
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        tbRedirect(web, AccountWorld.taobaoAuthorize(page.getQueryParameter("client_id"),
                page.getQueryParameter("redirect_uri")));
    }

    /** The WebView's part: the page goes to url, which its client may take over. */
    public static void tbRedirect(WebView web, String url) {
        ShadowWebView shadow = shadowOf(web);
        if (shadow.getWebViewClient() == null || !shadow.getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
    }

    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * {@code @push notification {"title":..,"summary":..,"extraMap":{..}}} or
     * {@code @push message {"title":..,"content":..}}: the push server sends to this app's push device
     * id; fails when the server delivers nothing (the device is not bound).
     */
    static void push(int line, String args) throws Exception {
        String[] parts = args.split("\\s+", 2);
        JSONObject json = parts.length > 1 ? new JSONObject(parts[1]) : new JSONObject();
        registerManifestReceivers();
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        String body = "notification".equals(parts[0]) ? json.optString("summary") : json.optString("content");
        if (!PushWorld.send(deviceId, parts[0], json.optString("title"), body, json.optJSONObject("extraMap"))) {
            throw new IllegalStateException("push server delivered nothing: device " + deviceId + " not bound");
        }
        Host.step();
    }

    /**
     * The Android system's part: each receiver of src/main/AndroidManifest.xml gets the broadcasts of
     * its intent filter (registered once per application).
     */
    public static void registerManifestReceivers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList receivers = factory.newDocumentBuilder().parse(new File(Host.MANIFEST)).getElementsByTagName("receiver");
        for (int i = 0; i < receivers.getLength(); i++) {
            Element receiver = (Element) receivers.item(i);
            String name = receiver.getAttributeNS(ANDROID_NS, "name");
            boolean registered = false;
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                registered |= wrapper.getBroadcastReceiver().getClass().getName().equals(name);
            }
            NodeList actions = receiver.getElementsByTagName("action");
            if (registered || actions.getLength() == 0) {
                continue;
            }
            IntentFilter filter = new IntentFilter();
            for (int j = 0; j < actions.getLength(); j++) {
                filter.addAction(((Element) actions.item(j)).getAttributeNS(ANDROID_NS, "name"));
            }
            BroadcastReceiver instance = (BroadcastReceiver) Class.forName(name).getDeclaredConstructor().newInstance();
            app.registerReceiver(instance, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }
}
