package cn.talnenor.feiyan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the Taobao authorize page for the extras "appKey" and "redirectUri" in a WebView. When the
 * page goes to redirectUri with a "code" query parameter, the code is returned under RESULT_CODE as
 * the extra "AuthCode" and the activity finishes.
 */
public class TBWebAcxtivity extends Activity {

    public static int REQUEST_CODE = 0x7b01;
    public static int RESULT_CODE = 0x7b02;
    static final String AUTHORIZE_URL = "https://oauth.taobao.com/authorize";

    private String TAG = "FY-SDK";
    private String redirectUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appKey = getIntent().getStringExtra("appKey");
        redirectUri = getIntent().getStringExtra("redirectUri");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPageUrl(url);
            }
        });
        setContentView(webView);
        String url = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", appKey)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("view", "wap")
                .build().toString();
        Log.i(TAG, "TBWebAcxtivity -> " + url);
        webView.loadUrl(url);
    }

    /** True when the page reached redirectUri with a code, which then goes back to the caller. */
    boolean onPageUrl(String url) {
        if (redirectUri == null || redirectUri.isEmpty() || !url.startsWith(redirectUri)) {
            return false;
        }
        String code = Uri.parse(url).getQueryParameter("code");
        if (code == null) {
            return false;
        }
        Intent data = new Intent();
        data.putExtra("AuthCode", code);
        setResult(RESULT_CODE, data);
        finish();
        return true;
    }
}
