/*
 * Shows that the app's receivers do nothing until a key exists. The same push broadcast is sent
 * once before and once after LockSmithHost.signIn, and each time the test checks the
 * started-service queue and LockSmithWrapper.applicationCreated. The application here is the full
 * hosted mobile-print class, not one that starts signed in.
 */
package com.cymelia.mobileprint.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valmelix.host.HostedMobilePrintApplication;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.valmelix.locksmith.LockSmithWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Wrapper job 5: the app's receivers work only with a key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedMobilePrintApplication.class, shadows = PassedLicenceCheck.class)
public class GatedReceiversTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void pushIsHandledOnlyOnceAKeyIsThere() {
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
        .putExtra("message", "Report.pdf printed");
    app.sendOrderedBroadcast(push, null);
    shadowOf(Looper.getMainLooper()).idle();
    // Reading the started services also drains the queue, so the check after signing in sees only
    // services started by the second broadcast.
    assertFalse(startedServices().contains(GCMIntentService.class.getName()));
    assertFalse(LockSmithWrapper.applicationCreated);

    LockSmithHost.signIn(app);
    app.sendOrderedBroadcast(push, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(startedServices().contains(GCMIntentService.class.getName()));
    assertTrue(LockSmithWrapper.applicationCreated);
  }

  private List<String> startedServices() {
    List<String> names = new ArrayList<>();
    // getNextStartedService removes one intent per call and returns null once the queue is empty,
    // which ends the loop.
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
      names.add(next.getComponent().getClassName());
    }
    return names;
  }
}
