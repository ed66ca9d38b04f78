/*
 * Hosts one full-screen WebView that loads a site configured in string resources and gives its
 * pages native features: geolocation, file upload, popup windows, push-notification data and
 * logging. onCreate sets up the WebView and picks the start address, either from a view intent on
 * the app host or from the notification values held in OneSignalHandler's statics. A loading view
 * stays up until MyWebViewClient.onPageFinished injects a JavaScript shim. Every snippet goes
 * through injectJs, which queues snippets until that first finish and afterwards posts them to the
 * UI thread. Static fields let the static helpers and inner classes share whichever activity,
 * webview and popup the last onCreate stored.
 */
package io.brimevo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Set in onCreate. The static injectJs, closeFacebookPopup and checkValidity helpers reach the
     * page through it.
     */
    private static WebView webview;
    /**
     * Child WebView created by onCreateWindow for any new-window request, not only for Facebook
     * links; it is null while no popup is shown.
     */
    private static WebView facebookPopup;
    /**
     * Last activity that ran onCreate. Static helpers use it for resources, runOnUiThread and the
     * Volley context.
     */
    private static MainActivity instance;
    /**
     * False until the main webview finishes a page, and set back to false when
     * processIntentAndLoadUrl loads a new address; while it is false, injectJs queues its snippets
     * instead of running them.
     */
    private static boolean onPageFinishedDone;
    /**
     * Snippets wait here in call order; onPageFinished replays them after its shim and then
     * empties the list.
     */
    private static List<String> injectJsBeforePageFinishedDone = new ArrayList<>();
    /**
     * True between onResume and onPause.
     */
    public static boolean visible = false;

    /**
     * Request code for the chooser launched by onShowFileChooser; onActivityResult matches results
     * against it.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Pending multi-file callback from onShowFileChooser. It must get exactly one value, or null
     * on cancel, before a new chooser can replace it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Last address loaded by processIntentAndLoadUrl; a new intent that resolves to the same
     * address does not reload the page.
     */
    private static String url;
    /**
     * Set by the page through the bridge's loadUrl. Once set it replaces app_url in getUrl for the
     * rest of the process, because it is static.
     */
    private static String overrideUrl;
    /**
     * Link address that opened a non-Facebook popup. While it is set, isUrlToBeOpenedExternally
     * treats that exact address as external; it is cleared when the address is handed to a
     * browser.
     */
    private static String urlTargetBlank;
    /**
     * Address the main webview last started loading; BridgeJsToApp.isAppPage decides which bridge
     * calls are allowed from it.
     */
    private static String pageUrl;
    /**
     * Layout that popup WebViews are stacked into, above the main webview.
     */
    private static FrameLayout container;
    private static Context context;
    private static RequestQueue requestQueue;
    /**
     * Single-Uri callback used by the legacy openFileChooser overloads and answered in
     * onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Order matters here: instance is stored before any helper that reads it runs, and the WebView
     * is fully configured and given its clients before the first loadUrl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // force portrait
        if(getString(R.string.app_orientation).equals("portrait")){
            // Only the exact resource value "portrait" locks the orientation; any other value
            // leaves it to the system.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_main);

        // store the activity instance
        instance = this;

        // activate cookie
        CookieManager.getInstance().setAcceptCookie(true);

        // manage push notification
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new OneSignalHandler())
                .init();

        // Created early so startLocationUpdate and onPause always have a client to register and
        // remove callbacks with.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Remote debugging of page content is switched on only when app_debug is "true" and the
        // API level is 19 or higher, where this static method exists.
        if(getString(R.string.app_debug).equals("true") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webview = findViewById(R.id.mywebView);
        container = findViewById(R.id.webview_layout);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAppCacheEnabled(true);
        // Follows app_gps; when it is "true", onPageFinished also replaces navigator.geolocation
        // with calls into the native bridge.
        webview.getSettings().setGeolocationEnabled(getString(R.string.app_gps).equals("true"));
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Together with setSupportMultipleWindows, this makes window.open and target=_blank links
        // reach MyWebChromeClient.onCreateWindow instead of loading in place.
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.setSoundEffectsEnabled(true);
        if(getString(R.string.app_noSleep).equals("true")){
            // Keeps the display awake while the webview is on screen, when app_noSleep is "true".
            webview.setKeepScreenOn(true);
        }
        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // Specific API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // The same client class is also given to popup views; its callbacks compare the view
        // argument with webview to tell them apart.
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient());

        // Exposes BridgeJsToApp to page scripts as window.bridgeJsToApp. Its methods are called on
        // a WebView background thread, not the UI thread.
        webview.addJavascriptInterface(new BridgeJsToApp(), "bridgeJsToApp");

        // When offline, onCreate shows the bundled error page and returns early. The validity
        // check, start address, context and loading screen are then all skipped for this run.
        if(!isOnline()) {
            webview.loadUrl("file:///android_asset/error.html");

            return;
        }

        checkValidity();

        Intent intent = getIntent();
        String action = intent.getAction();
        String data = intent.getDataString();
        // A deep link is loaded as given only when it is an http or https address on app_host. Any
        // other launch builds its address from the notification statics.
        if (Intent.ACTION_VIEW.equals(action) && data != null && isAppHostUrl(data)) {
            webview.loadUrl(data);
        } else {
            // Clearing the static url makes the comparison in processIntentAndLoadUrl fail, so the
            // first page always loads, even when an earlier activity in the same process left a
            // value behind.
            url = null;
            processIntentAndLoadUrl();
        }

        context = getApplicationContext();

        // Display Loading Screen
        showLoadingScreen();
    }

    // Loading management
    public void showLoadingScreen(){
        // Shows the loading view and hides the webview. hideLoadingScreen reverses this once
        // onPageFinished has run for the main view.
        findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
        findViewById(R.id.mywebView).setVisibility(View.GONE);
    }

    public void hideLoadingScreen(){
        findViewById(R.id.loadingView).setVisibility(View.GONE);
        findViewById(R.id.mywebView).setVisibility(View.VISIBLE);
    }

    // Location
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Built lazily by getAndroidLocationRequest and shared by the settings check in onResume and
     * by the update registration.
     */
    private LocationRequest androidLocationRequest;
    /**
     * Most recent fix. It stays null until the first update; callPositionCallback then answers the
     * page with a permission error.
     */
    private Location location;
    /**
     * Three states. null means no outcome yet, so callPositionCallback keeps retrying; false means
     * permission was refused or device location is off; true means at least one fix has arrived.
     */
    private Boolean locationCallback;
    /**
     * Non-null while updates are registered. It prevents a second registration and is removed and
     * nulled in onPause.
     */
    private LocationCallback mLocationCallback;
    /**
     * Set by the page's watchPosition and cleared by clearWatch; while it is true, every new fix
     * is pushed to the page.
     */
    private boolean locationWatch;
    /**
     * Outcome of the asynchronous device location-settings check made in onResume.
     */
    private boolean phoneLocationSetup;
    /**
     * Whether fine-location permission was held at the last onResume.
     */
    private boolean appLocationSetup;
    private static final int REQUEST_CODE_LOCATION = 200;

    /**
     * Starts updates only when both the asynchronous settings check and the synchronous permission
     * check report success. onResume calls this from both paths, so whichever finishes last
     * triggers the start.
     */
    private void startLocationUpdateIfSetup() {
        debug(TAG, "Inside startLocationUpdateIfSetup with phoneLocationSetup=" + phoneLocationSetup +" and appLocationSetup=" + appLocationSetup );
        if(!phoneLocationSetup) {
            return;
        }

        // Not yet setup ?
        if(!appLocationSetup) {
            return;
        }

        // Start Update
        startLocationUpdate();
    }

    /**
     * Does nothing unless app_gps is "true", and nothing if a callback is already registered. With
     * device location off, it sets locationCallback to false so pending position requests fail,
     * then shows the popup. Without permission, it asks for it, and onRequestPermissionsResult
     * calls back in here after a grant.
     */
    private void startLocationUpdate() {
        if (!getString(R.string.app_gps).equals("true")){
            return;
        }

        debug(TAG, "Inside startLocationUpdate with locationCallback=" + locationCallback + ", phoneLocationSetup=" + phoneLocationSetup + " and gpsAskSettings=" + getString(R.string.app_gps) );


        // already started ?
        if(mLocationCallback != null){
            return;
        }

        // location not enable
        if(!phoneLocationSetup) {
            locationCallback = false;
            showLocationDisablePopup();

            return;
        }

        if (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    location = locationResult.getLastLocation();

                    // The page hears onPermissionLocationGranted only on a change from false to
                    // true. For example, after a refusal the user enables location in settings;
                    // the first fix after that triggers it. A first fix that arrives while the
                    // value is still null does not.
                    if(locationCallback != null && !locationCallback){
                        injectJs("bridgeAppToJs.onPermissionLocationGranted()");
                    }

                    locationCallback = true;

                    // watch location active ?
                    if(locationWatch){
                        // While a watch is active, each fix, roughly every five seconds, is sent
                        // to the page's watchPosition success callback.
                        callPositionCallback("watchPosition");
                    }
                }
            };

            // Results are delivered on the calling thread's looper. The callers here are lifecycle
            // and WebViewClient callbacks, which run on the main thread.
            fusedLocationClient.requestLocationUpdates(getAndroidLocationRequest(),
                    mLocationCallback,
                    Looper.myLooper()
            );
            
        } else {
            ActivityCompat.requestPermissions(instance ,new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    debug(TAG, "Location permission has now been granted");

                    // After a grant the permission check inside startLocationUpdate passes, so the
                    // callback is registered this time.
                    startLocationUpdate();
                    
                } else {
                    debug(TAG, "Location permission was NOT granted");
                    // After a refusal, current and later position requests from the page get the
                    // 'Permission denied' error.
                    locationCallback = false;
                    showLocationDisablePopup();
                }
                return;
            }
        }
    }

    /**
     * Single lazily built request: five-second interval and fastest interval, balanced power
     * accuracy. The settings check and the updates use the same instance.
     */
    private LocationRequest getAndroidLocationRequest() {
        if(androidLocationRequest == null){
            androidLocationRequest = LocationRequest.create();
            androidLocationRequest.setInterval(5000L); // 5 secondes
            androidLocationRequest.setFastestInterval(5000L); // 5 secondes
            androidLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        return androidLocationRequest;
    }

    /**
     * Shown only when app_gpsAskSettings is "true". OK opens the device location settings when
     * location is off, and otherwise the app's details screen, where permission can be granted.
     */
    private void showLocationDisablePopup() {
        debug(TAG, "Inside showLocationDisablePopup with gpsAskSettings=" + getString(R.string.app_gpsAskSettings) + " and phoneLocationSetup=" + phoneLocationSetup);

        if (!getString(R.string.app_gpsAskSettings).equals("true")) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Localisation désactivée")
                .setMessage("Veuillez activer le service de localisation")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(!phoneLocationSetup){
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * When the running activity receives a new intent, for example from opening a notification,
     * only the notification statics are read; the intent's own data is not checked here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        processIntentAndLoadUrl();
    }

    private void processIntentAndLoadUrl() {
        try {
            String js = OneSignalHandler.js;
            String path = OneSignalHandler.path;
            String pathArg = OneSignalHandler.pathArg;
            final String callback = OneSignalHandler.callback;

            if(js != null && !js.equals("")){
                // If a page has already finished, this script runs on the current page before any
                // redirect below; otherwise it waits in the queue for the next finish.
                injectJs(js);
            }

            // send callback
            if(callback != null && !callback.equals("")){
                RequestQueue queue = getRequestQueue();
                // The callback is appended to the base address with no separator added. The
                // response is ignored, and a failure is only logged.
                final String callbackUrl = getUrl() + callback;
                StringRequest getRequest = new StringRequest(
                        Request.Method.GET, callbackUrl,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {

                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error(TAG, "An error occurs with the notification callback send to " + callbackUrl);
                            }
                        }
                );
                queue.add(getRequest);
            }

            // Redirect to url
            String fullUrl =  getUrl() + path + pathArg;
            // Resetting the flag makes later injections wait for the new page rather than run on
            // the one being replaced.
            if(url == null || !url.equals(fullUrl)){
                onPageFinishedDone = false;
                url = fullUrl;

                webview.loadUrl(url);
            }

            OneSignalHandler.initStatics();
        } catch (Exception e) {
            // Any failure is reported through error(), which also logs remotely and to the page
            // console.
            error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Marks the activity visible, then runs two checks that can each start location updates: an
     * asynchronous device-settings check and a synchronous permission check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        visible = true;

        // location setting
        SettingsClient client = LocationServices.getSettingsClient(this);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        builder.addLocationRequest(getAndroidLocationRequest());

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // Listeners registered with the activity are removed automatically when it stops, so no
        // stale callback touches the fields afterwards.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                phoneLocationSetup = true;
                startLocationUpdateIfSetup();
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failure only records the flag; the popup appears later, when startLocationUpdate
                // runs with location still off.
                phoneLocationSetup = false;
            }
        });

        // app location setting
        if (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            appLocationSetup = false;
        } else {
            appLocationSetup = true;
            startLocationUpdateIfSetup();
        }
    }

    /**
     * Removing the callback stops updates in the background, and nulling it lets
     * startLocationUpdate register again after resume. The last location and locationCallback are
     * kept, so a page request while paused gets the old fix.
     */
    @Override
    protected void onPause() {
        visible = false;

        // location updates start again on resume
        if(mLocationCallback != null){
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationCallback = null;
        }

        super.onPause();
    }

    /**
     * API 21 and above answer the multi-file callback using parseResult, which gives null on
     * cancel. Older versions answer the single-Uri callback; there, any other request code shows
     * the upload-failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            if (requestCode != REQUEST_SELECT_FILE)
                return;
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Clearing the callback lets the next onShowFileChooser start without cancelling a
            // callback that has already been answered.
            uploadMessage = null;
        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) return;
                // A cancelled pick or a missing result intent gives the page null instead of a
                // Uri.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else
                Toast.makeText(context, "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Static so bridge code can call it; it must run on the UI thread because it removes a view.
     * It does nothing when no popup exists.
     */
    public static void closeFacebookPopup(){
        if(facebookPopup != null){
            facebookPopup.setVisibility(View.GONE);
            container.removeView(facebookPopup);
            facebookPopup = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through the main webview's history first and falls back to the default
        // behaviour, which closes the activity. An open popup is not considered.
        if (webview.canGoBack()){
            webview.goBack();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * A network that is still connecting counts as online, so the initial load may still fail and
     * be handled by onReceivedError.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * While locationCallback is null, it re-posts itself every 1000 ms on the main looper until a
     * fix or a refusal sets it. Bridge callers run on a thread without a looper, hence the
     * main-looper Handler. A null location gives error code 1; otherwise it builds a position
     * object resembling the browser's.
     */
    private void callPositionCallback(final String functionName){
        if(locationCallback == null){
            // retry later on the main thread, the caller may be a thread without looper
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callPositionCallback(functionName);
                }
            }, 1000);
        } else {
            if(location == null){
                // no permission or location not enable
                injectJs("_brimeVo." + functionName + "Error({code: 1, message: 'Permission denied'});");
            } else {
                // Numbers are joined as Java text, so a latitude of 48.85 appears as "latitude:
                // 48.85". timestamp is always null, and altitudeAccuracy is real only on API 26
                // and above.
                injectJs("_brimeVo." + functionName + "Success("
                        + "{timestamp: null, coords: {latitude: "+location.getLatitude()
                        +", longitude: "+location.getLongitude()+ ", altitude: "+location.getAltitude()+", accuracy: "+location.getAccuracy()
                        +", altitudeAccuracy:"+ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : "null")+", heading:"+location.getBearing()+", speed:"+location.getSpeed()+"}}"
                        + ");");
            }
        }
    }

    /**
     * On API 22 and above, removal runs asynchronously and flush writes the result to storage.
     * Older versions use CookieSyncManager, and context is needed only there. Failures go to
     * logcat only, not through error().
     */
    public static void clearCookies(Context context)
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Log.d(TAG, "Using clearCookies code for API >= " + Build.VERSION_CODES.LOLLIPOP_MR1);
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                Log.d(TAG, "Using clearCookies code for API < " + Build.VERSION_CODES.LOLLIPOP_MR1);
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Always false unless app_facebookPopup is "true". The match is on a substring of the host, so
     * "m.facebook.com" matches, and so does any host containing that text.
     */
    private boolean isUrlFacebook(String urlArg){
        if(!getString(R.string.app_facebookPopup).equals("true")){
            return false;
        }

        String host = Uri.parse(urlArg).getHost();
        return host != null && host.contains("facebook.com");
    }

    private boolean isAppHostUrl(String urlArg){
        Uri uri = Uri.parse(urlArg);
        String scheme = uri.getScheme();
        String host = uri.getHost();

        return host != null && scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                && host.equalsIgnoreCase(getString(R.string.app_host));
    }

    /**
     * Any address that is not http or https, or has no host (tel:, mailto: and the like), is
     * external. The pending target-blank address is external. On app_host, compared
     * case-sensitively here, an address is external when it contains host + "/" + any configured
     * path, or ends in ".pdf". On other hosts it is external only when the host contains a
     * configured domain; otherwise it stays in the webview.
     */
    private boolean isUrlToBeOpenedExternally(String urlArg){
        Uri uri = Uri.parse(urlArg);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        boolean isExternal = false;

        if(host != null && scheme != null && (scheme.equals("http") || scheme.equals("https"))){
            if(urlTargetBlank != null && urlTargetBlank.equals(urlArg)){
                isExternal = true;
            } else if(host.equals(getString(R.string.app_host))){
                for(String externalPath : getExternalPath()){
                    if(urlArg.contains(getString(R.string.app_host) + "/" + externalPath)){
                        isExternal = true;
                    }
                }

                if(urlArg.endsWith(".pdf")){
                    isExternal = true;
                }
            } else {
                for(String externalDomain : getExternalDomain()){
                    if(host.contains(externalDomain)){
                        isExternal = true;
                    }
                }
            }
        } else {
            isExternal = true;
        }

        return isExternal;
    }

    /**
     * overrideUrl, once the page has set it, takes precedence over the configured app_url.
     */
    private String getUrl(){
        if(overrideUrl != null){
            return overrideUrl;
        }

        return getString(R.string.app_url);
    }

    /**
     * Serves both the main webview and popup views; callbacks that must affect only the main page
     * compare the view with webview.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Returning false lets the WebView load the address itself, and true means it was handed
         * to another app. A popup leaving Facebook is closed first, and an internal address then
         * loads in the main view. Facebook and other internal addresses load in place. If starting
         * an intent throws, the error is logged and false is returned.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlArg) {
            try {

                // Trace for a link opened in a new window: onCreateWindow stored its address in
                // urlTargetBlank. The popup's first load is therefore not Facebook, so the popup
                // closes, and the address counts as external, so it reaches the browser branch
                // below.
                if(facebookPopup != null && view.equals(facebookPopup) && !isUrlFacebook(urlArg)) {
                    // is facebook poppup and leave facebook
                    closeFacebookPopup();

                    if(!isUrlToBeOpenedExternally(urlArg)){
                        // not external URL
                        webview.loadUrl(urlArg);

                        return false;
                    }
                }


                // Facebook pages stay in whichever view requested them, so a login flow can run in
                // the popup.
                if(isUrlFacebook(urlArg)){
                    return false;
                }

                if(!isUrlToBeOpenedExternally(urlArg)){
                    return false;
                }

                // external url
                if (urlArg.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(urlArg));
                    startActivity(intent);
                } else if (urlArg.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse(urlArg));
                    startActivity(intent);
                } else {
                    // Cleared so that later in-app loads of the same address are no longer forced
                    // outside.
                    urlTargetBlank = null;

                    // Open browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(urlArg));
                    startActivity(intent);
                }

                return true;
            } catch (Exception e) {
                error(TAG, e.getMessage(), e);

                return false;
            }
        }

        /**
         * Only the main view updates pageUrl, so popup navigation never changes which bridge calls
         * isAppPage allows.
         */
        @Override
        public void onPageStarted(WebView view, String urlArg, Bitmap favicon) {
            super.onPageStarted(view, urlArg, favicon);

            if(view == webview){
                pageUrl = urlArg;
            }
        }

        /**
         * Exceptions thrown while loading a subresource are reported instead of propagating out of
         * the callback.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            try {
                super.onLoadResource(view, url);
            } catch (Exception e) {
                error(TAG, e);
            }
        }

        /**
         * Runs only for the main view. It marks the page finished, injects the shim, replays
         * queued snippets in order, applies client-specific script, hides the loading view, tries
         * to start location and calls bridgeAppToJs.onInit. Because the flag is set first, the
         * later injectJs calls are posted to the UI thread in call order, so the shim runs before
         * the queued snippets.
         */
        @Override
        public void onPageFinished(WebView view, String urlArg) {

            super.onPageFinished(view, urlArg);

            // popup page
            if(view != webview){
                return;
            }

            // Set before any injectJs call here. Otherwise the flush loop would append to the very
            // list it is iterating.
            onPageFinishedDone = true;

            String js = "";

            // Console log
            js += "if (typeof console == 'undefined') {console = {};};";
            js += "if (typeof console.debug == 'undefined') {console.debug = function(){};};";
            js += "if (typeof console.info == 'undefined') {console.info = function(){};};";
            js += "if (typeof console.error == 'undefined') {console.error = function(){};};";

            // Create bridge if not present
            js += "if (typeof bridgeAppToJs == 'undefined') {bridgeAppToJs = {}; bridgeAppToJs.onInit = function(userInfo){}; bridgeAppToJs.onPermissionLocationGranted = function() {};}";

            // nullify callback for app
            js += "_brimeVo = {};";

            // With app_gps "true", the three geolocation functions are replaced. They store the
            // page's callbacks on _brimeVo and call the bridge; options are ignored, watchPosition
            // returns no id, and clearWatch ignores its argument and stops the single watch.
            if(getString(R.string.app_gps).equals("true")){
                // navigator.geolocation.getCurrentPosition
                js += "navigator.geolocation.getCurrentPosition = function(success, error, options) {";
                js += "_brimeVo.getCurrentPositionSuccess = success;";
                js += "_brimeVo.getCurrentPositionError = error;";
                js += "bridgeJsToApp.getCurrentPositionBrimeVo();";
                js += "};";

                // navigator.geolocation.watchPosition
                js += "navigator.geolocation.watchPosition = function(success, error, options) {";
                js += "_brimeVo.watchPositionSuccess = success;";
                js += "_brimeVo.watchPositionError = error;";
                js += "bridgeJsToApp.watchPositionBrimeVo();";
                js += "};";

                // navigator.geolocation.clearWatch
                js += "navigator.geolocation.clearWatch = function(id) {";
                js += "bridgeJsToApp.clearWatchBrimeVo();";
                js += "};";
            }

            // display
            // set visible and none
            js += "_brimeVo.setDisplay = function(elt, display) {";
            // setDisplay accepts one element or an array-like collection; true sets 'inherit' and
            // false sets 'none'. A missing element or an empty collection is a no-op.
            js += "if(!elt){return;}";
            js += "var display = (display?'inherit':'none');";
            js += "if (typeof elt.length!='undefined'){";
            js += "if (elt.length>0){";
            js += "for(var i=0;i<elt.length;i++) {";
            js += "elt[i].style.display=display;";
            js += "}";
            js += "}";
            js += "}else {";
            js += "elt.style.display=display;";
            js += "}";
            js += "};";

            js += "_brimeVo.setVisible = function(elt){_brimeVo.setDisplay(elt, true);};";
            js += "_brimeVo.setInvisible = function(elt){_brimeVo.setDisplay(elt, false);};";
            // Pages can tag elements with these class names so that they appear or disappear only
            // inside the app, or only on Android.
            js += "_brimeVo.setVisible(document.getElementsByClassName('brimevo-app-visible'));";
            js += "_brimeVo.setVisible(document.getElementsByClassName('brimevo-android-visible'));";
            js += "_brimeVo.setInvisible(document.getElementsByClassName('brimevo-app-invisible'));";
            js += "_brimeVo.setInvisible(document.getElementsByClassName('brimevo-android-invisible'));";

            injectJs(js);

            // js waiting onPageFinished
            for(String js2 : injectJsBeforePageFinishedDone) {
                // Snippets queued before this first finish, from logging or notification handling,
                // now run after the shim.
                injectJs(js2);
            }
            injectJsBeforePageFinishedDone.clear();


            // specific client processing
            specialClientInjection();

            // Shown only now, so the user never sees the page before the shim and the class
            // toggles have applied.
            hideLoadingScreen();

            // Tried again at each page finish; it returns at once if updates are already
            // registered.
            startLocationUpdate();

            // The OneSignal subscription id becomes playerId in the onInit payload. A null id is
            // joined as the text 'null'.
            final OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();

            // Values are placed inside single quotes without escaping, and the bridge default from
            // the shim ensures onInit exists even when the page defines none.
            String js2 = "bridgeAppToJs.onInit({";
            js2 += "plateform: 'android', ";
            js2 += "language: '" + Locale.getDefault().getLanguage() + "', ";
            js2 += "country: '" + Locale.getDefault().getCountry() + "', ";
            String playerId = status.getSubscriptionStatus().getUserId();
            js2 += "playerId: '" + playerId + "'});";
            injectJs(js2);
        }

        /**
         * On API 23 and above, connection failures go to logcat only; other errors are reported
         * through error(), and ERROR_UNKNOWN stops there. Failures of subresources are ignored. A
         * main-frame failure replaces the page with the bundled error page.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                if(error.getErrorCode() == WebViewClient.ERROR_CONNECT){
                    Log.e(TAG, "onReceivedError : error=" + error.getErrorCode() + " " + error.getDescription());
                } else {
                    error(TAG, "onReceivedError : error=" + error.getErrorCode() + " " + error.getDescription());

                    // not Internet error
                    if(error.getErrorCode() == WebViewClient.ERROR_UNKNOWN){
                        return;
                    }

                }

                // a resource of the page
                if(!request.isForMainFrame()){
                    return;
                }
            } else {
                error(TAG, "onReceivedError");
            }

            webview.loadUrl("file:///android_asset/error.html");
        }

        /**
         * HTTP error statuses are only logged; the page the server returned stays displayed and no
         * error page is shown.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                debug(TAG, "onReceivedHttpError : errorResponse=" + errorResponse.getReasonPhrase());
            } else {
                debug(TAG, "onReceivedHttpError");
            }
        }

        /**
         * Shows a dialog with only a cancel button, which cancels the load and switches the main
         * view to the bundled error page.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            try {
                error(TAG, "Inside onReceivedSslError : " + error.toString());

                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setMessage("Le certificat est invalide.");
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();

                        webview.loadUrl("file:///android_asset/error.html");
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e){
                error("Catch onReceivedSslError", e);
            }
        }

        /**
         * Applies only when app_domaine equals one configured value. After 800 ms it turns the
         * QUICK_ACTION_BAR element visible if its computed visibility is hidden. A missing element
         * throws inside the page, and injectJs's wrapper logs that to the console.
         */
        private void specialClientInjection() {
            // client specific : quick action bar
            if (getString(R.string.app_domaine).equals("customer-site.example")){

                String js = "setTimeout(function() {";
                js += "if (window.getComputedStyle(document.getElementById('QUICK_ACTION_BAR')).getPropertyValue('visibility') == 'hidden') {";
                js += "document.getElementById('QUICK_ACTION_BAR').style.visibility = 'visible';";
                js += "}";
                js += "}, 800);";

                MainActivity.injectJs(js);

            }
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        /**
         * invoke(origin, true, false) grants the page's geolocation request for this origin
         * without storing the choice.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        /**
         * Each new-window request builds a full-size WebView on top of the container and stores it
         * as facebookPopup, replacing any earlier reference. The hit test gives the tapped link's
         * address, or null for script-opened windows. A non-Facebook link gets a transparent popup
         * and is recorded in urlTargetBlank. The transport hands the new view back so the WebView
         * loads the target in it.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            try {
                facebookPopup = new WebView(context);
                facebookPopup.setVerticalScrollBarEnabled(false);
                facebookPopup.setHorizontalScrollBarEnabled(false);
                facebookPopup.setWebViewClient(new MyWebViewClient());
                facebookPopup.getSettings().setJavaScriptEnabled(true);
                facebookPopup.getSettings().setSavePassword(false);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                facebookPopup.setLayoutParams(params);

                container.addView(facebookPopup);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                WebView.HitTestResult result = view.getHitTestResult();
                String url = result.getExtra();

                if(url != null) {
                    if(!isUrlFacebook(url)) {
                        facebookPopup.setBackgroundColor(Color.TRANSPARENT);
                        urlTargetBlank = url;
                    }
                }

                transport.setWebView(facebookPopup);
                resultMsg.sendToTarget();

                return true;
            } catch (Exception e) {
                error(TAG, e);
                return false;
            }

        }

        /**
         * Left empty, so a page calling window.close does not remove the popup; the page can use
         * the bridge's closeFacebookPopup instead.
         */
        @Override
        public void onCloseWindow(WebView window) {

        }

        protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"),
                    FILECHOOSER_RESULTCODE);
        }
        /**
         * Any pending callback is first answered with null, because the WebView opens no new
         * chooser until the previous one has received a value. If no activity can handle the
         * intent, the callback is dropped and false returned, leaving the WebView's default
         * handling to answer it.
         */
        @Override
        public boolean onShowFileChooser(
                WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams)
        {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                return true;
            }

            Intent intent = fileChooserParams.createIntent();
            try
            {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                uploadMessage = null;
                Toast.makeText(context, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        /**
         * Variant with a capture argument. It behaves like the other legacy overloads and stores
         * the callback for onActivityResult.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult( Intent.createChooser( i, "File Browser" ),
                    FILECHOOSER_RESULTCODE );
        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
        }
    }

    /**
     * Each message goes to logcat, is sent to the remote logging endpoint and is echoed to the
     * page console. Single quotes are removed so the text cannot end the JavaScript string
     * literal. Before the first page finish, the console echo waits in the queue.
     */
    public static void debug(String tag, String message){
        try {
            Log.d(tag, message);
            brimeVoCall(2, message);
            MainActivity.injectJs("console.debug('[ANDROID] " + message.replaceAll("'", "") + "');");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Same three outputs as debug, tagged as info for the remote call and the console.
     */
    public static void info(String tag, String message){
        try {
            Log.i(tag, message);
            brimeVoCall(1, message);
            MainActivity.injectJs("console.info('[ANDROID] " + message.replaceAll("'", "") + "');");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Same three outputs as debug, tagged as error for the remote call and the console.
     */
    public static void error(String tag, String message){
        try {
            Log.e(tag, message);
            brimeVoCall(0, message);
            MainActivity.injectJs("console.error('[ANDROID] " + message.replaceAll("'", "") + "');");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Flattens the stack into one line, "message : frame, frame, ...", and passes it to the
     * two-argument error. A null message appears as "null".
     */
    public static void error(String tag, String message, Exception e){
        try {
            StringBuffer stack = new StringBuffer(message + " : ");
            for (StackTraceElement element : e.getStackTrace()) {
                stack.append(element.toString() + ", ");
            }

            error(tag, stack.toString());
        } catch (Exception e2) {
            Log.e(TAG, e2.getMessage(), e2);
        }
    }

    /**
     * Uses the exception's own message as the text before the stack frames.
     */
    public static void error(String tag, Exception e){
        error(tag, e.getMessage(), e);
    }

    /**
     * loadUrl must be called on the UI thread, and callers include bridge threads and background
     * threads, so the call is posted through instance. The snippet runs inside a function whose
     * try/catch sends any script error and its stack to console.error rather than stopping the
     * page.
     */
    private static void injectJs(final String js) {
        if(!onPageFinishedDone){
            injectJsBeforePageFinishedDone.add(js);
            return;
        }

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webview == null) {
                    Log.e(TAG, "No injectJs because the webview is null");
                    return;
                }

                // The doubled backslash in Java becomes \n inside the JavaScript string, putting a
                // line break between the message and the stack.
                webview.loadUrl("javascript:(function() {try {" + js + "} catch(e) {console.error('BrimeVo js error : ' + e.message + '\\n' + e.stack);}})()");
            }
        });
    }

    // logType : 0 = error, 1 = info, other = debug
    private static void brimeVoCall(int logType, String message){
        // Builds a GET request to a fixed service path chosen by log type. The app name comes from
        // app_name, or is empty when no activity exists yet. The message is URL-encoded with the
        // platform's default charset.
        try {
            String path = "appDebug";
            if(logType == 0){
                path = "appError";
            } else if(logType == 1){
                path = "appInfo";
            }
            httpCall("https://app-service.example/" + path + "?client=" + (instance != null ? instance.getString(R.string.app_name) : "") + "&plateform=android&message=" + URLEncoder.encode(message));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Skipped only when an activity exists and app_check_validity is not "true". new Handler()
     * binds to the calling thread's looper, so it must be called from a looper thread such as the
     * one running onCreate. After one second, a worker thread fetches the service's answer.
     */
    public static void checkValidity(){
        if(instance != null && !instance.getString(R.string.app_check_validity).equals("true")){
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override

                    public void run() {
                        HttpURLConnection cnx = null;
                        InputStream inputStream = null;

                        try {
                            if(instance == null) {
                                return;
                            }

                            String appName = instance.getString(R.string.app_name);
                            URL url = new URL("https://app-service.example/checkValidity?appName=" + appName);
                            cnx = (HttpURLConnection) url.openConnection();
                            // Caching is disabled so every launch asks the service again instead
                            // of reusing a stored answer.
                            cnx.setUseCaches(false);

                            inputStream = cnx.getInputStream();

                            ByteArrayOutputStream result = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;

                            // Reads the whole body in chunks of up to 1024 bytes before decoding
                            // it as UTF-8.
                            while ((length = inputStream.read(buffer)) != -1) {
                                result.write(buffer, 0, length);
                            }

                            String response = result.toString("UTF-8");
                            // Only a body that is exactly "KO" switches the main view to the
                            // bundled unavailable page. Any other body, or any failure, leaves the
                            // app running.
                            if(response != null && response.equals("KO")){
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(webview != null) {
                                            webview.loadUrl("file:///android_asset/unavailable.html");
                                        }
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        finally {
                            // Each cleanup call has its own try because either object may still be
                            // null when the request failed early.
                            try { cnx.disconnect(); } catch (Exception e) { }
                            try { inputStream.close(); } catch (Exception e) { }
                        }
                    }

                }).start();
            }
        }, 1000);
    }

    /**
     * Lazily creates one shared queue using the first activity as its context; synchronized so
     * that concurrent first calls from different threads still get the same queue.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(instance);
        }

        return requestQueue;
    }

    /**
     * Fire-and-forget GET: the response is ignored. Failures use Log.e rather than error(), so a
     * failed log upload never starts another upload.
     */
    private static void httpCall(final String url) {
        try {
            RequestQueue queue = getRequestQueue();
            StringRequest getRequest = new StringRequest(
                    Request.Method.GET, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "An error occurs with the notification callback send to " + url);
                        }
                    }
            );
            queue.add(getRequest);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Removes all whitespace and splits on commas, so "a.com, b.org" becomes ["a.com","b.org"]. A
     * blank resource splits into [""], which is replaced by an empty list because "" is contained
     * in every host. The non-empty case returns a fixed-size list.
     */
    private List<String> getExternalDomain() {

        List<String> domains = Arrays.asList(getString(R.string.app_externalDomain).replaceAll("\\s+","").split(","));

        if(domains.size() == 1 && domains.get(0).equals("")){
            domains = new ArrayList<>();
        }

        return domains;
    }

    /**
     * Same parsing as getExternalDomain. A blank resource gives an empty list, while an empty
     * entry between two commas stays and matches any app-host address containing "host/".
     */
    private List<String> getExternalPath() {

        List<String> paths = Arrays.asList(getString(R.string.app_externalPath).replaceAll("\\s+","").split(","));

        if(paths.size() == 1 && paths.get(0).equals("")){
            paths = new ArrayList<>();
        }

        return paths;
    }

    /**
     * Methods run on a WebView background thread. resetApplication, clearCookies and loadUrl act
     * only when isAppPage passes; the popup and position methods are not checked.
     */
    private class BridgeJsToApp {
        public BridgeJsToApp() {
        }

        // only the app's own pages, on its host or under its base address, may act on the app
        private boolean isAppPage() {
            return pageUrl != null && (isAppHostUrl(pageUrl) || pageUrl.startsWith(getUrl()));
        }

        /**
         * Finishes this activity and relaunches it with its original intent. Statics survive the
         * relaunch: a deep-link launch reloads its link, while other launches rebuild the start
         * address from getUrl, which now includes any overrideUrl.
         */
        @JavascriptInterface
        public void resetApplication() {
            if(!isAppPage()){
                return;
            }

            finish();
            startActivity(getIntent());
        }

        @JavascriptInterface
        public void closeFacebookPopup() {

            try {
                // Removing the popup view must happen on the UI thread, while this call arrives on
                // a bridge thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.closeFacebookPopup();
                    }
                });
            } catch (Exception e){
                error(TAG, e);
            }
        }

        @JavascriptInterface
        public void clearCookies() {
            if(!isAppPage()){
                return;
            }

            // Passes the stored application context, which only the pre-API-22 cookie path uses.
            MainActivity.clearCookies(context);
        }

        // Location
        @JavascriptInterface
        public void getCurrentPositionBrimeVo() {
            // Answers from the last cached fix, or after the retry loop, instead of asking the
            // location service for a fresh one.
            callPositionCallback("getCurrentPosition");
        }

        /**
         * Turns on push delivery, then answers immediately with the current state; later fixes
         * arrive through the location callback.
         */
        @JavascriptInterface
        public void watchPositionBrimeVo() {
            locationWatch = true;
            callPositionCallback("watchPosition");
        }

        @JavascriptInterface
        public void clearWatchBrimeVo() {
            // Only stops pushing fixes to the page; the native location updates keep running until
            // onPause.
            locationWatch = false;
        }

        @JavascriptInterface
        public void loadUrl(String urlArg) {
            if(!isAppPage()){
                return;
            }

            overrideUrl = urlArg;
            resetApplication();
        }
    }
}
