/*
 * Runs a printer through the contact helpers in the order check, add, check, remove, check. Each
 * step relies on seeing the change the previous call made in the content provider registered for
 * this test.
 */
package com.cymelia.mobileprint.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cymelia.mobileprint.PrinterJsonParser;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.stub.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceContactsTest {

  /** Data job 6: a printer is added to the contacts with its name and e-mail, found, and removed. */
  @Test
  public void printerIsAddedToAndRemovedFromContacts() {
    // Registers the test provider under the contacts authority before any helper call, so the
    // helpers' queries, inserts and deletes have a provider to reach.
    Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
    Context context = RuntimeEnvironment.getApplication();
    // Builds the device from JSON with unquoted keys and single-quoted strings, which parseDevice
    // has to accept.
    Device printer = new Device(PrinterJsonParser.parseDevice("{Id:'d1',Name:'Lobby',Email:'lobby@example.org'}"));

    assertFalse(FavoritesDeviceManager.hasDeviceContact(context, printer));
    assertTrue(FavoritesDeviceManager.addDeviceContact(context, printer));
    assertTrue(FavoritesDeviceManager.hasDeviceContact(context, printer));
    FavoritesDeviceManager.removeDeviceContact(context, printer);
    assertFalse(FavoritesDeviceManager.hasDeviceContact(context, printer));
  }
}
