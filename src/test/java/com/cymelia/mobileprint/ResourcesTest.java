/*
 * Checks resources and manifest entries that code reaches indirectly, where a mismatch would only
 * show at run time. Every layout must inflate, and the resources looked up by name must exist.
 * Styleable indexes and format strings must match how they are read, and the launcher, share and
 * view intents must resolve to the expected activities. It runs on the plain Robolectric
 * application, with no server and no licence set-up.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

  /**
   * The Robolectric application, used for inflation, resource lookup and package-manager queries.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void everyLayoutInflates() throws Exception {
    LayoutInflater inflater = LayoutInflater.from(context);
    // Every public field of R.layout is a layout id, read through reflection, so a newly added
    // layout is covered without editing the test. The layout's name is the failure message.
    for (Field layout : R.layout.class.getFields()) {
      // Passing a FrameLayout parent with attachToRoot false gives the root layout parameters
      // without attaching it. Layouts whose root relies on parent parameters therefore inflate as
      // in real use.
      assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), new FrameLayout(context), false));
    }
  }

  /** The wrapper-side views and dialogs find these by name only. */
  @Test
  public void resourcesLookedUpByNameExist() {
    // Each row holds a resource type in element 0, followed by names of that type.
    String[][] names = {
        {"layout", "xs_please_wait_view", "xs_email_view", "xs_login_layout", "xs_proxy_settings", "xs_support"},
        {"id", "XSTitle", "XSEmailTextView", "XSPleaseWaitLayout", "XSNextButton", "XSXeroxConnector",
            "XSLoginFlipper", "XSPromptCompanyCode", "XSProxyCheckBox", "XSPushNotificationsCheckBox",
            "XSCancelButton", "XSSaveButton", "XSServerTextView", "XSProxyHostname", "XSProxyPort",
            "XSProxyLayout", "XSProxyCheckBoxLayout", "xsProgressIndicator", "appName", "version",
            "company_name_layout", "company_name", "contactus_layout", "contact_us", "faq_layout", "faq",
            "support_layout", "support_email", "feedback_layout", "feedback_email", "phone_support_layout",
            "phone_support", "help_layout", "help_url"},
        {"string", "SDE_PLEASE_ENTER_EMAIL2", "SDE_UNEXPECTED_SERVER_ERROR", "SDE_PLEASE_WAIT1", "SDE_OK",
            "push_notification_service_url", "push_notification_service_name", "SDE_VERSION", "SDE_VERSION1",
            "SDE_SEND_EMAIL1", "SDE_ANDROID_APPLICATION_SUPPORT", "SDE_ANDROID_APPLICATION_FEEDBACK"}};
    for (String[] type : names) {
      // The loop starts at 1 to skip the type name. getIdentifier returns 0 when no resource of
      // that name and type exists, and the name is the failure message.
      for (int i = 1; i < type.length; i++) {
        assertNotEquals(type[i], 0, context.getResources().getIdentifier(type[i], type[0], context.getPackageName()));
      }
    }
  }

  /** Controls read their attributes by index, and the format strings take the arguments the calls pass. */
  @Test
  public void styleableIndexesAndFormatStrings() {
    // These indexes fix the order of the attributes inside each styleable declaration; reordering
    // the XML attributes changes them and breaks the by-index reads.
    assertEquals(0, R.styleable.PrinterOptions_label);
    assertEquals(1, R.styleable.SelectorCell_subtitle);
    assertEquals(1, R.styleable.Settings_contentVisible);
    // Each string is formatted with the argument types the callers pass. The expected English text
    // confirms that the placeholders exist, in this order.
    assertEquals("3 to 8 digits", String.format(context.getString(R.string.SDE_HINT_MINMAX_DIGITS), 3, 8));
    assertEquals("Expires in 2 days", String.format(context.getString(R.string.SDE_EXPIRES_PCTDAYS), 2L));
    // Formatting with no arguments throws if the string contains a placeholder that needs one, so
    // it must stay free of them.
    assertEquals("Expires in 1 day", String.format(context.getString(R.string.SDE_EXPIRES_1_DAY)));
  }

  /** Android finds the home screen through the launcher intent, and the print screen for shared and opened files. */
  @Test
  public void manifestRoutesLauncherAndFileIntents() {
    // setPackage restricts resolution to this app, so an activity in another installed app cannot
    // win the match.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").setPackage(context.getPackageName());
    // The VIEW intent carries a content URI typed as PDF, the way other apps hand over a file to
    // open.
    Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://docs/a.pdf"), "application/pdf")
        .setPackage(context.getPackageName());
    assertEquals("com.cymelia.mobileprint.HomeAct", context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
    assertEquals("com.cymelia.mobileprint.PrintJobActivity", context.getPackageManager().resolveActivity(share, 0).activityInfo.name);
    assertEquals("com.cymelia.mobileprint.PrintJobActivity", context.getPackageManager().resolveActivity(open, 0).activityInfo.name);
  }
}
