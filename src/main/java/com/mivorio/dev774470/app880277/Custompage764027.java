/*
 * Hosts one WebView screen that loads either a bundled asset page named by an intent extra or a
 * configured start URL, and routes each link the user taps either to another app or back into the
 * view. PageWebViewClient sends each navigation through handleUrl. handleUrl picks an intent, an
 * external handler or in-view loading by URL scheme, and records the result in lastUrl so that a
 * later about:blank navigation can replay it. PageChromeClient answers geolocation prompts and
 * keeps the WebView callback in pendingGeoCallback and pendingGeoOrigin until the rationale dialog
 * or onRequestPermissionsResult settles it. The pageLoading flag set by the client drives the
 * refresh item's expanded action view, and lifecycle methods pause and resume both the WebView and
 * cookie syncing.
 */
package com.mivorio.dev774470.app880277;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage764027 extends MivorioActivity {
    /**
     * Starts at -1 as the unresolved marker; onCreate resolves it only while it still holds -1.
     */
    int navigationId = -1;
    private int unusedValue = -1;
    /**
     * When true, sms/smsto links skip the intent path and the external-handler branch of handleUrl
     * runs. No method in this class assigns it, so it stays false here.
     */
    private boolean useExternalHandler = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so that
     * a menu built mid-load still shows the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Assigned only when the options menu is inflated, so page callbacks can run while it is still
     * null; every use checks for null first.
     */
    MenuItem refreshMenuItem;
    WebView webView;
    /**
     * While false, the chrome client denies every location prompt at once, and onCreate leaves the
     * WebView geolocation setting at its default.
     */
    private boolean geolocationEnabled = false;

    /**
     * This one flag feeds five zoom and viewport settings in onCreate, so pinch zoom, overview
     * layout and wide viewport switch together.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1. onRequestPermissionsResult counts the request as
     * granted only if every entry comes back granted.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is enabled.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // The second false passed to invoke means the denial is not retained, so the page may
            // prompt again later.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted before the origin is allowed
            // without asking.
            if ((ContextCompat.checkSelfPermission(Custompage764027.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Custompage764027.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                callback.invoke(origin, true, false);
                return;
            }

            // Store the callback and origin, then request permissions
            pendingGeoCallback = callback;
            // These fields carry the request across the asynchronous permission flow, and
            // onRequestPermissionsResult clears them after answering.
            pendingGeoOrigin = origin;

            // Check if we should show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage764027.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage764027.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // Show rationale dialog
                String message = getString(R.string.location_permission_request);
                // Positive starts the system permission request, whose outcome arrives in
                // onRequestPermissionsResult. Negative denies straight away without retaining the
                // choice.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage764027.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap counts as a denial, so the
                // WebView callback is still answered.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Custompage764027.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
            } else {
                // Request permissions
                ActivityCompat.requestPermissions(Custompage764027.this, locationPermissions, 1);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long expectedQuota, long currentQuota, long databaseSize, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the current quota and ignores expectedQuota. For example,
            // a current 5 MB becomes 10 MB.
            quotaUpdater.updateQuota(currentQuota * 2);
        }
    }

    /**
     * Holds the single outstanding geolocation request; it is null when nothing is waiting.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


    private final class PageWebViewClient extends WebViewClient
    {
        /**
         * The last URL this client handled or let load. handleUrl replays it when a page navigates
         * to about:blank.
         */
        String lastUrl = "";

        private PageWebViewClient()
        {
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Collapsing the refresh item's action view ends the animation that
            // startRefreshAnimation began.
            pageLoading = false;
            if (refreshMenuItem != null)
                MenuItemCompat.collapseActionView(refreshMenuItem);

            // Flushes cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url)
        {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * This is the API 24 entry point. It converts the request's URL and shares handleUrl with
         * the string overload that older versions call.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs are consumed: returning true stops the WebView from loading them,
            // and lastUrl takes that null or empty value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            else
                return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the navigation was consumed (intent fired, toast shown or reload
         * issued) and false to let the WebView load it. The checks run in a fixed order: in-app
         * link, tel, sms, mailto, geo, market, vnd.youtube, the external-handler branch, the asset
         * base URL, about:blank, then a plain load.
         */
        private boolean handleUrl(WebView view, Uri url)
        {
            String scheme = url.getScheme();
            String urlStr = url.toString();

            if (UriSchemeUtils.isInAppLink(url))
            {
                // In-app links are consumed even when opening fails; a toast then shows the
                // display form of the URL.
                if (!DeviceCapabilities.openInAppLink(Custompage764027.this, url))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();

                lastUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // tel links open the dialer (ACTION_DIAL) rather than placing a call. launchIntent
                // records the rewritten URI in lastUrl.
                launchIntent("android.intent.action.DIAL", UriIntentFactory.rewriteUri(UriSchemeUtils.getTelUri(url), 5432), R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are handled here only when the external handler is off; otherwise they
            // fall through to the checks below.
            if (!useExternalHandler)
                if ("sms".equals(scheme) || "smsto".equals(scheme))
                {
                    launchIntentForUri(UriIntentFactory.rewriteUri(url, 5432), scheme);
                    return true;
                }

            // mailto, geo, market and vnd.youtube each fire an ACTION_VIEW intent and are consumed
            // even when no app accepts it. launchIntent then shows the scheme-specific toast.
            if ("mailto".equals(scheme))
            {
                launchIntent("android.intent.action.VIEW", UriIntentFactory.rewriteUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                launchIntent("android.intent.action.VIEW", UriIntentFactory.rewriteUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                launchIntent("android.intent.action.VIEW", UriIntentFactory.rewriteUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                launchIntent("android.intent.action.VIEW", UriIntentFactory.rewriteUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // URLs that shouldLoadInWebView accepts stay in the view. Everything else is converted
            // with toExternalUri and opened outside, and any failure is consumed with a toast.
            if (useExternalHandler)
            {
                Uri externalUrl = null;
                String externalUrlStr = null;

                try
                {
                    if (UriSchemeUtils.shouldLoadInWebView(url))
                    {
                        lastUrl = urlStr;
                        return false;
                    }

                    externalUrl = UriIntentFactory.toExternalUri(url);
                    externalUrlStr = externalUrl.toString();
                    // Only ActivityNotFoundException is caught here, so a missing handler gives
                    // the generic toast while lastUrl still records the converted URL.
                    try
                    {
                        DeviceCapabilities.openUrl(view.getContext(), externalUrlStr);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrlStr;
                    return true;
                }
                catch (Exception ex)
                {
                    // Any other exception lands here. The toast text depends on how far the steps
                    // got: the original URL if it belongs in the view, otherwise the converted or
                    // original form.
                    if (UriSchemeUtils.shouldLoadInWebView(url))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeUtils.formatForDisplay(UriSchemeUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                        return true;
                    }

                    // A non-null externalUrl means conversion succeeded before the failure, so the
                    // message shows the converted form.
                    if (externalUrl != null) // It is a converted URI
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeUtils.getDisplayUrl(externalUrl)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrlStr;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                    return true;
                }
            }

            // The bundled asset base URL loads in place and is not recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(urlStr))
                return false;

            if ("about:blank".equalsIgnoreCase(urlStr))
            {
                Uri uri = Uri.parse(lastUrl);
                boolean custom = (uri == null) ? false :
                        "mivorio".equals(uri.getScheme()) || "tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme()) || "geo".equals(uri.getScheme())
                                || "market".equals(uri.getScheme()) || "vnd.youtube".equals(uri.getScheme()) || "sms".equals(uri.getScheme()) || "smsto".equals(uri.getScheme());

                if (custom)
                {
                    // The recursive result is ignored; the blank navigation is consumed either
                    // way.
                    handleUrl(view, uri);
                    return true;
                }
                else
                {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Ordinary URLs are recorded and left for the WebView to load.
            lastUrl = urlStr;
            return false;
        }

        /**
         * lastUrl is set before the launch attempt, so an about:blank replay targets this URI even
         * if the launch fails. A zero errorMsgId suppresses the toast, but every caller here
         * passes a message id.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsgId)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                if (errorMsgId != 0)
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Builds the intent through DeviceCapabilities.createSchemeIntent. Any exception while
         * building or starting it ends in the generic no-app toast and a false result.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = DeviceCapabilities.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown inside the method (wrapped as
     * InvocationTargetException) is silently ignored, and nothing happens before the view exists.
     */
    private void callWebViewMethod(String name)
    {
        if (webView != null)
            try
            {
                WebView.class.getMethod(name, new Class[0]).invoke(webView, new Object[0]);
            }
            catch (NoSuchMethodException e) { }
            catch (IllegalAccessException e) { }
            catch (InvocationTargetException e) { }
    }

    /**
     * Expanding the refresh item's action view shows the loading animation; onPageFinished
     * collapses it.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage764027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation is offered only while the "material" theme is enabled.
        return themeChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An id set before onCreate is kept; only the -1 default is resolved.
        if (navigationId == -1)
            navigationId = NavigationIdResolver.resolve(this);

        setToolbarTitle(R.string.Custompage764027_activity_title);
        // Created before any page loads, because onPageFinished, onPause and onResume all call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // The WebView geolocation setting is turned on only when the flag is set, to match the
        // chrome client's early denial.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie call exist only from API 21, hence the
        // version guard.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can VIEW the URL with its MIME type. If none
        // exists, DeviceCapabilities.openUrl opens the bare URL, and exceptions from that fallback
        // are not caught here.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // No app handles the download type; fall back to opening the URL
                    DeviceCapabilities.openUrl(Custompage764027.this.webView.getContext(), url);
                }
            }
        });

        // Stays empty when there is no intent; getStringExtra may also return null, so the check
        // below tests both.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.mivorio.dev774470.app880277.NAVIGATION_PAGE");
        }

        if ((navigationPage == null) || navigationPage.equals(""))
        {
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Custompage764027_webview_content));
        }
        else
        {
            webView.loadUrl("file:///android_asset/" + "Custompage764027" + navigationPage);
        }

        // The content banner is requested at creation and again in onDelayedAdLoad.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout, AdConfig.AdLocation.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // onPageStarted may run before the menu exists, so an ongoing load starts the animation
        // here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout, AdConfig.AdLocation.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the WebView history first and only reaches the activity when there is no
        // page to go back to.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack())
            return super.onKeyDown(keyCode, event);

        webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the refresh item is handled here; it reloads the current page and reports the event
        // as consumed.
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);

        if (webView != null)
            webView.reload();

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing the WebView and stopping cookie sync are mirrored by onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the location request. Other codes, or a result with nothing pending, go to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, which comes from an interrupted request, counts as denied.
            // For example, [GRANTED, DENIED] also gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing these sends any later result for code 1 to the superclass rather than to an
            // already answered callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the WebView back/forward history so that onCreate can restore it when no
        // navigation page extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, both of which onCreate looks up
        // without a null check.
        setContentView(R.layout.webview_main);
    }

}
