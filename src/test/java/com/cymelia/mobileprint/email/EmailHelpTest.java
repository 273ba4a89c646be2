package com.cymelia.mobileprint.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelia.mobileprint.EmailHelpActivity;
import com.cymelia.mobileprint.R;
import com.valmelix.host.HostedApplication;
import com.valmelix.host.PassedLicenceCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Email job 5: the help screen opens behind the licence check, and a click closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApplication.SignedIn.class)
public class EmailHelpTest {

  @Test
  @Config(shadows = PassedLicenceCheck.class)
  public void helpShowsAndAnyClickCloses() {
    EmailHelpActivity help = Robolectric.buildActivity(EmailHelpActivity.class).setup().get();
    ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(help.getString(R.string.label_how_to_email), ((TextView) page.getChildAt(0)).getText().toString());
    assertFalse(help.isFinishing());
    help.findViewById(android.R.id.content).performClick();
    assertTrue(help.isFinishing());
  }

  @Test
  public void refusedWithoutLicence() {
    assertTrue(Robolectric.buildActivity(EmailHelpActivity.class).setup().get().isFinishing());
  }
}
