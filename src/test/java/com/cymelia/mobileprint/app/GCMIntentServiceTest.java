/*
 * Sends a cloud-messaging receive broadcast to the signed-in hosted application, with the licence
 * check shadowed to pass. The test checks that the broadcast starts GCMIntentService, runs that
 * service by hand, and then checks the notification text and that the latest wake lock is no
 * longer held.
 */
package com.cymelia.mobileprint.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valmelix.host.HostedApplication;
import com.valmelix.host.PassedLicenceCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApplication.SignedIn.class, shadows = PassedLicenceCheck.class)
public class GCMIntentServiceTest {

    /** Job 24: a push message reaches GCMIntentService through the receiver, is shown, and the wake lock is let go. */
    @Test
    public void pushMessageIsShownAndTheWakeLockReleased() {
        Application app = RuntimeEnvironment.getApplication();
        // The category is the app's own package name, and the "message" extra carries the text
        // that the notification check expects later.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Report.pdf printed");
        app.sendOrderedBroadcast(push, null);
        // Ordered broadcasts are delivered on the main looper, so it is idled before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service and does not run it, so handleIntent is
        // called here with the recorded intent.
        Robolectric.buildIntentService(GCMIntentService.class, started).handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Report.pdf printed", shadowOf(shown).getContentText());
        // Checks the wake lock taken along the way, which must be released once the service has
        // handled the intent.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
