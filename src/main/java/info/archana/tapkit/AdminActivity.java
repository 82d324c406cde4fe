/*
 * Loads the console page into one WebView, and a failed main-frame load swaps it for the offline
 * notice through showOffline. The failed flag, shared by showOffline and onPageFinished, tells the
 * page finish that follows an error apart from a real success, so only a later good load puts the
 * WebView back. The WebView's state goes into the saved Bundle and comes back on recreation, so
 * rotating keeps the current page. Back walks the WebView's history before leaving the activity.
 */
package info.archana.tapkit;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * TapKit Admin: the admin console shown in a single WebView, with an offline
 * notice that retries on tap and downloads handed to the system DownloadManager.
 */
public class AdminActivity extends AppCompatActivity {

    private static final String CONSOLE = "https://tapkit.example/tapkit/TK_Console.aspx";

    private WebView web;
    private TextView offline;
    /** Set by a failed main-frame load, so the page finish that follows keeps the offline notice. */
    private boolean failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        web = findViewById(R.id.web);
        offline = findViewById(R.id.offline);

        WebSettings s = web.getSettings();
        // Overview mode with a wide viewport fits a page laid out for a wide screen to the device
        // width.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);

        // Keep the console's own sign-in cookies in this window; third-party
        // cookies stay off.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the address itself; returning true means
                // the app handled it.
                String url = request.getUrl().toString();
                // The console and everything under it stay in the app.
                if (url.startsWith("https://tapkit.example/tapkit/")) return false;
                // Anything else leaves to the browser.
                try {
                    // With no app to take ACTION_VIEW, startActivity throws; the error is
                    // swallowed, so the tap does nothing and the console stays put.
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (Exception ignored) { }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only main-frame failures count, so a broken image or script on a loaded page
                // leaves that page showing.
                if (request != null && request.isForMainFrame()) showOffline();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finish still fires after a failed load; skipping it once keeps the notice up
                // and rearms the flag for the next load.
                if (failed) { failed = false; return; }
                offline.setVisibility(TextView.GONE);
                web.setVisibility(WebView.VISIBLE);
            }
        });

        // Hand downloads to the system DownloadManager, carrying the session cookie.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file goes to this app's own Downloads folder under one fixed name, whatever
                // the server calls it.
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "TapKit.apk");
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                Toast.makeText(this, "Downloading TapKit.apk", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Could not start the download", Toast.LENGTH_SHORT).show();
            }
        });

        // Reloading the console only on first start keeps the page and history that restoreState
        // just brought back.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(CONSOLE);
        }
    }

    private void showOffline() {
        failed = true;
        web.setVisibility(WebView.GONE);
        offline.setVisibility(TextView.VISIBLE);
        // Tapping hides the notice at once; if the reload fails again, onReceivedError calls
        // showOffline and the notice returns.
        offline.setOnClickListener(v -> {
            offline.setVisibility(TextView.GONE);
            web.setVisibility(WebView.VISIBLE);
            web.loadUrl(CONSOLE);
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; without it a recreated activity would start again
        // at the console.
        web.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when there is no earlier page does Back fall through to the default, which closes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
