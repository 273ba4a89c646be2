/*
 * Checks that the printer data types survive Android parcel marshalling. It also checks that the
 * IPP request builder still writes a request for a device type that has no attribute builder of
 * its own. The first test fills a capability from loose string and object maps. The second builds
 * the discovery-side types directly. Both send their objects through a Bundle that is written to
 * one Parcel and read back, then fetch each object by the key it was put under.
 */
package com.cymelia.printercapability;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import com.cymelia.discoverymanager.datatypes.XeroxPrinterCapabilities;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterStatus;
import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterCapabilityTest {

  /**
   * Writes the bundle into a fresh Parcel and rewinds it to position 0. After writing, the
   * position sits at the end, and reading starts from the current position, so without the rewind
   * the read-back would find nothing.
   */
  private static Parcel marshalled(Bundle bundle) {
    Parcel parcel = Parcel.obtain();
    parcel.writeBundle(bundle);
    parcel.setDataPosition(0);
    return parcel;
  }

  /** Job 10: a printer built from loose maps, as the print screen gets it, survives a parcel. */
  @Test
  public void printerBuiltFromMapsSurvivesAParcel() {
    PrinterCapability capability = new PrinterCapability();
    HashMap<String, String> info = new HashMap<>();
    info.put("PrinterName", "Lab printer");
    info.put("PrinterAddress", "192.0.2.7");
    capability.setPrinterInfo(info);
    HashMap<String, Object> a4 = new HashMap<>();
    a4.put("xDimension", 21000);
    a4.put("yDimension", 29700);
    a4.put("mediaName", "iso_a4_210x297mm");
    HashMap<String, Object> media = new HashMap<>();
    media.put("mediaType", "stationery");
    // The same a4 map serves as the first supported size and as the default media's size, so both
    // conversions in setPrinterCaps are checked against one set of values.
    media.put("mediaSize", a4);
    HashMap<String, Object> caps = new HashMap<>();
    caps.put("DeviceMediaSizeSupported", new ArrayList<>(Arrays.asList(a4)));
    caps.put("DeviceMediaDefault", media);
    caps.put("DeviceSidesSupported", new ArrayList<>(Arrays.asList("one-sided", "two-sided-long-edge")));
    caps.put("DeviceFinishingsSupported", new ArrayList<>(Arrays.asList(3, 20)));
    capability.setPrinterCaps(caps);
    HashMap<String, Object> status = new HashMap<>();
    status.put("DeviceState", 3);
    status.put("DeviceStateReasons", new ArrayList<>(Arrays.asList("none")));
    capability.setPrinterStatus(status);

    Bundle bundle = new Bundle();
    // Only mPrinterDetails, the parcelable the three setters filled, goes into the bundle. It is
    // read back as the printer-info type from the supporttype package.
    bundle.putParcelable("printer", capability.mPrinterDetails);
    // Passing the test class's loader lets readBundle find the parcelable's creator class when it
    // unmarshals.
    XeroxPrinterInfo printer = marshalled(bundle).readBundle(getClass().getClassLoader()).getParcelable("printer");

    assertEquals("Lab printer", printer.PrinterName);
    assertEquals("192.0.2.7", printer.PrinterAddress);
    assertEquals(21000, printer.DeviceCapabilities.DeviceMediaSizeSupported.get(0).xDimension);
    assertEquals("iso_a4_210x297mm", printer.DeviceCapabilities.DeviceMediaDefault.mediaSize.mediaName);
    assertEquals("stationery", printer.DeviceCapabilities.DeviceMediaDefault.mediaType);
    assertEquals(Arrays.asList("one-sided", "two-sided-long-edge"), printer.DeviceCapabilities.DeviceSidesSupported);
    assertEquals(Arrays.asList(3, 20), printer.DeviceCapabilities.DeviceFinishingsSupported);
    assertEquals(Arrays.asList("none"), printer.DeviceStatus.DeviceStateReasons);
  }

  /** What the discovery and printing handlers receive survives marshalling, lists and all. */
  @Test
  public void handlerPayloadsSurviveMarshalling() {
    // Fully qualified because a different printer-info class with the same simple name is imported
    // from the supporttype package.
    com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo found = new com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo();
    found.DeviceCapabilities = new XeroxPrinterCapabilities();
    found.DeviceCapabilities.DeviceOutputDocumentFormatSupported = Arrays.asList("application/pdf");
    found.DeviceCapabilities.DeviceFinishingsSupported = Arrays.asList(3, 20);
    found.DeviceCapabilities.DeviceMediaSupported = Arrays.asList("na_letter_8.5x11in");
    found.DeviceStatus = new XeroxPrinterStatus();
    found.DeviceStatus.DeviceStateReasons = Arrays.asList("media-low");
    Bundle bundle = new Bundle();
    bundle.putParcelable("printer_capability", found);
    // Two parcelables share one bundle under the keys the handlers use. Each must read back
    // exactly the bytes it wrote, or the one after it is read from the wrong position.
    bundle.putParcelable("XPSCallbackHandler", new XeroxPrintJobInfo("uuid", "report", "192.0.2.7", 4));

    Bundle copy = marshalled(bundle).readBundle(getClass().getClassLoader());
    com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo printer = copy.getParcelable("printer_capability");
    assertEquals(Arrays.asList("application/pdf"), printer.DeviceCapabilities.DeviceOutputDocumentFormatSupported);
    assertEquals(Arrays.asList(3, 20), printer.DeviceCapabilities.DeviceFinishingsSupported);
    assertEquals(Arrays.asList("na_letter_8.5x11in"), printer.DeviceCapabilities.DeviceMediaSupported);
    assertEquals(Arrays.asList("media-low"), printer.DeviceStatus.DeviceStateReasons);
    XeroxPrintJobInfo job = copy.getParcelable("XPSCallbackHandler");
    assertEquals(4, job.mDeviceJobId);
    assertEquals("report", job.m_JobName);
  }

  /** A request with no attribute builder of its own, such as capabilities of a fax, is still built. */
  @Test
  public void faxCapabilitiesRequestIsBuilt() {
    com.cymelia.ippclient.dataTypes.internal.IPPRequest request = new com.cymelia.ippclient.dataTypes.internal.IPPRequest();
    request.Operation = 11;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // Only the operation code is set on the request. Passing FAX as the device and null as the
    // last argument takes the path with no device-specific attributes.
    new com.cymelia.ippclient.coreIPP.IPPRequestBuilder().buildResquest(request, out, com.cymelia.ippclient.IPPService.Device.FAX, null);
    byte[] sent = out.toByteArray();
    assertEquals(3, sent[sent.length - 1]); // end-of-attributes
  }
}
