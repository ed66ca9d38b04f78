/*
 * Plays the browser engine's part against MainActivity by calling its WebViewClient,
 * WebChromeClient and JavaScript bridge directly, then checks the URLs RecordingWebView recorded,
 * the intents started and the dialogs shown. Most tests launch through App and report the site
 * page finished first, since bridge injection, diagnostics echo and cookie clearing are checked
 * after that point. Injected JavaScript is compared exactly against script(), so any change to the
 * app's wrapper breaks those assertions. Requests leave through AppService, which records each URL
 * and fails all but a configured validity answer.
 */
package io.brimevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.volley.NetworkDispatcher;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** What the page does in the app, the engine's part played through the app's own clients and bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * The asset page expected when a main-frame load fails, and kept after a refused certificate.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    /**
     * Rebuilds the app's wrapping of injected code: a function run from a javascript: URL whose
     * catch reports 'BrimeVo js error' with message and stack; script("x();") gives
     * "javascript:(function() {try {x();} catch(e) {...}})()". The doubled backslash puts a
     * literal \n into the JavaScript source.
     */
    private static String script(String js) {
        return "javascript:(function() {try {" + js + "} catch(e) {console.error('BrimeVo js error : ' + e.message + '\\n' + e.stack);}})()";
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Pops the next started intent and renders it as "action data", or null when none, so one
     * comparison checks both parts.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void pageReadyInjectsBridgeThenQueuedJsThenFixAndInit() {
        MainActivity activity = App.launch();
        // Logged before the page is ready, so it must wait in a queue; the expected script shows
        // the quotes stripped from the message.
        MainActivity.info("test", "queued 'before' ready");
        App.pageFinished(activity, App.SITE);

        List<String> loaded = App.loaded(App.webView(activity));
        // Index 0 is the launch load of the site, so index 1 must be the bridge script:
        // bridgeAppToJs, the geolocation override and the hiding of brimevo-android-invisible
        // elements.
        String bridge = loaded.get(1);
        assertTrue(bridge.contains("bridgeAppToJs = {}; bridgeAppToJs.onInit = function(userInfo){};"));
        assertTrue(bridge.contains("navigator.geolocation.watchPosition = function(success, error, options) {"));
        assertTrue(bridge.contains("_brimeVo.setInvisible(document.getElementsByClassName('brimevo-android-invisible'));"));
        int queued = loaded.indexOf(script("console.info('[ANDROID] queued before ready');"));
        // The queued message comes after the bridge (index above 1) and is followed directly by
        // the script containing QUICK_ACTION_BAR.
        assertTrue(queued > 1 && loaded.get(queued + 1).contains("QUICK_ACTION_BAR"));
        // The last load is onInit with platform, the en/US locale and the push service's user id,
        // read back from OneSignal to build the exact string.
        String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        assertEquals(script("bridgeAppToJs.onInit({plateform: 'android', language: 'en', country: 'US', playerId: '" + playerId + "'});"),
                App.lastLoaded(activity));
        // Once ready, the WebView is shown and the loading view hidden, the reverse of the launch
        // state.
        assertTrue(App.shown(activity, R.id.mywebView));
        assertFalse(App.shown(activity, R.id.loadingView));
    }

    @Test
    public void linksStayOnTheSiteOrOpenOutside() {
        MainActivity activity = App.launch();
        WebView webView = App.webView(activity);
        WebViewClient client = client(webView);
        // Dropping launch intents makes started() reflect only the links tried below.
        shadowOf(activity).clearNextStartedActivities();

        // false means the WebView loads the link itself, which holds even for an unlisted host.
        for (String inside : new String[] {"https://customer-site.example/news", "https://unlisted.example/",
                "https://www.facebook.com/login"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(webView, inside));
        }
        assertNull(started(activity));
        // Document paths, PDF files and a maps host return true and are handed to ACTION_VIEW
        // unchanged.
        for (String outside : new String[] {"https://customer-site.example/documents/a", "https://customer-site.example/a.pdf",
                "https://www.maps.example/place"}) {
            assertTrue(outside, client.shouldOverrideUrlLoading(webView, outside));
            assertEquals(Intent.ACTION_VIEW + " " + outside, started(activity));
        }
        // tel: goes to the dialer and mailto: to a compose intent, each with the URI as given.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0102030405"));
        assertEquals(Intent.ACTION_DIAL + " tel:0102030405", started(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@customer-site.example"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@customer-site.example", started(activity));
    }

    /** The page opens a window from a link to url: the engine asks the app for a WebView. */
    private static WebView popup(MainActivity activity, String url) {
        // Sets an anchor hit-test result so the app can read the link target, builds a message
        // holding a WebViewTransport as onCreateWindow expects, asks for a window (not a dialog,
        // with a user gesture) and returns the WebView the app put in the transport.
        WebView webView = App.webView(activity);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        Message message = new Handler(Looper.getMainLooper()).obtainMessage();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        message.obj = transport;
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popupWindowsOpenOverThePageAndClose() throws Exception {
        MainActivity activity = App.launch();
        FrameLayout container = activity.findViewById(R.id.webview_layout);
        shadowOf(activity).clearNextStartedActivities();

        WebView blank = popup(activity, "https://customer-site.example/elsewhere");
        // The popup is the last child of the layout, so it sits over the main WebView.
        assertEquals(blank, container.getChildAt(container.getChildCount() - 1));
        // An ordinary link's first navigation leaves the app through ACTION_VIEW and removes the
        // popup, so indexOfChild gives -1.
        assertTrue(client(blank).shouldOverrideUrlLoading(blank, "https://customer-site.example/elsewhere"));
        assertEquals(Intent.ACTION_VIEW + " https://customer-site.example/elsewhere", started(activity));
        assertEquals(-1, container.indexOfChild(blank));

        WebView facebook = popup(activity, "https://www.facebook.com/dialog");
        App.pageFinished(activity, App.SITE);
        List<String> loaded = App.loaded(App.webView(activity));
        // The list size before the popup's page-finished lets the next assertion prove it injected
        // nothing into the main WebView.
        int before = loaded.size();
        client(facebook).onPageFinished(facebook, "https://www.facebook.com/dialog");
        assertEquals(before, loaded.size());
        // In the login popup, navigation on the login host stays in the popup; a navigation back
        // to the site is loaded by the main WebView and closes the popup.
        assertFalse(client(facebook).shouldOverrideUrlLoading(facebook, "https://m.facebook.com/login"));
        assertFalse(client(facebook).shouldOverrideUrlLoading(facebook, "https://customer-site.example/welcome"));
        assertEquals("https://customer-site.example/welcome", App.lastLoaded(activity));
        assertEquals(-1, container.indexOfChild(facebook));

        facebook = popup(activity, "https://www.facebook.com/dialog");
        // The page can also close such a popup itself through the bridge.
        App.bridge(activity, "closeFacebookPopup");
        assertEquals(-1, container.indexOfChild(facebook));
    }

    @Test
    public void bridgeRestartsOnNewBaseAddressAndClearsCookies() throws Exception {
        MainActivity activity = App.launch();
        // The cookie shows which page is allowed to clear the store.
        CookieManager.getInstance().setCookie(App.SITE, "session=1");
        // From an unlisted page, clearCookies and loadUrl leave the site cookie and the activity
        // alone.
        App.pageFinished(activity, "https://unlisted.example/");
        App.bridge(activity, "clearCookies");
        App.bridge(activity, "loadUrl", "https://unlisted.example/");
        assertEquals("session=1", CookieManager.getInstance().getCookie(App.SITE));
        assertFalse(activity.isFinishing());

        // From the site page, clearCookies empties the store, so getCookie gives null.
        App.pageFinished(activity, App.SITE);
        App.bridge(activity, "clearCookies");
        assertNull(CookieManager.getInstance().getCookie(App.SITE));

        // resetApplication finishes the activity and starts it again with its own intent.
        App.bridge(activity, "resetApplication");
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());

        MainActivity restarted = App.launch();
        App.pageFinished(restarted, App.SITE);
        // From the site, loadUrl to another host finishes the activity, and the relaunch loads
        // that host; the finally points the bridge back at SITE even when an assertion fails, so a
        // changed base address is not left for other tests.
        try {
            App.bridge(restarted, "loadUrl", "https://staging.customer-site.example/");
            assertTrue(restarted.isFinishing());
            assertEquals("https://staging.customer-site.example/", App.lastLoaded(App.start(shadowOf(restarted).getNextStartedActivity()).get()));
        } finally {
            App.bridge(restarted, "loadUrl", App.SITE);
        }
    }

    /** The page's file input: the engine hands the app its callback and the chooser's intent. */
    private static Uri[][] chooseFile(MainActivity activity, int resultCode, Intent result) {
        // Starts as {Uri.EMPTY}, so a null set by the callback differs from a callback never
        // called.
        final Uri[][] received = {{Uri.EMPTY}};
        WebView webView = App.webView(activity);
        // The chrome client must return true to take the callback; the params supply a GET_CONTENT
        // intent for any type and empty defaults.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> received[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
                    }

                    public int getMode() {
                        return MODE_OPEN;
                    }

                    public String[] getAcceptTypes() {
                        return new String[0];
                    }

                    public boolean isCaptureEnabled() {
                        return false;
                    }

                    public CharSequence getTitle() {
                        return null;
                    }

                    public String getFilenameHint() {
                        return null;
                    }
                }));
        // The chooser is the intent started for result; receiving its result makes
        // FileChooserResult turn the code and data into the Uri array given to the callback.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, resultCode, result);
        return received;
    }

    @Test
    public void chosenFileGoesBackToThePageAndCancelGivesNone() {
        MainActivity activity = App.launch();
        Uri file = Uri.parse("content://media/external/images/1");

        // OK with data gives the single chosen Uri; cancel with no data gives null.
        assertEquals(file, chooseFile(activity, Activity.RESULT_OK, new Intent().setData(file))[0][0]);
        assertNull(chooseFile(activity, Activity.RESULT_CANCELED, null)[0]);
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        MainActivity activity = App.launch();
        // Two history entries, so the first back press has a page to go back to.
        ShadowWebView engine = shadowOf(App.webView(activity));
        engine.pushEntryToHistory(App.SITE);
        engine.pushEntryToHistory(App.SITE + "news");

        // The first press calls goBack once and keeps the activity; the second is expected to
        // finish it.
        activity.onBackPressed();
        assertEquals(1, engine.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A minimal GET request for the site; only the main-frame flag varies, which decides whether a
     * failure is shown.
     */
    private static WebResourceRequest request(final boolean page) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(App.SITE);
            }

            public boolean isForMainFrame() {
                return page;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    /**
     * An error with the given code and a fixed description.
     */
    private static WebResourceError error(final int code) {
        return new WebResourceError() {
            public int getErrorCode() {
                return code;
            }

            public CharSequence getDescription() {
                return "failed";
            }
        };
    }

    /** A bad certificate: the app tells, and its button answers the engine. */
    private static String certificate(MainActivity activity) {
        // Sends an untrusted-certificate error with a handler that records its answer, expects a
        // dialog without a positive button, presses the negative one, runs the looper and returns
        // which handler method ran.
        final String[] answer = {null};
        WebView webView = App.webView(activity);
        client(webView).onReceivedSslError(webView, new SslErrorHandler() {
            public void proceed() {
                answer[0] = "proceed";
            }

            public void cancel() {
                answer[0] = "cancel";
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, App.SITE));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void loadErrorsShowErrorPageAndBadCertificateIsRefused() {
        MainActivity activity = App.launch();
        WebView webView = App.webView(activity);
        App.pageFinished(activity, App.SITE);

        // An HTTP error is only logged to the console with its reason phrase; no page is loaded.
        client(webView).onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(script("console.debug('[ANDROID] onReceivedHttpError : errorResponse=Not Found');"), App.lastLoaded(activity));
        // Code -1 on the main frame and a host lookup failure on a subresource both leave the
        // page; only the host lookup failure on the main frame below loads ERROR_PAGE.
        client(webView).onReceivedError(webView, request(true), error(-1));
        client(webView).onReceivedError(webView, request(false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertFalse(App.lastLoaded(activity).startsWith("file:"));
        client(webView).onReceivedError(webView, request(true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(ERROR_PAGE, App.lastLoaded(activity));

        App.pageFinished(activity, App.SITE);
        // The certificate is refused with cancel, and the error page stays last loaded.
        assertEquals("cancel", certificate(activity));
        assertEquals(ERROR_PAGE, App.lastLoaded(activity));
    }

    @Test
    public void diagnosticsAreSentToTheAppServiceAndEchoedIntoTheConsole() throws Exception {
        // Ensures the https handler is installed before the app sends anything.
        AppService.install();
        MainActivity activity = App.launch();
        App.pageFinished(activity, App.SITE);

        // Each level is echoed into the console with an [ANDROID] prefix; for "it's step 3" the
        // script drops the apostrophe, the request encodes it as %27 and the log keeps it.
        MainActivity.debug("test", "step 1");
        assertEquals(script("console.debug('[ANDROID] step 1');"), App.lastLoaded(activity));
        MainActivity.info("test", "step 2");
        assertEquals(script("console.info('[ANDROID] step 2');"), App.lastLoaded(activity));
        MainActivity.error("test", "it's step 3");
        assertEquals(script("console.error('[ANDROID] its step 3');"), App.lastLoaded(activity));
        String service = "https://app-service.example/";
        // Requests leave from other threads, so wasRequested polls up to 100 times at 50 ms.
        assertTrue(AppService.wasRequested(service + "appDebug?client=BrimeVo&plateform=android&message=step+1"));
        assertTrue(AppService.wasRequested(service + "appInfo?client=BrimeVo&plateform=android&message=step+2"));
        assertTrue(AppService.wasRequested(service + "appError?client=BrimeVo&plateform=android&message=it%27s+step+3"));
        // Index 2: the third message logged under tag "test".
        assertEquals("it's step 3", ShadowLog.getLogsForTag("test").get(2).msg);
        // one request queue, with its dispatchers, serves every message
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }

    @Test
    public void validityCheckAnsweredKoShowsUnavailablePage() throws Exception {
        AppService.install();
        String check = "https://app-service.example/checkValidity?appName=BrimeVo";
        // The record is static and shared by all tests, so it is cleared before checking the
        // launch.
        AppService.requested.clear();
        MainActivity unreachable = App.launch();
        // The check is not sent during launch but within one second of main-looper time after it.
        assertFalse(AppService.requested.contains(check));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppService.wasRequested(check));
        // With no answer set, the request fails as an unreachable host and the site stays loaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.SITE, App.lastLoaded(unreachable));

        // The answer arrives on another thread and its result is posted to the main looper, so the
        // loop sleeps and idles until a file: page is loaded or 100 tries pass; the finally resets
        // the shared answer.
        AppService.validityAnswer = "KO";
        try {
            MainActivity refused = App.launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < 100 && !App.lastLoaded(refused).startsWith("file:"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("file:///android_asset/unavailable.html", App.lastLoaded(refused));
        } finally {
            AppService.validityAnswer = null;
        }
    }
}
