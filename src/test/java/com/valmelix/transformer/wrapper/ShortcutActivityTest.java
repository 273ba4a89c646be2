/*
 * Checks that ShortcutActivity, given a PersistableBundle of intent descriptions under
 * EXTRA_INTENT, starts the described activity with its extras and then finishes. A second test
 * checks that when the app's own package reports a different signing certificate, it throws
 * "Unexpected signature" and starts nothing. Both tests run under HostedApplication through
 * Robolectric.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.PersistableBundle;

import com.valmelix.FPIntent;
import com.valmelix.host.HostedApplication;
import com.valmelix.host.LockSmithHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Wrapper job 10: the host's shortcut trampoline starts the intents of its bundle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApplication.class)
public class ShortcutActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds the extra the trampoline reads. It is an outer bundle whose entry "0" describes one
   * intent by component package, class, flags and a nested extras bundle, each stored under an
   * FPIntent.Key name.
   */
  private Intent shortcut() {
    PersistableBundle first = new PersistableBundle();
    first.putString(FPIntent.Key.COMPONENT_PACKAGE.key(), LockSmithHost.PACKAGE);
    first.putString(FPIntent.Key.COMPONENT_CLASS.key(), LockSmithHost.PASSWORD_DIALOG);
    first.putInt(FPIntent.Key.FLAGS.key(), Intent.FLAG_ACTIVITY_NEW_TASK);
    PersistableBundle extras = new PersistableBundle();
    extras.putString("document", "report.pdf");
    first.putPersistableBundle(FPIntent.Key.EXTRAS.key(), extras);
    PersistableBundle bundle = new PersistableBundle();
    bundle.putPersistableBundle("0", first);
    return new Intent().putExtra(Intent.EXTRA_INTENT, bundle);
  }

  @Test
  public void startsTheBundledIntentsAndFinishes() {
    ActivityController<ShortcutActivity> controller = Robolectric.buildActivity(ShortcutActivity.class, shortcut());
    // Only create() is run, so the started intent and the finishing state asserted below must both
    // come from onCreate itself.
    ShortcutActivity activity = controller.create().get();

    // getNextStartedActivity hands back the earliest recorded start and removes it from the
    // record.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(new ComponentName(LockSmithHost.PACKAGE, LockSmithHost.PASSWORD_DIALOG), started.getComponent());
    assertEquals("report.pdf", started.getStringExtra("document"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void refusesAnAppSignedOtherwise() {
    // Replaces the signatures Robolectric's package manager reports for this app with one built
    // from three bytes, so the certificate ShortcutActivity sees is not the expected one.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
    try {
      Robolectric.buildActivity(ShortcutActivity.class, shortcut()).create();
      // fail throws an AssertionError, which is an Error rather than a RuntimeException, so the
      // catch below does not swallow it.
      fail("trampoline ran for a wrongly signed app");
    } catch (RuntimeException expected) {
      assertEquals("Unexpected signature", expected.getMessage());
    }
    // The activity object is never kept, so the application's shadow is asked instead, and it must
    // show that no start was recorded.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
