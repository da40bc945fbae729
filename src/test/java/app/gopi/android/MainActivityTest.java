package app.gopi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Harness {
    @Test public void sessionCheckOpensOnboardingThenEventsWithTheSessionCookie() throws Exception {
        start();
        setUpInterests();
        this.<Button>field("retryButton").performClick();
        awaitLoaded(server.address() + "/events");
    }

    @Test public void failedChecksShowTheErrorPanelAndTryAgainOpensExplore() throws Exception {
        String good = "{\"api_version\":1,\"interests_setup_complete\":true}";
        String[] answer = {"200", good};
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> { byte[] body = answer[1].getBytes(StandardCharsets.UTF_8); x.sendResponseHeaders(Integer.parseInt(answer[0]), body.length); x.getResponseBody().write(body); x.close(); });
        http.start();
        String address = "http://127.0.0.1:" + http.getAddress().getPort();
        launch(address, null);
        awaitLoaded(address + "/events");
        page("/events?city=Berlin", null);
        for (String[] failure : new String[][]{{"503", good}, {"200", "{\"api_version\":2}"}, {"200", good.replace("}", ",\"pad\":\"" + "x".repeat(32768) + "\"}")}}) {
            answer[0] = failure[0]; answer[1] = failure[1];
            this.<Button>field("retryButton").performClick();
            await(this::errorShown);
            assertTrue(failure[1], errorShown());
        }
        answer[0] = "200"; answer[1] = good;
        this.<Button>field("retryButton").performClick();
        awaitLoaded(address + "/events?city=Berlin");
        assertFalse(errorShown());
        http.stop(0);
    }

    @Test public void tabsOpenTheirPagesAndTheShownOneIsSelected() throws Exception {
        start();
        page("/events?city=Berlin&view=list", null);
        String[] expected = {"/events?city=Berlin&view=list", "/events?city=Berlin&view=map#map-panel", "/saved", "/interests?return_to=%2Fevents%3Fcity%3DBerlin%26view%3Dlist"};
        Button[] tabs = field("tabs");
        for (int i = 0; i < tabs.length; i++) { tabs[i].performClick(); assertEquals(server.address() + expected[i], loaded()); }
        page("/saved", "\"de\"");
        assertTrue(tabs[2].isSelected());
        assertFalse(tabs[0].isSelected());
    }

    @Test public void finishedPagesTrackExploreLanguageOnboardingAndSetup() throws Exception {
        prefs().edit().putBoolean("push", true).commit();
        launch(server.address(), new Intent().putExtra("gopi_server", server.address()).putExtra("gopi_path", "/saved"));
        awaitLoaded(server.address() + "/interests?onboarding=1");
        Button[] tabs = field("tabs");
        page("/interests?onboarding=1", "\"en\"");
        assertEquals(View.GONE, this.<View>field("nav").getVisibility());
        assertEquals("Discover", tabs[0].getText().toString());
        page("/events?q=jazz", "\"uk\"");
        page("/saved", "\"fr\"");
        assertEquals(View.VISIBLE, this.<View>field("nav").getVisibility());
        assertEquals("Події", tabs[0].getText().toString());
        assertEquals("uk", prefs().getString("language", null));
        tabs[0].performClick();
        assertEquals(server.address() + "/events?q=jazz&view=list", loaded());
        page("/events?setup=done", null);
        assertTrue(shadowOf(web()).wasClearHistoryCalled());
        assertEquals(server.address() + "/saved", loaded());
    }

    @Test public void serverAndLoadErrorsShowTheErrorPanelAndDownloadsOpenOutside() throws Exception {
        start();
        WebViewClient client = shadowOf(web()).getWebViewClient();
        String page = server.address() + "/events";
        client.onReceivedHttpError(web(), request(page, false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertFalse(errorShown());
        client.onReceivedHttpError(web(), request(page, false), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        assertTrue(errorShown());
        page("/events", null);
        assertFalse(errorShown());
        client.onReceivedError(web(), request(page, false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        assertTrue(errorShown());
        shadowOf(web()).getDownloadListener().onDownloadStart(server.address() + "/ticket.pdf", "", "", "application/pdf", 10);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.address() + "/ticket.pdf", opened.getDataString());
    }

    @Test public void gopiActionsRunOnlyOnAUserGesture() throws Exception {
        start();
        String page = server.address() + "/events?city=Berlin";
        assertTrue(click("gopi://reload", false));
        assertTrue(click("gopi://share?url=" + Uri.encode(page), false));
        assertTrue(click("gopi://share?url=" + Uri.encode("https://other.example/"), true));
        assertEquals(0, shadowOf(web()).getReloadInvocations());
        assertNull(shadowOf(activity).getNextStartedActivity());
        click("gopi://share?url=" + Uri.encode(page), true);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(page, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        click("gopi://reload", true);
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        click("gopi://settings", true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void locateAsksPermissionAndLoadsEventsAtTheFix() throws Exception {
        start();
        String locate = "gopi://locate?return=" + Uri.encode("/events?city=Köln&page=3&q=jazz");
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(locate, true);
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Standortzugriff abgelehnt"));
        click(locate, true);
        answerPermissions(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.94);
        fix.setLongitude(6.96);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.address() + "/events?q=jazz&lat=50.94&lon=6.96&located=1", loaded());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(locate, true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Standort nicht verfügbar"));
    }

    @Test public void backClosesFullscreenThenLightboxThenStepsBackThenFinishes() throws Exception {
        start();
        page("/events", null);
        page("/saved", null);
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, this.<View>field("root").getVisibility());
        for (String lightbox : new String[]{"true", "false", "false"}) { activity.onBackPressed(); shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(lightbox); }
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void recreationRestoresHistoryAndExploreWithoutASessionCheck() throws Exception {
        start();
        page("/events?city=Berlin", null);
        page("/saved", null);
        controller.recreate();
        activity = controller.get();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.address() + "/saved", loaded());
        this.<Button[]>field("tabs")[0].performClick();
        assertEquals(server.address() + "/events?city=Berlin&view=list", loaded());
    }
}
