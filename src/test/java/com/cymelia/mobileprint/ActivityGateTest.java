/*
 * Checks how HomeAct's start is gated. Without a passed licence check, creating the activity
 * finishes it, toasts the wrapper's key error and starts the management app with its zone extra.
 * With the PassedLicenceCheck shadow, setup starts a password prompt for a result and leaves the
 * content frame empty. RESULT_OK, followed by a pause and resume, creates the application and
 * fills the frame, while the other result codes finish the activity.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.valmelix.host.HostedMobilePrintApplication;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.valmelix.locksmith.LockSmithWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Wrapper jobs 2 and 3: the activity gate, the password prompt and its result codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedMobilePrintApplication.class)
public class ActivityGateTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void fromProgramStartTheActivityIsBlocked() {
    // Only create runs; the gate finishes the activity inside it.
    HomeAct home = Robolectric.buildActivity(HomeAct.class).create().get();
    assertTrue(home.isFinishing());
    assertEquals(LockSmithWrapper.keyError, ShadowToast.getTextOfLatestToast());
    // The management app must be started with EXTRA_LOAD_MDM_ZONE set to true.
    Intent mdm = shadowOf(app).getNextStartedActivity();
    assertEquals("com.elrero.anyware.android", mdm.getComponent().getPackageName());
    assertTrue(mdm.getBooleanExtra(LockSmithWrapper.EXTRA_LOAD_MDM_ZONE, false));
  }

  @Test
  @Config(shadows = PassedLicenceCheck.class)
  public void withoutKeyTheCreateWaitsForThePrompt() {
    // setup runs create, start and resume, yet the prompt must keep the content from being built.
    ActivityController<HomeAct> controller = Robolectric.buildActivity(HomeAct.class).setup();
    HomeAct home = controller.get();
    ShadowActivity.IntentForResult prompt = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(LockSmithWrapper.PASSWORD_REQUEST_CODE, prompt.requestCode);
    assertEquals(LockSmithHost.PASSWORD_DIALOG, prompt.intent.getComponent().getClassName());
    // The default true makes this fail unless the extra is present and false.
    assertFalse(prompt.intent.getBooleanExtra(LockSmithWrapper.EXTRA_VALIDATE_LICENSE, true));
    assertEquals(app.getPackageName(), prompt.intent.getStringExtra(LockSmithWrapper.EXTRA_VALIDATE_LICENSE_PACKAGE));
    // Until the prompt returns OK, applicationCreated stays false and content_frame has no child.
    assertFalse(LockSmithWrapper.applicationCreated);
    ViewGroup content = home.findViewById(R.id.content_frame);
    assertEquals(0, content.getChildCount());

    // signIn sets up the host's signed-in state before RESULT_OK is delivered; the pause and
    // resume then let the activity build its content.
    LockSmithHost.signIn(home);
    shadowOf(home).receiveResult(prompt.intent, Activity.RESULT_OK, null);
    controller.pause().resume();
    assertTrue(LockSmithWrapper.applicationCreated);
    assertEquals(1, content.getChildCount());
    assertFalse(home.isFinishing());
  }

  @Test
  @Config(shadows = PassedLicenceCheck.class)
  public void promptResultCodes() {
    ActivityController<HomeAct> refused = Robolectric.buildActivity(HomeAct.class).setup();
    Intent prompt = shadowOf(refused.get()).getNextStartedActivityForResult().intent;
    shadowOf(refused.get()).receiveResult(prompt, Activity.RESULT_FIRST_USER, null);
    assertTrue(refused.get().isFinishing());
    // started() drains the recorded starts here, so the store case below sees only its own
    // intents.
    assertEquals(1, started().size());

    ActivityController<HomeAct> store = Robolectric.buildActivity(HomeAct.class).setup();
    prompt = shadowOf(store.get()).getNextStartedActivityForResult().intent;
    // The result's data Uri carries the text that is shown as the toast.
    shadowOf(store.get()).receiveResult(prompt, LockSmithWrapper.TOAST_MODE_MARKET,
        new Intent().setData(Uri.parse("Update Secure Apps Manager")));
    assertTrue(store.get().isFinishing());
    // The store page for the management app's package must be among the started intents.
    Uri market = Uri.parse("market://details?id=com.elrero.anyware.android");
    assertTrue(started().stream().anyMatch(intent -> market.equals(intent.getData())));
    assertEquals("Update Secure Apps Manager", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Each getNextStartedActivity call removes one intent; the loop stops at the first null.
   */
  private List<Intent> started() {
    List<Intent> all = new ArrayList<>();
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      all.add(next);
    }
    return all;
  }
}
