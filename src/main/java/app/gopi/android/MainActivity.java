/*
 * Hosts a GoPi server's web front end in one WebView, wrapped in native chrome: a thin progress
 * bar, an error panel with retry and server-setup buttons, and a four-tab bottom bar. Startup
 * reads and stores the server address, then either restores saved WebView state or calls connect.
 * connect checks a session endpoint on a background thread before the main thread loads a page.
 * The WebViewClient keeps navigation on pages UrlPolicy.publicPage accepts, sends other links to
 * external apps, and routes gopi: links to nativeAction. Shared fields such as base, explore,
 * pushPath and connectionGeneration link these paths, and the network task posts its field changes
 * back to the main thread.
 */
package app.gopi.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class MainActivity extends Activity {
    private static final int PAPER = Color.rgb(246, 245, 239);
    private static final int GREEN = Color.rgb(24, 60, 50);
    /**
     * Main-thread handler; its only job here is the delayed locationTimeout that locate posts and
     * cancelLocation removes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so session checks run one at a time; onDestroy shuts it down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Runs after 25 seconds without a fix, or at once from locate when no provider could be asked
     * for updates.
     */
    private final Runnable locationTimeout = () -> { cancelLocation(); toast(t("Standort nicht verfügbar. Gib einen Ort ein oder versuche es draußen erneut.", "Location unavailable. Enter a city or try again outdoors.", "Локація недоступна. Введіть місто або спробуйте ще раз надворі.")); };
    private WebView web;
    private ProgressBar progress;
    private LinearLayout root;
    private LinearLayout errorPanel;
    private TextView errorText;
    private Button retryButton, connectionButton;
    private LinearLayout nav;
    private final Button[] tabs = new Button[4];
    private SharedPreferences settings;
    /**
     * An empty base means no usable server, and most actions then open serverDialog. explore holds
     * the last /events path plus its query, relative to base. language drives t, where any value
     * other than uk or en gives German.
     */
    private String base = "", explore = "/events", language = "de";
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * loadFailed is set by showError and cleared in onPageStarted, so onPageFinished does nothing
     * for a load that ended on the error panel.
     */
    private boolean loadFailed, locationPending;
    /**
     * Bumped by each connect, each server change and onDestroy; a session check applies its result
     * only if the counter still matches the value it started with.
     */
    private int connectionGeneration;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * pendingLocation is the /events? page a locate request returns to. pushPath is a notification
     * target held until the session and interest setup allow loading it.
     */
    private String pendingLocation = "/events", pushPath;

    /**
     * Order matters: language is read before createUi so the first labels use it, and pushIntent
     * runs after base is set because it compares the intent's server with base.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // With the decor not fitting system windows, the insets listener in createUi pads root so
        // content stays clear of the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        else getWindow().setNavigationBarColor(GREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        settings = getSharedPreferences("gopi", MODE_PRIVATE);
        String stored = settings.getString("server", "https://app-server.example");
        String upgraded = UrlPolicy.upgradedServer(stored);
        boolean serverUpgraded = !upgraded.equals(stored);
        // Writes the upgraded address back, so later launches read it directly and the check below
        // sees no change.
        if (serverUpgraded) settings.edit().putString("server", upgraded).apply();
        base = UrlPolicy.server(upgraded, BuildConfig.DEBUG); language = settings.getString("language", "de"); createUi();
        pushIntent(getIntent());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        // Saved state is restored only when the server is unchanged, since its history points at
        // the old address; restoreState returns null when nothing was restored, and connect then
        // starts fresh.
        if (base.isEmpty()) { showError(); serverDialog(); } else if (!serverUpgraded && saved != null && web.restoreState(saved) != null) explore = saved.getString("explore", "/events"); else connect("/events");
    }
    private void createUi() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(PAPER);
        // On API 30 and up the padding includes the IME inset, so the tab bar sits above the
        // keyboard instead of under it.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        FrameLayout content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        web = new WebView(this); web.setBackgroundColor(PAPER); content.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        WebSettings s = web.getSettings();
        // Appends app tokens to the WebView's default user agent rather than replacing it.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setGeolocationEnabled(false); s.setUserAgentString(s.getUserAgentString() + " GoPiAndroid/1.0 GoPiRoutes/2");
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false); WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        web.setWebViewClient(new WebViewClient() {
            // Subframe loads pass through untouched. gopi: links never load in the WebView and act
            // only on a user gesture from a public page. Other non-public links open externally
            // only on a gesture and are otherwise dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false; Uri u = request.getUrl();
                if ("gopi".equals(u.getScheme())) { if (request.hasGesture() && UrlPolicy.publicPage(base, view.getUrl())) nativeAction(u); return true; }
                if (UrlPolicy.publicPage(base, u.toString())) return false;
                if (request.hasGesture()) external(u);
                return true;
            }
            // Cancelling here stops a location fix that arrives after the user navigated away from
            // redirecting the page.
            @Override public void onPageStarted(WebView v, String u, Bitmap icon) {
                cancelLocation();
                if (!UrlPolicy.publicPage(base, u)) { v.stopLoading(); showError(); return; }
                loadFailed = false; errorPanel.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE);
            }
            // Runs after each main-frame load; error and non-public pages only hide the progress
            // bar.
            @Override public void onPageFinished(WebView v, String u) {
                progress.setVisibility(View.GONE);
                if (loadFailed || !UrlPolicy.publicPage(base, u)) return;
                CookieManager.getInstance().flush(); Uri parsed = Uri.parse(u);
                boolean onboarding = "/interests".equals(parsed.getPath()) && "1".equals(parsed.getQueryParameter("onboarding"));
                nav.setVisibility(onboarding ? View.GONE : View.VISIBLE);
                // setup=done marks the end of onboarding. History is cleared so back cannot return
                // to the setup pages, and a queued push target is loaded instead; the return skips
                // the rest because that load will finish again.
                if ("done".equals(parsed.getQueryParameter("setup"))) {
                    v.clearHistory();
                    if (pushPath != null) { String target = pushPath; pushPath = null; web.loadUrl(base + target); return; }
                }
                // Remembers the last Discover page, for example "/events?city=Kyiv&view=map", so
                // tabs and retry return to the same search.
                if ("/events".equals(parsed.getPath())) explore = relative(parsed);
                // evaluateJavascript yields a JSON value, so "\"en\"" becomes en after the quotes
                // are stripped. Only de, en or uk is stored, and updateTabs runs inside the
                // callback so labels follow the detected language.
                v.evaluateJavascript("document.documentElement.lang", value -> {
                    String detected = value == null ? "" : value.replace("\"", ""); if (detected.matches("de|en|uk")) { language = detected; settings.edit().putString("language", detected).apply(); } updateTabs(parsed);
                });
            }
            // Only main-frame failures replace the page; failed images or scripts are ignored.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) showError(); }
            // Status 4xx pages stay visible as the server rendered them; only 500 and above switch
            // to the error panel.
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { if (r.isForMainFrame() && e.getStatusCode() >= 500) showError(); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // One custom view at a time; a second request is refused at once through its callback.
            // root is hidden and the view is added over it until closeFullscreen.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) { if (fullscreen != null) { callback.onCustomViewHidden(); return; } fullscreen = view; fullscreenCallback = callback; root.setVisibility(View.GONE); addContentView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); }
            @Override public void onHideCustomView() { closeFullscreen(); }
        });
        // Downloads are handed to external, which opens only the schemes it allows.
        web.setDownloadListener((url, userAgent, disposition, mime, length) -> external(Uri.parse(url)));
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(dp(28), dp(24), dp(28), dp(24)); errorPanel.setBackgroundColor(PAPER);
        TextView logo = new TextView(this); logo.setText(R.string.wordmark); logo.setTextSize(40); logo.setTextColor(GREEN); logo.setTypeface(null, Typeface.BOLD); errorPanel.addView(logo);
        errorText = new TextView(this); errorText.setTextColor(GREEN); errorText.setTextSize(17); errorText.setGravity(Gravity.CENTER); errorText.setPadding(0, dp(24), 0, dp(24)); errorPanel.addView(errorText);
        // Retry reconnects to the last Discover path rather than the start page.
        retryButton = button(""); retryButton.setOnClickListener(v -> connect(explore)); errorPanel.addView(retryButton);
        connectionButton = button(""); connectionButton.setOnClickListener(v -> serverDialog()); errorPanel.addView(connectionButton);
        content.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); errorPanel.setVisibility(View.GONE);
        nav = new LinearLayout(this); nav.setPadding(dp(8), dp(6), dp(8), dp(6)); nav.setBackgroundColor(PAPER);
        // Each tab gets equal weight; tab copies the loop index so each listener navigates to its
        // own tab.
        for (int i = 0; i < tabs.length; i++) { final int tab = i; tabs[i] = button(""); tabs[i].setTextSize(11); tabs[i].setPadding(dp(2), dp(6), dp(2), dp(6)); tabs[i].setMinWidth(0); tabs[i].setGravity(Gravity.CENTER); tabs[i].setCompoundDrawablePadding(dp(4));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(58), 1f); p.setMarginStart(dp(2)); p.setMarginEnd(dp(2)); nav.addView(tabs[i], p); tabs[i].setOnClickListener(v -> navigate(tab)); }
        // Sets labels and highlights Discover before any page has loaded.
        root.addView(nav); setContentView(root); updateTabs(Uri.parse("/events"));
    }
    private void connect(String path) {
        if (base.isEmpty()) { serverDialog(); return; }
        // Results of older attempts are dropped once a newer connection has started.
        int generation = ++connectionGeneration;
        // Reads base and the cookie on the main thread, so the worker never sees a server that
        // serverDialog changes meanwhile.
        String server = base, cookie = CookieManager.getInstance().getCookie(base);
        errorPanel.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); network.execute(() -> {
            HttpURLConnection c = null;
            // Sends the stored cookie without following redirects and waits at most 8 seconds for
            // connect and read; any status other than 200 falls to the catch and shows the error
            // panel.
            try { c = (HttpURLConnection) new URL(server + "/api/v1/session").openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setInstanceFollowRedirects(false); if (cookie != null) c.setRequestProperty("Cookie", cookie); if (c.getResponseCode() != 200) throw new IllegalStateException("API unavailable");
                // Caps the body at 32768 bytes; after 32000 bytes, a further 2048-byte chunk would
                // exceed it and abort.
                ByteArrayOutputStream body = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] buf = new byte[2048]; int n; while ((n = in.read(buf)) != -1) { if (body.size() + n > 32768) throw new IllegalStateException("API response too large"); body.write(buf, 0, n); } }
                // optInt gives 0 for a missing field, so a response without api_version counts as
                // unsupported.
                JSONObject payload = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)); if (payload.optInt("api_version") != 1) throw new IllegalStateException("Unsupported API");
                boolean setupPending = !payload.optBoolean("interests_setup_complete", false);
                // Collects Set-Cookie headers so the WebView's CookieManager gets the session this
                // check received before the page loads.
                List<String> cookies = new ArrayList<>(); for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(e.getKey())) cookies.addAll(e.getValue());
                // Drops the result if the activity is gone or a newer connect, server change or
                // onDestroy moved the counter on.
                runOnUiThread(() -> { if (isDestroyed() || generation != connectionGeneration) return; for (String value : cookies) CookieManager.getInstance().setCookie(server, value); CookieManager.getInstance().flush();
                    // A queued push path wins over the requested path and stays queued while setup
                    // is pending, for onPageFinished to load after setup=done. Pending setup loads
                    // onboarding; otherwise the target loads if public, else /events.
                    Push.sync(this); String target = pushPath == null ? path : pushPath; if (!setupPending) pushPath = null; web.loadUrl(server + (setupPending ? "/interests?onboarding=1" : UrlPolicy.publicPage(server, server + target) ? target : "/events")); });
            } catch (Exception exc) { runOnUiThread(() -> { if (!isDestroyed() && generation == connectionGeneration) showError(); }); }
            finally { if (c != null) c.disconnect(); }
        });
    }
    /**
     * Tabs 2 and 3 load fixed pages, and Interests carries explore as return_to. Tabs 0 and 1
     * rebuild the current search with a new view: "/events?city=Kyiv&view=map" becomes
     * "/events?city=Kyiv&view=list" for tab 0.
     */
    private void navigate(int tab) {
        if (base.isEmpty()) { serverDialog(); return; }
        if (tab == 2) { web.loadUrl(base + "/saved"); return; }
        if (tab == 3) { web.loadUrl(Uri.parse(base + "/interests").buildUpon().appendQueryParameter("return_to", explore).build().toString()); return; }
        Uri current = Uri.parse(base + explore); Uri.Builder b = Uri.parse(base + "/events").buildUpon();
        for (String name : current.getQueryParameterNames()) {
            if (!name.equals("view") && !name.equals("interests_notice") && !(tab == 3 && (name.equals("for_you") || name.equals("q") || name.equals("plan") || name.equals("type_id") || name.equals("page")))) for (String value : current.getQueryParameters(name)) b.appendQueryParameter(name, value);
        }
        // The map view also gets the map-panel fragment so the page scrolls to the map.
        b.appendQueryParameter("view", tab == 1 ? "map" : "list"); if (tab == 1) b.fragment("map-panel"); web.loadUrl(b.build().toString());
    }
    /**
     * The link's host names the action; unknown actions do nothing.
     */
    private void nativeAction(Uri u) {
        String action = u.getHost();
        if ("notifications".equals(action)) Push.settings(this);
        else if ("settings".equals(action)) serverDialog();
        else if ("reload".equals(action)) web.reload();
        else if ("share".equals(action)) {
            String value = u.getQueryParameter("url");
            if (!UrlPolicy.publicPage(base, value)) return;
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value);
            startActivity(Intent.createChooser(share, t("Event teilen", "Share event", "Поділитися подією")));
        } else if ("locate".equals(action)) {
            String target = u.getQueryParameter("return");
            // Accepts only an /events? path of at most 4096 characters that stays a public page on
            // base.
            if (target == null || target.length() > 4096 || !target.startsWith("/events?") || !UrlPolicy.publicPage(base, base + target)) return;
            pendingLocation = target; locationPending = true;
            // Request code 10 is the one onRequestPermissionsResult matches for location.
            if (hasLocationPermission()) locate(); else requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
        }
    }
    /**
     * Either coarse or fine access is enough to ask for updates.
     */
    private boolean hasLocationPermission() { return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Code 11 handles notifications; below API 33 no runtime permission exists, so Push.enable
        // runs regardless of the result.
        if (request == 11) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) Push.enable(this); return; }
        // A location answer is ignored unless a locate request is still pending.
        if (request != 10 || !locationPending) return; if (hasLocationPermission()) locate(); else { locationPending = false; toast(t("Standortzugriff abgelehnt. Gib einen Ort ein.", "Location permission denied. Enter a city.", "Доступ до локації відхилено. Введіть місто.")); }
    }
    private void locate() {
        // Cancels first so at most one listener is registered, then restores the pending flag that
        // cancelLocation cleared.
        if (!hasLocationPermission()) return; cancelLocation(); locationPending = true;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListener() { public void onLocationChanged(Location location) { useLocation(location); } public void onStatusChanged(String provider, int status, Bundle extras) {} public void onProviderEnabled(String provider) {} public void onProviderDisabled(String provider) {} };
        // Asks every enabled provider in the list; the first fix wins because useLocation cancels
        // all updates.
        boolean requested = false; for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) try { if (locationManager.isProviderEnabled(provider)) { locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper()); requested = true; } } catch (SecurityException | IllegalArgumentException ignored) {}
        if (!requested) { locationTimeout.run(); return; }
        toast(t("Standort wird bestimmt …", "Finding your location …", "Визначаємо місце розташування…"));
        handler.postDelayed(locationTimeout, 25000);
    }
    /**
     * Ignores fixes once nothing is pending or the coordinates are not finite.
     */
    private void useLocation(Location location) {
        if (!locationPending || !Double.isFinite(location.getLatitude()) || !Double.isFinite(location.getLongitude())) return;
        cancelLocation(); Uri current = Uri.parse(base + pendingLocation); Uri.Builder b = Uri.parse(base + "/events").buildUpon();
        // Drops old position, city, page and located parameters and keeps the rest, then appends
        // the fix. "/events?city=Berlin&page=3&view=map" with 52.5, 13.4 becomes
        // "/events?view=map&lat=52.5&lon=13.4&located=1".
        for (String name : current.getQueryParameterNames()) if (!name.equals("lat") && !name.equals("lon") && !name.equals("city") && !name.equals("page") && !name.equals("located")) for (String value : current.getQueryParameters(name)) b.appendQueryParameter(name, value);
        b.appendQueryParameter("lat", Double.toString(location.getLatitude())); b.appendQueryParameter("lon", Double.toString(location.getLongitude())); b.appendQueryParameter("located", "1"); web.loadUrl(b.build().toString());
    }
    /**
     * Can run with nothing pending; it then only removes the timeout and clears the flags.
     */
    private void cancelLocation() { handler.removeCallbacks(locationTimeout); if (locationManager != null && locationListener != null) try { locationManager.removeUpdates(locationListener); } catch (SecurityException ignored) {} locationListener = null; locationPending = false; }
    private void serverDialog() {
        EditText field = new EditText(this); field.setSingleLine(true); field.setText(base); field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); field.setHint("https://app-server.example"); field.setPadding(dp(20), dp(12), dp(20), dp(12));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(t("GoPi verbinden", "Connect to GoPi", "Підключення до GoPi")).setMessage(t("Gib die Adresse deines GoPi-Servers ein.", "Enter your GoPi server address.", "Введіть адресу сервера GoPi.")).setView(field).setNegativeButton(t("Abbrechen", "Cancel", "Скасувати"), null).setPositiveButton(t("Verbinden", "Connect", "Підключитися"), null).create();
        // The click handler is set after show so invalid input keeps the dialog open. On accept,
        // bumping the counter drops any running session check; history, push target and explore
        // reset for the new server, and Push.schedule gets the old address when it changed.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String value = UrlPolicy.server(field.getText().toString(), BuildConfig.DEBUG); if (value.isEmpty()) { field.setError(t("Gültige Serveradresse erforderlich (HTTPS).", "Enter a valid server address (HTTPS).", "Введіть коректну адресу сервера (HTTPS).")); return; } cancelLocation(); connectionGeneration++; web.stopLoading(); web.clearHistory(); String previous = base; pushPath = null; base = value; explore = "/events"; settings.edit().putString("server", base).apply(); if (!previous.equals(value)) Push.schedule(this, previous, false); dialog.dismiss(); connect(explore); }));
        dialog.show();
    }
    /**
     * Push.sync runs on every resume, not only at startup.
     */
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); Push.sync(this); }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        pushIntent(intent);
        // Loads a new push target at once unless no page is loaded yet or onboarding is showing;
        // then it waits for connect or setup completion.
        if (pushPath != null && web != null && web.getUrl() != null && !web.getUrl().contains("onboarding=1")) {
            String target = pushPath;
            pushPath = null;
            web.loadUrl(base + target);
        }
    }
    private void pushIntent(Intent intent) {
        String server = intent.getStringExtra("gopi_server");
        String path = intent.getStringExtra("gopi_path");
        // Requires an absolute path, and "//" is refused because it would name another host. The
        // sender's server must match base, and the page must be public.
        if (Push.enabled(this) && server != null && path != null && path.startsWith("/") && !path.startsWith("//") && UrlPolicy.sameOrigin(base, server) && UrlPolicy.publicPage(base, base + path)) {
            pushPath = path;
        }
        // Extras are removed whether or not they were accepted, so the same intent is not applied
        // twice.
        intent.removeExtra("gopi_server");
        intent.removeExtra("gopi_path");
    }
    /**
     * Only the listed schemes open, as BROWSABLE views; any other scheme is silently ignored.
     */
    private void external(Uri uri) { String scheme = uri.getScheme(); if ("https".equals(scheme) || "http".equals(scheme) || "geo".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme)) try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (ActivityNotFoundException missing) { toast(t("Keine passende App gefunden.", "No app can open this link.", "Немає додатка для цього посилання.")); } }
    /**
     * Sets the text on every call so it uses the current language.
     */
    private void showError() { loadFailed = true; progress.setVisibility(View.GONE); errorPanel.setVisibility(View.VISIBLE); errorText.setText(t("GoPi ist gerade nicht erreichbar. Prüfe die Verbindung und versuche es erneut.", "GoPi is currently unavailable. Check your connection and try again.", "GoPi зараз недоступний. Перевірте підключення й спробуйте ще раз.")); }
    private void updateTabs(Uri u) {
        retryButton.setText(t("Erneut versuchen", "Try again", "Спробувати ще")); connectionButton.setText(t("Verbindung einrichten", "Set up connection", "Налаштувати підключення"));
        // Active tab: /saved gives 2, /interests gives 3, view=map gives 1, anything else 0. The
        // active Saved tab uses a red tint and filled icon. The retry labels above are refreshed
        // too, since language may have changed.
        String[] labels = {t("Entdecken", "Discover", "Події"), t("Karte", "Map", "Мапа"), t("Gespeichert", "Saved", "Збережене"), t("Interessen", "Interests", "Інтереси")}; int active = "/saved".equals(u.getPath()) ? 2 : "/interests".equals(u.getPath()) ? 3 : "map".equals(u.getQueryParameter("view")) ? 1 : 0; int[] icons = {R.drawable.ic_tab_events, R.drawable.ic_tab_map, R.drawable.ic_tab_saved, R.drawable.ic_tab_interests};
        for (int i = 0; i < tabs.length; i++) { boolean selected = i == active, saved = selected && i == 2; int tint = saved ? Color.rgb(183, 67, 55) : GREEN; Drawable d = getDrawable(saved ? R.drawable.ic_tab_saved_filled : icons[i]); if (d != null) { d.setBounds(0, 0, dp(22), dp(22)); d.setTint(tint); } tabs[i].setCompoundDrawables(null, d, null, null); tabs[i].setText(labels[i]); tabs[i].setContentDescription(labels[i]); tabs[i].setTextColor(tint); GradientDrawable highlight = new GradientDrawable(); highlight.setCornerRadius(dp(14)); highlight.setColor(selected ? (saved ? Color.rgb(255, 240, 237) : Color.rgb(214, 236, 148)) : PAPER); highlight.setStroke(dp(1), selected ? (saved ? Color.rgb(237, 188, 179) : Color.rgb(192, 214, 137)) : Color.TRANSPARENT); tabs[i].setBackgroundTintList(null); tabs[i].setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(30, 24, 60, 50)), highlight, null)); tabs[i].setSelected(selected); }
    }
    /**
     * Back first closes fullscreen, then any open page lightbox (the script returns true after
     * clicking its close button), then steps back in history, and otherwise finishes.
     */
    private void goBack() { if (fullscreen != null) closeFullscreen(); else web.evaluateJavascript("(function(){var b=document.querySelector('.image-lightbox-close');if(b){b.click();return true;}return false;})()", value -> { if ("true".equals(value)) return; if (web.canGoBack()) web.goBack(); else finish(); }); }
    @Override public void onBackPressed() { goBack(); }
    /**
     * Removes the view, shows root again, then tells the WebView the custom view is gone.
     */
    private void closeFullscreen() { if (fullscreen == null) return; ((ViewGroup) fullscreen.getParent()).removeView(fullscreen); fullscreen = null; root.setVisibility(View.VISIBLE); fullscreenCallback.onCustomViewHidden(); fullscreenCallback = null; }
    /**
     * Saves explore with the WebView state so a restored session's tabs return to the same search.
     */
    @Override public void onSaveInstanceState(Bundle out) { web.saveState(out); out.putString("explore", explore); super.onSaveInstanceState(out); }
    @Override public void onPause() { web.onPause(); super.onPause(); }
    @Override public void onStop() { cancelLocation(); CookieManager.getInstance().flush(); super.onStop(); }
    /**
     * The counter bump makes pending session callbacks return early; shutdownNow interrupts a
     * running check.
     */
    @Override public void onDestroy() { connectionGeneration++; cancelLocation(); network.shutdownNow(); web.destroy(); super.onDestroy(); }
    /**
     * Keeps the encoded forms, so base plus the result parses back to the same path and query.
     */
    private String relative(Uri u) { return u.getEncodedPath() + (u.getEncodedQuery() == null ? "" : "?" + u.getEncodedQuery()); }
    private Button button(String label) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(GREEN); b.setMinHeight(dp(48)); return b; }
    /**
     * With density 2.75, dp(22) is 60.5 and rounds to 61 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String t(String de, String en, String uk) { return "uk".equals(language) ? uk : "en".equals(language) ? en : de; }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
}
