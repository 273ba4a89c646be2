/*
 * Robolectric test that starts the app through its launcher on a registered, signed-in device with
 * the first-run flag set, then drives the home screen's navigation list. Clicking the send-email
 * row must open a screen that holds the forward-email fragment. Clicking the list's last row must
 * open the help screen, which finishes when tapped.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.cymelia.mobileprint.email.fragments.ForwardEmailFragment;
import com.cymelia.mobileprint.manager.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Email job 5: the forward screen and the help screen open from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class)
public class EmailScreensTest {

  /** The next test is a process of its own. */
  @After
  public void newProcess() throws Exception {
    LockSmithDevice.newProcess();
  }

  @Test
  public void forwardAndHelpScreensOpen() throws Exception {
    Application process = RuntimeEnvironment.getApplication();
    // State is reset before registering because the After hook resets it only once a test has
    // ended.
    LockSmithDevice.newProcess();
    LockSmithDevice.register(process);
    LockSmithHost.signIn(process);
    // With RanBefore true, the home screen does not open the getting-started pages.
    PreferencesManager.getPreferences(process).edit().putBoolean("RanBefore", true).commit();
    Activity home = AppStart.startLauncher(AppStart.createApplication());
    ListView list = (ListView) ((ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0);

    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Rows are matched by their title text, and every match is clicked. If several rows match,
      // getNextStartedActivity hands back the first intent started.
      if (((DeviceEntry) list.getAdapter().getItem(i)).getTitle().equals(home.getString(R.string.SDE_SEND_EMAIL1))) {
        list.performItemClick(null, i, i);
      }
    }
    Intent forward = shadowOf(home).getNextStartedActivity();
    Activity screen = Robolectric.buildActivity(ForwardEmailActivity.class, forward).setup().get();
    // Running the main looper completes fragment transactions posted during setup, so the lookup
    // below can find the fragment.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ForwardEmailFragment);

    // The last row opens the help screen.
    list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
    Activity help = Robolectric.buildActivity(EmailHelpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    assertFalse(help.isFinishing());
    help.findViewById(android.R.id.content).performClick();
    assertTrue(help.isFinishing());
  }
}
