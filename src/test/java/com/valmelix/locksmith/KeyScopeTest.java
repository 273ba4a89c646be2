/*
 * Runs with nobody signed in to the host and the licence check passed, so the wrapper starts
 * without a key. The tests cover the key scope's password prompt, direct versus tunnelled HTTP to
 * a local server, and OneShotEvent waking all its waiters.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valmelix.host.HostedApplication;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.valmelix.locksmith.tunnel.HttpTunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApplication.class, shadows = PassedLicenceCheck.class)
public class KeyScopeTest {

  /** Wrapper job 2, the key scope: without the key an activity is asked for the password. */
  @Test
  public void activityEntersTheKeyScopeOnlyWithTheKey() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Without a key, checkActivity fails without starting anything; enterScope with true starts
    // the host's password dialog for result.
    assertFalse(LockSmithHelper.KeyManager.checkActivity(activity));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    assertFalse(LockSmithHelper.KeyManager.enterScope(activity, true));
    ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(LockSmithWrapper.PASSWORD_REQUEST_CODE, prompt.requestCode);
    assertEquals(LockSmithHost.PASSWORD_DIALOG, prompt.intent.getComponent().getClassName());

    // Once signed in, entering succeeds with no prompt; exitScope closes the scope entered.
    LockSmithHost.signIn(activity);
    assertTrue(LockSmithHelper.KeyManager.enterScope(activity, true));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    LockSmithHelper.KeyManager.exitScope();
  }

  /** Wrapper job 8: HTTP goes direct while the host gives no tunnel rules. */
  @Test
  public void connectionsAreDirectWithoutTunnelRules() throws Exception {
    // Port 0 lets the system pick a free loopback port; the body length 2 matches "ok".
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 2);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("ok".getBytes("UTF-8"));
      }
    });
    server.start();
    try {
      URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/status");
      try (InputStream in = HttpTunnel.openConnection(url).getInputStream()) {
        assertEquals("ok", new String(in.readAllBytes(), "UTF-8"));
      }

      LockSmithHost.setFlag("tunneling", "127.0.0.1");
      LockSmithHost.updateConfig(LockSmithWrapper.appContext, Collections.<String, String>emptyMap());
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(HttpTunnel.shouldTunnel(url.toString()));
      // A tunnelled host must fail with IOException here rather than reach the server directly.
      try {
        HttpTunnel.openConnection(url);
        fail("a tunnelled host was connected directly");
      } catch (IOException expected) {
      }
    } finally {
      server.stop(0);
    }
  }

  /** One signal wakes every thread waiting for the event. */
  @Test
  public void oneSignalWakesEveryWaiter() throws Exception {
    OneShotEvent event = new OneShotEvent();
    boolean[] woken = new boolean[2];
    Thread[] waiters = new Thread[2];
    for (int i = 0; i < 2; i++) {
      final int n = i;
      // Each thread stores await's result in its own slot; join makes those writes visible to the
      // test thread.
      waiters[i] = new Thread(() -> woken[n] = event.await());
      waiters[i].setDaemon(true);
      waiters[i].start();
    }
    for (Thread waiter : waiters) {
      while (waiter.getState() != Thread.State.WAITING) Thread.sleep(5);
    }
    event.signal();
    // A bounded join: a waiter never woken leaves its slot false and fails the assertion instead
    // of hanging the run.
    for (Thread waiter : waiters) waiter.join(2000);
    assertTrue(woken[0] && woken[1]);
  }
}
