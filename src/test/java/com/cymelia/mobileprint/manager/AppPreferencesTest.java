/*
 * Reads and writes app preferences on the Robolectric application, checking a default value, a
 * round trip of the contact-us value, and that the choice of units follows the configured locale
 * region.
 */
package com.cymelia.mobileprint.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

  /** Data job 20: the search radius defaults to 50 and the support details read back. */
  @Test
  @Config(qualifiers = "en-rGB")
  public void settingsValuesAndMetricByCountry() {
    Context app = RuntimeEnvironment.getApplication();
    assertEquals(50, AppPreferences.getGeoSearchRadius(app));
    AppPreferences.setContactUs(app, "https://support.example.org");
    assertEquals("https://support.example.org", AppPreferences.getContactUs(app));
    // The en-rGB qualifier sets the region to Great Britain, which should give metric units, while
    // the en-rUS run in the next test should not.
    assertTrue(AppPreferences.usesMetricUnits(app));
  }

  @Test
  @Config(qualifiers = "en-rUS")
  public void milesInTheUnitedStates() {
    assertFalse(AppPreferences.usesMetricUnits(RuntimeEnvironment.getApplication()));
  }
}
