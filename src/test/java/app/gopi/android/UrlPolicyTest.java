package app.gopi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UrlPolicyTest extends Harness {
    @Test public void rules() {
        assertEquals("", UrlPolicy.server(" ", true));
        assertEquals("https://gopi.example", UrlPolicy.server(" Gopi.Example/events?city=Berlin#top ", false));
        assertEquals("https://gopi.example:8443", UrlPolicy.server("HTTPS://gopi.example:8443/", false));
        assertEquals("", UrlPolicy.server("https:///events", false));
        assertEquals("", UrlPolicy.server("ftp://gopi.example", true));
        assertEquals("", UrlPolicy.server("http://localhost:8080", false));
        assertEquals("", UrlPolicy.server("http://gopi.example", true));
        assertEquals("http://[::1]:8080", UrlPolicy.server("http://[::1]:8080/events", true));
        assertEquals("https://gopi.example:8080/x", UrlPolicy.upgradedServer("http://gopi.example:8080/x"));
        assertEquals("http://localhost:8080", UrlPolicy.upgradedServer("http://localhost:8080"));
        assertEquals("https://gopi.example", UrlPolicy.upgradedServer("https://gopi.example"));
        assertTrue(UrlPolicy.sameOrigin("https://Gopi.Example", "https://gopi.example:443/events"));
        assertFalse(UrlPolicy.sameOrigin("http://gopi.example", "https://gopi.example"));
        assertFalse(UrlPolicy.sameOrigin("https://gopi.example", "https://gopi.example:8443"));
        assertFalse(UrlPolicy.sameOrigin(null, "https://gopi.example"));
        assertFalse(UrlPolicy.sameOrigin("https://gopi.example", "https://gopi.example/a b"));
        assertTrue(UrlPolicy.publicPage("https://gopi.example", "https://gopi.example/events?city=Köln"));
        assertFalse(UrlPolicy.publicPage("https://gopi.example", "https://gopi.example/api/v1/session"));
        assertFalse(UrlPolicy.publicPage("", "https://gopi.example/events"));
        assertFalse(UrlPolicy.publicPage("https://gopi.example", null));
    }

    @Test public void connectDialogTakesOnlyAValidServer() throws Exception {
        launch("", null);
        assertTrue(errorShown());
        for (String refused : new String[]{"", "http://gopi.example"}) {
            AlertDialog dialog = connectTo(refused);
            assertNotNull(((EditText) shadowOf(dialog).getView()).getError());
            assertTrue(dialog.isShowing());
        }
        assertFalse(connectTo(server.address()).isShowing());
        assertEquals(server.address(), prefs().getString("server", null));
        awaitLoaded(server.address() + "/interests?onboarding=1");
    }

    @Test public void storedHttpServerIsUpgradedAndWrittenBack() {
        launch("http://gopi.invalid", null);
        assertEquals("https://gopi.invalid", prefs().getString("server", null));
    }

    @Test public void linksStayOnTheServerOrOpenOutsideOnAGesture() throws Exception {
        start();
        assertFalse(click(server.address() + "/saved", false));
        assertTrue(click("https://other.example/", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(click("https://other.example/", true));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("https://other.example/", true);
        assertEquals("Keine passende App gefunden.", ShadowToast.getTextOfLatestToast());
        shadowOf(web()).getWebViewClient().onPageStarted(web(), server.address() + "/api/v1/session", null);
        assertTrue(errorShown());
    }
}
