package app.gopi.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import app.gopi.stub.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity under Robolectric against the stand-in server, driven as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static StandInServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass public static void startServer() throws Exception { server = new StandInServer(0); }
    @AfterClass public static void stopServer() { server.stop(); }

    MainActivity launch(String address, Intent intent) {
        prefs().edit().putString("server", address).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }
    /** Launches with the stand-in, whose new session gets the onboarding page. */
    void start() throws InterruptedException { launch(server.address(), null); awaitLoaded(server.address() + "/interests?onboarding=1"); }
    /** Types the address into the connect dialog of the error panel's "Set up connection". */
    AlertDialog connectTo(String address) {
        this.<Button>field("connectionButton").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }
    /** The system's answer to the last permission request, all granted or all denied. */
    void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
            new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("gopi", 0); }
    <T> T field(String name) { return ReflectionHelpers.getField(activity, name); }
    WebView web() { return field("web"); }
    String loaded() { return shadowOf(web()).getLastLoadedUrl(); }
    boolean errorShown() { return this.<View>field("errorPanel").getVisibility() == View.VISIBLE; }
    /** Runs the main looper until the condition holds: the session check answers from its own thread. */
    static void await(BooleanSupplier done) throws InterruptedException { for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); } }
    void awaitLoaded(String url) throws InterruptedException { await(() -> url.equals(loaded())); assertEquals(url, loaded()); }
    /** The WebView reports a page of the server: started, finished, then, unless null, the page's language. */
    void page(String path, String language) {
        String url = this.<String>field("base") + path;
        shadowOf(web()).pushEntryToHistory(url);
        shadowOf(web()).getWebViewClient().onPageStarted(web(), url, null);
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url);
        if (language != null) shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(language);
    }
    boolean click(String url, boolean gesture) { return shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), request(url, gesture)); }
    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    /** Submits the onboarding form as the WebView would, with the session's cookie. */
    static void setUpInterests() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.address() + "/interests").openConnection();
        c.setRequestMethod("POST");
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(server.address()));
        assertEquals(303, c.getResponseCode());
    }
}
