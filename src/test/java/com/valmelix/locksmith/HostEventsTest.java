/*
 * Each test begins with the user signed in and the licence check passed, so the wrapper holds a
 * key; it sends one host event through LockSmithHost, idles the main looper so the handlers run,
 * then checks the key, files, cached configuration or whether ShadowProcess recorded a kill.
 * HostedApplication's afterTest resets the wrapper's statics between tests.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.valmelix.host.HostedApplication;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** Wrapper jobs 4 and 7: the host's events and the app configuration read from the host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApplication.SignedIn.class, shadows = PassedLicenceCheck.class)
public class HostEventsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private void idle(long millis) {
    // Advances the main looper's clock by millis and runs every task due by then; 0 runs only what
    // is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void wipeWritesTheMarkerAndKills() {
    LockSmithHost.wipe(app);
    idle(0);
    assertTrue(new File(app.getFilesDir(), LockSmithWrapper.ACTION_WIPE).exists());
    assertTrue(LockSmithWrapper.hasWipeFlag(app));
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void forgetKeyClearsTheKeyOfListedAppsOnly() {
    assertNotNull(LockSmithHelper.KeyManager.fetchKey(true));
    // A list naming only another package leaves this app's key, and nothing kills the process even
    // 2 seconds on.
    LockSmithHost.forgetKey(app, new ArrayList<>(Collections.singletonList("some.other.app")), true);
    idle(2000);
    assertNotNull(LockSmithHelper.KeyManager.fetchKey(false));
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));

    // A null list affects this app: the key goes at once and the kill follows exactly 1000 ms
    // later, 999 being too early.
    LockSmithHost.forgetKey(app, null, true);
    idle(0);
    assertNull(LockSmithHelper.KeyManager.fetchKey(true));
    idle(999);
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    idle(1);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void keyAvailableLoadsTheKey() {
    // Key forgotten, then a sign-in event must load a fresh one.
    LockSmithHost.forgetKey(app, null, false);
    idle(0);
    LockSmithHost.signIn(app);
    idle(0);
    assertNotNull(LockSmithHelper.KeyManager.fetchKey(false));
  }

  @Test
  public void configurationUpdateRefreshesTheAppConfiguration() {
    // -1 before any configuration arrives; the string "45000" must come back as the int 45000.
    assertEquals(-1, JNIUtils.queryTCPIdleTimeout());
    Map<String, String> config = new HashMap<>();
    config.put("MI_AC_TCP_IDLE_TIMEOUT_MS", "45000");
    config.put("serverUrl", "https://print.example.test/");
    LockSmithHost.updateConfig(app, config);
    idle(0);
    // The whole map is cached, keys the wrapper does not read included.
    assertEquals(config, JNIUtils.getCachedAppConfig());
    assertEquals(45000, JNIUtils.queryTCPIdleTimeout());
  }

  @Test
  public void hostPackageChangesKill() {
    // A package event for another app is ignored; data cleared for the host package kills the
    // process.
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:some.other.app")));
    idle(0);
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:" + LockSmithHost.PACKAGE)));
    idle(0);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  /** Clearing the app's data deletes a link found there, not the directory that it points at. */
  @Test
  public void clearingDataLeavesWhatALinkPointsAt() throws Exception {
    // The app's directory under Robolectric's data directory, made to hold a symbolic link to a
    // temp directory outside it.
    File data = new File(new File(android.os.Environment.getDataDirectory(), "data"), app.getPackageName());
    File outside = java.nio.file.Files.createTempDirectory("outside").toFile();
    File kept = new File(outside, "kept");
    assertTrue(kept.createNewFile());
    data.mkdirs();
    java.nio.file.Files.createSymbolicLink(new File(data, "link").toPath(), outside.toPath());
    LockSmithWrapper.clearAppData();
    // The target's file survives while the link itself is gone.
    assertTrue(kept.exists());
    assertFalse(new File(data, "link").exists());
  }
}
