package app.gopi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends Harness {
    static JobScheduler jobs() { return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class); }
    /** Runs the server's scheduled job as the system would; true when it ends asking for a retry. */
    static boolean runJob(String address) throws Exception {
        JobInfo job = jobs().getPendingJob(address.hashCode());
        Push push = Robolectric.buildService(Push.class).create().get();
        assertTrue(push.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        await(() -> shadowOf(push).getIsJobFinished());
        return shadowOf(push).getIsRescheduleNeeded();
    }

    @Test public void permissionEnablesPushWhoseJobShowsANotificationThatOpensItsPath() throws Exception {
        start();
        setUpInterests();
        assertTrue(click("gopi://notifications", true));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(true);
        assertTrue(jobs().getPendingJob(server.address().hashCode()).isPeriodic());
        assertFalse(runJob(server.address()));
        server.announce("/events?city=Berlin Jazz tonight");
        assertFalse(runJob(server.address()));
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Jazz tonight", shadowOf(shown).getContentTitle());
        launch(server.address(), shadowOf(shown.contentIntent).getSavedIntent());
        awaitLoaded(server.address() + "/events?city=Berlin");
        String silent;
        try (ServerSocket closed = new ServerSocket(0)) { silent = "http://127.0.0.1:" + closed.getLocalPort(); }
        Push.schedule(activity, silent, true);
        assertTrue(runJob(silent));
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test public void serverChangeUnregistersThePreviousServerOnce() throws Exception {
        prefs().edit().putBoolean("push", true).commit();
        start();
        String previous = server.address(), next = previous.replace("127.0.0.1", "localhost");
        connectTo(next);
        assertFalse(jobs().getPendingJob(previous.hashCode()).getExtras().getBoolean("on"));
        assertFalse(runJob(previous));
        jobs().cancel(previous.hashCode());
        connectTo(next);
        assertNull(jobs().getPendingJob(previous.hashCode()));
    }

    @Test public void pushExtrasCountOnlyWhilePushIsOnFromTheServerWithAPath() throws Exception {
        start();
        page("/events", null);
        String onboarding = loaded(), other = server.address().replace("127.0.0.1", "localhost");
        controller.newIntent(new Intent().putExtra("gopi_server", server.address()).putExtra("gopi_path", "/saved"));
        prefs().edit().putBoolean("push", true).commit();
        controller.newIntent(new Intent().putExtra("gopi_server", other).putExtra("gopi_path", "/saved"));
        controller.newIntent(new Intent().putExtra("gopi_server", server.address()).putExtra("gopi_path", "//other.example/saved"));
        assertEquals(onboarding, loaded());
        controller.newIntent(new Intent().putExtra("gopi_server", server.address()).putExtra("gopi_path", "/saved"));
        assertEquals(server.address() + "/saved", loaded());
    }
}
