/*
 * Exercises the admin console screen through its WebView under Robolectric: which addresses the
 * WebViewClient keeps in the view and which it sends out as ACTION_VIEW, how history survives a
 * recreate and is walked by the back key, when the offline notice replaces the page, and how a
 * download reaches DownloadManager. The field initialisers build and set up one activity per test,
 * so the client and web view checked are those of that same screen.
 */
package info.archana.tapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    private static final String CONSOLE = "https://tapkit.example/tapkit/TK_Console.aspx";

    private final ActivityController<AdminActivity> screen = Robolectric.buildActivity(AdminActivity.class).setup();
    private final AdminActivity admin = screen.get();
    private final WebView web = admin.findViewById(R.id.web);
    private final WebViewClient client = shadowOf(web).getWebViewClient();

    /**
     * Builds a WebResourceRequest from a dynamic proxy: only getUrl and isForMainFrame answer, and
     * any other method returns null, so it only suits client code that reads those two.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) ->
                        m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
    }

    @Test
    public void consoleLinksStayOthersGoToTheBrowserAndBackWalksTheHistory() {
        // Setup alone loads the console address, which is the page every later check starts from.
        assertEquals(CONSOLE, shadowOf(web).getLastLoadedUrl());
        // A console address with a query stays inside: false lets the WebView load it, and the
        // null next-started activity confirms nothing was launched.
        assertFalse(client.shouldOverrideUrlLoading(web, request(CONSOLE + "?page=cards", true)));
        assertNull(shadowOf(admin).getNextStartedActivity());
        // Another path on the same host counts as outside the console and is handed to a viewer as
        // ACTION_VIEW carrying the same address.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://tapkit.example/help", true)));
        Intent out = shadowOf(admin).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://tapkit.example/help", out.getDataString());

        // Two history entries are pushed so the recreate has a history to restore; afterwards the
        // second entry is the page shown.
        shadowOf(web).pushEntryToHistory(CONSOLE);
        shadowOf(web).pushEntryToHistory(CONSOLE + "?page=cards");
        screen.recreate();
        WebView again = screen.get().findViewById(R.id.web);
        assertEquals(CONSOLE + "?page=cards", shadowOf(again).getLastLoadedUrl());
        assertTrue(again.canGoBack());
        // The back key is consumed (true) and goes one step back in the web history, counted as
        // one goBack, instead of closing the screen.
        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(again).getGoBackInvocations());
    }

    @Test
    public void failedMainFrameShowsTheOfflineNoticeAndATapReloadsTheConsole() {
        View offline = admin.findViewById(R.id.offline);
        web.loadUrl(CONSOLE + "?page=cards");
        // A failed request that is not for the main frame, here an image, leaves the notice
        // hidden.
        client.onReceivedError(web, request(CONSOLE + "/logo.png", false), null);
        assertEquals(View.GONE, offline.getVisibility());

        // The main-frame error is followed by onPageFinished for the same address; after both, the
        // notice shows and the page is hidden.
        client.onReceivedError(web, request(CONSOLE + "?page=cards", true), null);
        client.onPageFinished(web, CONSOLE + "?page=cards");
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // A tap on the notice shows the web view again and loads the console's base address rather
        // than the failed query page; the notice hides once that load finishes.
        offline.performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(CONSOLE, shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, CONSOLE);
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void downloadGoesToDownloadManagerWithTheSessionCookie() {
        String url = "https://tapkit.example/tapkit/TK_Get.ashx?file=app";
        // DownloadManager makes its own request, so the test looks for this cookie copied in as a
        // Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc123");
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/octet-stream", 10);

        ShadowDownloadManager dm = shadowOf(admin.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals(url, req.getUri().toString());
        assertTrue(req.getRequestHeaders().contains(Pair.create("Cookie", "session=abc123")));
        // The file is saved as TapKit.apk rather than under a name taken from the address, and the
        // toast names the same file.
        assertTrue(req.getDestination().toString().endsWith("/TapKit.apk"));
        assertEquals("Downloading TapKit.apk", ShadowToast.getTextOfLatestToast());
    }
}
