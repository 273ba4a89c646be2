/*
 * The tests call the wrapper's compat entry points with a plain activity or the Application and
 * inspect what Robolectric's shadows recorded: started intents, resolve results and the wrapper's
 * URI grant tracker.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Wrapper job 6: intents and services the app asks for go through the wrapper. */
@RunWith(RobolectricTestRunner.class)
public class RedirectionTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void intentsAreResolvedBeforeTheyStart() {
    // NEW_TASK is required to start an activity from a non-activity context such as the
    // Application.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://print.example.test/"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // With no resolving activity, the wrapper must throw ActivityNotFoundException rather than
    // start the intent.
    try {
      LockSmithWrapper.startActivityCompat(app, view);
      fail("started an intent nothing handles");
    } catch (ActivityNotFoundException expected) {
    }

    // Once a handler resolves the intent, the same intent is started unchanged.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(view,
        handler(new ComponentName("org.example.browser", "org.example.browser.Main")));
    LockSmithWrapper.startActivityCompat(app, view);
    assertEquals(view, shadowOf(app).getNextStartedActivity());

    // The service lookup must still return the platform's clipboard manager.
    assertTrue(LockSmithWrapper.getSystemServiceCompat(app, "clipboard") instanceof ClipboardManager);
  }

  @Test
  public void cameraOutputIsGrantedToTheCameraAndRevokedOnResult() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
    Uri output = Uri.parse("content://com.cymelia.mobileprint.files/photos/scan.jpg");
    // An explicit camera component with an output URI and a write grant, resolvable through the
    // handler registered next.
    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setComponent(camera)
        .putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, handler(camera));

    LockSmithWrapper.startActivityForResultCompat(activity, capture, 7);

    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(7, started.requestCode);
    assertEquals(output, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    // uriGrants is a private static, read by reflection; grants are keyed by activity and request
    // code.
    LockSmithWrapper.UriGrantTracker grants = ReflectionHelpers.getStaticField(LockSmithWrapper.class, "uriGrants");
    LockSmithWrapper.UriGrantTracker.UriGrant grant = grants.findGrant(activity, 7);
    assertEquals(output, grant.uri);
    assertEquals(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, grant.modeFlags);

    // A result for request 7 revokes the grant and removes it from the tracker.
    LockSmithWrapper.revokeOutputGrant(activity, 7, Activity.RESULT_OK, null);
    assertNull(grants.findGrant(activity, 7));
  }

  /**
   * Minimal ResolveInfo: package and class names only, enough for the shadow package manager's
   * resolution.
   */
  private static ResolveInfo handler(ComponentName component) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = component.getPackageName();
    info.activityInfo.name = component.getClassName();
    return info;
  }
}
