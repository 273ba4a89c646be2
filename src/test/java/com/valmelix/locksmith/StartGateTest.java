/*
 * Runs the real start gate through HostedMobilePrintApplication with the user signed in: by
 * default the host's licence answer refuses and the process is killed 2 seconds later, while with
 * PassedLicenceCheck the key loads and the app's own start runs.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.cymelia.mobileprint.utils.AppState;
import com.valmelix.host.HostedMobilePrintApplication;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.valmelix.logger.CrashHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** Wrapper job 1: the start gate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedMobilePrintApplication.SignedIn.class)
public class StartGateTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void fromProgramStartTheLicenceIsRefused() {
    // Set even when the licence is refused.
    assertEquals("true", System.getProperty(LockSmithWrapper.WRAPPED_PROPERTY));
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    // Refused: no key, one still pending, the error message kept, and the app's creation and its
    // version file skipped.
    assertFalse(LockSmithWrapper.hasValidKey);
    assertTrue(LockSmithWrapper.keyPending);
    assertEquals("This app is not licensed on this device. Please contact your administrator.",
        LockSmithWrapper.keyError);
    assertFalse(LockSmithWrapper.applicationCreated);
    assertFalse(new File(app.getFilesDir(), "version").exists());

    // At 1999 ms the process lives; the kill lands at exactly 2000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  @Config(shadows = PassedLicenceCheck.class)
  public void behindTheLicenceCheckTheKeyIsLoadedAndTheAppCreated() throws Exception {
    // From the shadow's passed state the key loads, the Application is created and handed to
    // AppState, and startup writes its version files and an encryption test file.
    assertTrue(LockSmithWrapper.hasValidKey);
    assertNotNull(LockSmithHelper.KeyManager.fetchKey(true));
    assertTrue(LockSmithWrapper.applicationCreated);
    assertSame(app, AppState.getInstance().getApp());
    assertTrue(new File(app.getFilesDir(), "version").exists());
    assertEquals("none\n", read("versionVFS"));
    assertTrue(new File(app.getFilesDir(), LockSmithWrapper.ENC_TEST_FILE_NAME).exists());
    // The configuration-update receiver must be registered, and no delayed kill fires within 3
    // seconds.
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(LockSmithWrapper.ACTION_CONFIG_UPDATED)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
  }

  /**
   * Reads a file from the app's files directory as UTF-8.
   */
  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8");
  }
}
