/*
 * Launches the app by first applying any waiting web bundle and making sure the bundled web files
 * exist. It then shows index.html from the active web directory in a WebView. An update check
 * starts in the background, using a base URL that the "taq_auth" preferences can override. If a
 * push token is stored, the push socket service is started in the foreground with it. Last, the
 * status notification, the four widget kinds and the watch snapshot are refreshed from stored
 * state.
 */
package app.hde.taskasquest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

/**
 * Start der App: aktiviert ein wartendes Web-Bundle, zeigt files/web/index.html und startet
 * Push-Service, Status-Notification, Widgets und Watch-Snapshot.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /** Update server of the web layer; the key "web_base_url" in "taq_auth" overrides it. */
    private static final String WEB_BASE_URL = "https://taq-server.example:8880";
    public static final String PREF_WEB_BASE_URL = "web_base_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the WebView is built, so a bundle fetched on an earlier launch is the
        // one this launch loads.
        WebAssets.applyPendingIfAny(this);
        try {
            WebAssets.ensureBootstrapped(this);
        } catch (IOException e) {
            // A failed bootstrap is only logged, and the page load below still goes ahead.
            Log.e(TAG, "bootstrap failed", e);
        }

        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(true);
        setContentView(web);
        web.loadUrl(Uri.fromFile(new File(WebAssets.getActiveDir(this), "index.html")).toString());

        SharedPreferences prefs = getSharedPreferences("taq_auth", MODE_PRIVATE);
        WebAssets.checkForUpdateAsync(this, prefs.getString(PREF_WEB_BASE_URL, WEB_BASE_URL));

        String token = prefs.getString(PushSocketService.EXTRA_PB_TOKEN, "");
        // A missing token reads as "", which skips the push service entirely. The user id then
        // falls back to "" as well.
        if (!token.isEmpty()) {
            Intent push = new Intent(this, PushSocketService.class)
                    .putExtra(PushSocketService.EXTRA_PB_TOKEN, token)
                    .putExtra(PushSocketService.EXTRA_USER_ID, prefs.getString(PushSocketService.EXTRA_USER_ID, ""));
            ContextCompat.startForegroundService(this, push);
        }
        StatusNotificationHelper.refresh(this);
        TaqWidgetSmallProvider.refreshAll(this);
        TaqWidgetProvider.refreshAll(this);
        TaqWidget3x2Provider.refreshAll(this);
        TaqWidgetLargeProvider.refreshAll(this);
        WearSyncBridge.pushSnapshot(this);
    }
}
