/*
 * Launches the e-mail help activity through its full setup, with no licence-check shadow
 * configured, and expects it to be finishing, meaning the screen closes itself.
 */
package com.cymelia.mobileprint.email;

import static org.junit.Assert.assertTrue;

import com.cymelia.mobileprint.EmailHelpActivity;
import com.valmelix.host.HostedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The help screen stays behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApplication.SignedIn.class)
public class EmailHelpTest {

  @Test
  public void refusedWithoutLicence() {
    assertTrue(Robolectric.buildActivity(EmailHelpActivity.class).setup().get().isFinishing());
  }
}
