/*
 * Drives the discovery, printing and scanning services end to end against local network servers,
 * under Robolectric with a paused main looper. setUp makes the shadows report a connected Wi-Fi
 * network and registers each service's binder so that binds resolve. It then creates the discovery
 * and printing managers and attaches one handler that copies every callback Message into a list.
 * Each test calls a manager, then await pumps the main looper until a message with an expected
 * code arrives and takes it out of the list. submit waits until the printer reports state 3 before
 * handing it a small PDF, so a job never overlaps the one before it.
 */
package com.cymelia.discoverymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.cymelia.discoverymanager.datatypes.DeviceMediaSize;
import com.cymelia.discoverymanager.datatypes.PrinterSelectionFilter;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.ippclient.IPPClient;
import com.cymelia.ippclient.IPPService;
import com.cymelia.ippclient.dataTypes.external.IPPBaseAttributes;
import com.cymelia.ippclient.dataTypes.external.IPPCancelRequest;
import com.cymelia.ippclient.dataTypes.external.IPPPrintJobInfo;
import com.cymelia.ippclient.dataTypes.external.IPPPrinterInformation;
import com.cymelia.ippclient.dataTypes.external.IPPScanSettings;
import com.cymelia.ippclient.dataTypes.external.IPPScannerInformation;
import com.cymelia.printingmanager.PrintingManager;
import com.cymelia.printingmanager.PrintingService;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintSettings;
import com.sun.net.httpserver.HttpServer;
import com.valmelix.transformer.wrapper.PathWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The printer jobs against the stand-ins of printer-netns.sh (ippeveprinter on 127.0.0.1:631 with
 * mDNS through avahi, snmpd on 127.0.0.1:161). Run by PrinterNetworkJobsTest inside the namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobs {

  /**
   * Filled on the main looper by handler and drained by await; messages that no test awaits simply
   * stay in the list.
   */
  private final List<Message> messages = new ArrayList<>();
  /**
   * Bound to the main looper, so it runs only when a test idles that looper, which await does on
   * each pass.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      // A copy is kept because the Looper recycles the delivered Message once handleMessage
      // returns, which would clear its what and data before await reads them.
      Message copy = new Message();
      copy.copyFrom(msg);
      messages.add(copy);
    }
  };
  private Application app;
  private DiscoveryManager discovery;
  private PrintingManager printing;

  /**
   * Robolectric binds no service by itself: this creates the service, then registers its onBind
   * binder so that a later bindService with the same explicit Intent receives it.
   */
  private void bind(Class<? extends Service> serviceClass) {
    Service service = Robolectric.setupService(serviceClass);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
        new ComponentName(app, serviceClass), service.onBind(null));
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    DhcpInfo dhcp = new DhcpInfo();
    // 5 << 24 is 0x05000000, and OR with 127 gives 0x0500007F, so reading bytes from the low end
    // yields 127, 0, 0, 5.
    dhcp.ipAddress = 127 | 5 << 24; // 127.0.0.5, first octet in the low byte
    // In the same low-byte-first order, 0x00ffffff keeps the first three octets, a /24 subnet
    // around that address.
    dhcp.netmask = 0x00ffffff;
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    // Marks Wi-Fi as the connected network type, to go with the DHCP data set just above.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
        ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // All three binders are registered before either manager is created, so any bind issued while
    // they start up is answered.
    bind(IPPService.class);
    bind(DiscoveryService.class);
    bind(PrintingService.class);
    discovery = new DiscoveryManager(app, new PrinterSelectionFilter(PrinterSelectionFilter.DeviceVendor.Xerox));
    printing = new PrintingManager(app);
    // Runs the work the constructors posted to the main looper, such as service connections,
    // before the handler is attached.
    shadowOf(Looper.getMainLooper()).idle();
    // One handler receives both managers' callbacks, so await can wait for a code from either.
    discovery.AddCallbackHandler(handler);
    printing.AddCallbackHandler(handler);
  }

  /** Waits for the first message with one of the codes, and takes it. */
  private Message await(Integer... whats) throws InterruptedException {
    // Up to 1000 passes with 20 ms sleeps, about 20 s plus looper work, before the AssertionError.
    for (int i = 0; i < 1000; i++) {
      // Idling delivers every message the services have posted so far to handler, which appends
      // copies to messages.
      shadowOf(Looper.getMainLooper()).idle();
      for (Message msg : messages) {
        if (Arrays.asList(whats).contains(msg.what)) {
          // Removing while iterating is fine only because the loop returns at once; taking the
          // message means a repeated await for the same code waits for a new one.
          messages.remove(msg);
          return msg;
        }
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no message " + Arrays.toString(whats));
  }

  /**
   * Reads the "printer_list" parcelable list from the message and fails unless it holds exactly
   * one printer.
   */
  private static XeroxPrinterInfo onlyPrinter(Message msg) {
    ArrayList<XeroxPrinterInfo> printers = msg.getData().getParcelableArrayList("printer_list");
    assertEquals(1, printers.size());
    return printers.get(0);
  }

  /**
   * The job info travels under the "XPSCallbackHandler" key in every printing callback these tests
   * inspect.
   */
  private static XeroxPrintJobInfo job(Message msg) {
    return msg.getData().getParcelable("XPSCallbackHandler");
  }

  /** Submits a PDF, once the printer has finished its last job. */
  private XeroxPrintJobInfo submit(String address, String name) throws Exception {
    return submit(address, name, "1");
  }

  /**
   * copies goes into the ticket as text; the ticket tests later find it in the copies element of
   * the data the printer receives.
   */
  private XeroxPrintJobInfo submit(String address, String name, String copies) throws Exception {
    XeroxPrinterInfo idle = null;
    // The state check always queries the loopback IPP printer, whatever address is given, and
    // repeats until its DeviceState is 3; the first pass always runs because idle starts null.
    while (idle == null || idle.DeviceStatus.DeviceState != 3) {
      discovery.getPrinterInfo("127.0.0.1");
      idle = await(2003).getData().getParcelable("printer_capability");
    }
    // The job target is a separate printer type from the printercapability package, holding
    // address, resource path and model.
    com.cymelia.printercapability.supporttype.XeroxPrinterInfo printer =
        new com.cymelia.printercapability.supporttype.XeroxPrinterInfo();
    printer.PrinterAddress = address;
    printer.ResourcePath = "/ipp/print";
    printer.ModelNumber = "Xerox Test Printer";
    XeroxPrintSettings settings = new XeroxPrintSettings();
    settings.mCopies = copies;
    settings.mMediaType = "stationery";
    settings.mOrientation = "portrait";
    // The document is a bare PDF header and end marker; the ticket tests check that these exact
    // bytes end the data sent to the printer.
    File doc = File.createTempFile("doc", ".pdf");
    Files.write(doc.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
    // Returns the job info as queued; acceptance by the printer arrives later as a 1113 message.
    return printing.SubmitPrintJob(printer, ParcelFileDescriptor.open(doc, ParcelFileDescriptor.MODE_READ_ONLY),
        name, "application/pdf", "tester", name + ".pdf", settings);
  }

  @Test
  public void mdnsFindsThePrinter() throws Exception {
    // The mDNS result reports the service name apart from the printer name, and carries the port
    // and resource path.
    discovery.getPrinters(DiscoveryManager.DiscoveryMethod.mDNS);
    XeroxPrinterInfo printer = onlyPrinter(await(2000));
    assertEquals("Xerox Test Printer", printer.PrinterName);
    assertEquals("TestPrinter", printer.ServiceName);
    assertEquals("127.0.0.1", printer.PrinterAddress);
    assertEquals(631, printer.port);
    assertEquals("/ipp/print", printer.ResourcePath);
  }

  @Test
  public void snmpSweepFindsThePrinter() throws Exception {
    // The sweep reports name and model differently from mDNS; the asserts pin down the values this
    // method yields.
    discovery.getPrinters(DiscoveryManager.DiscoveryMethod.NetworkSweep);
    XeroxPrinterInfo printer = onlyPrinter(await(2000));
    assertEquals("TestPrinter", printer.PrinterName);
    assertEquals("Xerox WorkCentre Test", printer.ModelNumber);
    assertEquals("127.0.0.1", printer.PrinterAddress);
  }

  @Test
  public void printerInfoGivesCapabilitiesAndStatus() throws Exception {
    // A reachable printer answers with capabilities and status under "printer_capability" and code
    // 2003.
    discovery.getPrinterInfo("127.0.0.1");
    XeroxPrinterInfo printer = await(2003).getData().getParcelable("printer_capability");
    assertEquals("TestPrinter", printer.PrinterName);
    assertEquals("Xerox Test Printer", printer.DeviceMakeAndModel);
    assertEquals("Lab", printer.DeviceLocation);
    List<String> sizes = new ArrayList<>();
    for (DeviceMediaSize size : printer.DeviceCapabilities.DeviceMediaSizeSupported)
      sizes.add(size.mediaName);
    assertTrue(sizes.toString(), sizes.containsAll(Arrays.asList("na_letter_8.5x11in", "iso_a4_210x297mm")));
    assertTrue(printer.DeviceCapabilities.DeviceOutputDocumentFormatSupported.contains("application/pdf"));
    assertTrue(printer.DeviceStatus.DeviceState >= 3);

    discovery.getPrinterInfo("127.0.0.9"); // nothing listens there
    // An address without a listener must produce code 2004; otherwise await fails after its
    // timeout.
    await(2004);
  }

  /** A printer that names its sizes only in media-supported, one in fractions of a millimetre, keeps every size. */
  @Test
  public void printerInfoKeepsSizesNamedInFractionalMillimetres() throws Exception {
    // Calls the service's callback directly with hand-built attributes and operation 1000, so no
    // network request is made; 235.5x322.3 checks that decimal dimensions don't drop a size.
    IPPPrinterInformation info = new IPPPrinterInformation();
    info.DeviceMediaSupported = Arrays.asList("iso_a4_210x297mm", "iso_a4-extra_235.5x322.3mm");
    ((DiscoveryService) DiscoveryService.GetServiceContext()).DeviceInfoCallback(info, IPPService.Device.PRINTER, 1000);
    XeroxPrinterInfo printer = await(2003).getData().getParcelable("printer_capability");
    assertEquals(2, printer.DeviceCapabilities.DeviceMediaSizeSupported.size());
  }

  @Test
  public void addsPrinterByHostName() throws Exception {
    // The single-device finder is taken from the running DiscoveryService instance.
    SingleDeviceDiscovery single = ((DiscoveryService) DiscoveryService.GetServiceContext()).getSingleDeviceDiscovery();
    // A host name, not an address: the result must carry the resolved loopback address.
    single.FindPrinter("localhost");
    XeroxPrinterInfo printer = onlyPrinter(await(2005));
    assertEquals("TestPrinter", printer.PrinterName);
    assertEquals("127.0.0.1", printer.PrinterAddress);

    // With nothing listening there, code 2006 is expected, and its "deviceid" string is the
    // address that was queried.
    single.FindPrinter("127.0.0.9");
    assertEquals("127.0.0.9", await(2006).getData().getString("deviceid"));
  }

  @Test
  public void submittedJobReachesThePrinterWithItsTicket() throws Exception {
    XeroxPrintJobInfo submitted = submit("127.0.0.1", "report");
    // The accepted message must refer to the same queue job id that submit returned.
    XeroxPrintJobInfo accepted = job(await(1113));
    assertEquals(submitted.m_JobId, accepted.m_JobId);
    // The printer spools each job to PRINTER_SPOOL as "<device job id>-<name>.pdf", so the device
    // job id from the message locates the file.
    File spooled = new File(System.getenv("PRINTER_SPOOL"), accepted.mDeviceJobId + "-report.pdf");
    String data = new String(Files.readAllBytes(spooled.toPath()));
    // The data opens with the PJL Universal Exit Language escape and a JOB command, holds a ticket
    // with one copy, and ends with the PDF bytes unchanged.
    assertTrue(data, data.startsWith("\u001b%-12345X@PJL JOB"));
    assertTrue(data, data.contains("<copies syntax=\"integer\">1</copies>") && data.endsWith("%PDF-1.4\n%%EOF\n"));
  }

  @Test
  public void jobStatusIsPolledUntilCompleted() throws Exception {
    submit("127.0.0.1", "poll");
    XeroxPrintJobInfo accepted = job(await(1113));
    Message status;
    do {
      // Each pass asks for a fresh status; any of 1108 to 1111 is accepted, and the loop ends only
      // on 1111.
      printing.InitiateJobInfoUpdate(accepted);
      status = await(1108, 1109, 1110, 1111);
      assertEquals("poll", job(status).m_JobName);
      // Spaces the polls out while the printer works on the job.
      Thread.sleep(200);
    } while (status.what != 1111);
  }

  @Test
  public void jobsAreCancelledInTheQueueAndOnThePrinter() throws Exception {
    // The first job occupies the printer, so the second stays in the local queue.
    submit("127.0.0.1", "first");
    // The second job has an empty target and an empty file; it is cancelled before it can be sent.
    XeroxPrintJobInfo pending = printing.SubmitPrintJob(new com.cymelia.printercapability.supporttype.XeroxPrinterInfo(),
        ParcelFileDescriptor.open(File.createTempFile("doc", ".pdf"), ParcelFileDescriptor.MODE_READ_ONLY),
        "second", "application/pdf", "tester", "second.pdf", new XeroxPrintSettings());
    printing.CancelJob(pending);
    // A job still in the queue is matched on cancel by its queue id m_JobId.
    assertEquals(pending.m_JobId, job(await(1120)).m_JobId);

    XeroxPrintJobInfo printed = job(await(1113)); // printing for 4 s
    // Once on the printer, the job is cancelled there and the reply is matched by the device job
    // id.
    printing.CancelJob(printed);
    assertEquals(printed.mDeviceJobId, job(await(1120)).mDeviceJobId);

    // A job id the printer doesn't know must produce 1122.
    printing.CancelJob(new XeroxPrintJobInfo("none", "none", "127.0.0.1", 999));
    await(1122);
  }

  @Test
  public void jobGoesRawToPort9100WhenThePrinterHasNoIpp() throws Exception {
    // Nothing listens for IPP on this second loopback address, only this raw socket on 9100 with
    // backlog 1, so the job must go raw.
    try (ServerSocket port9100 = new ServerSocket(9100, 1, java.net.InetAddress.getByName("127.0.0.3"))) {
      submit("127.0.0.3", "raw");
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      try (Socket socket = port9100.accept(); InputStream in = socket.getInputStream()) {
        // transferTo reads until the sender closes the connection, so data holds the whole job.
        in.transferTo(received);
      }
      String data = received.toString();
      assertTrue(data, data.startsWith("\u001b%-12345X@PJL JOB") && data.endsWith("%PDF-1.4\n%%EOF\n"));
      await(1111);
    }
  }

  /** Two raw jobs: each reaches port 9100 with its own ticket, not the one submitted last. */
  @Test
  public void eachRawJobGoesWithItsOwnTicket() throws Exception {
    java.net.InetAddress host = java.net.InetAddress.getByName("127.0.0.3");
    // Backlog 2 lets both raw connections queue; the socket on 631 accepts IPP connections but
    // never answers them.
    try (ServerSocket port9100 = new ServerSocket(9100, 2, host); ServerSocket ipp = new ServerSocket(631, 1, host)) {
      submit("127.0.0.3", "first", "1");
      Socket firstIpp = ipp.accept(); // the first job's IPP request is held until the second is submitted
      // The second job is submitted while the first is still held, so both tickets exist at once.
      submit("127.0.0.3", "second", "2");
      // Closing the held connection and the listener makes both IPP attempts fail, which sends
      // each job to 9100.
      firstIpp.close();
      ipp.close(); // no IPP on the printer: both jobs go raw
      // The connections are read in submit order, so the first must carry 1 copy and the second 2.
      for (String copies : new String[] {"1", "2"}) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (Socket socket = port9100.accept(); InputStream in = socket.getInputStream()) {
          in.transferTo(received);
        }
        String data = received.toString();
        assertTrue(data, data.contains("<copies syntax=\"integer\">" + copies + "</copies>"));
      }
      // Each job ends with 1111 or 1114; two awaits take one message per job.
      await(1111, 1114);
      await(1111, 1114);
    }
  }

  /** Records the scan callbacks: a client context implementing the IPP callbacks. */
  private static class ScanClient extends ContextWrapper implements IPPClient.IPPClientCallbacks {
    /**
     * Written from the callbacks and read by next; every access holds the object's monitor.
     */
    final List<Object> results = new ArrayList<>();

    ScanClient(Context base) {
      super(base);
    }

    public synchronized void DeviceInfoCallback(IPPBaseAttributes attributes, IPPService.Device device, int operation) {
      results.add(attributes);
    }

    /**
     * Print callbacks and exceptions are ignored, so only scan results reach results.
     */
    public void PrintJobInfoCallback(IPPPrintJobInfo info, int operation) {
    }

    public void CancelPrintJobCallback(int jobId, int operation) {
    }

    public synchronized void ScanJobInfoCallback(IPPPrintJobInfo info, int operation) {
      results.add(info);
    }

    public synchronized void ScanImagesCallback(String file, int operation) {
      results.add(file);
    }

    /**
     * Records "jobId/operation" as one string; job 7 with operation 1000 gives "7/1000".
     */
    public synchronized void CancelScanJobCallback(int jobId, int operation) {
      results.add(jobId + "/" + operation);
    }

    public void ExceptionCallback(String params) {
    }

    /**
     * Nothing calls notify, so wait(50) only releases the monitor for callbacks and rechecks every
     * 50 ms, 100 times, about 5 s; if results is still empty, remove(0) throws
     * IndexOutOfBoundsException.
     */
    synchronized Object next() throws InterruptedException {
      for (int i = 0; results.isEmpty() && i < 100; i++)
        wait(50);
      return results.remove(0);
    }
  }

  /**
   * Writes one attribute in IPP's binary form: value tag byte, two-byte name length, name,
   * two-byte value length, value. writeBytes keeps only each char's low byte, so names must be
   * ASCII.
   */
  private static void attribute(DataOutputStream out, int tag, String name, byte[] value) throws IOException {
    out.write(tag);
    out.writeShort(name.length());
    out.writeBytes(name);
    out.writeShort(value.length);
    out.write(value);
  }

  /** The stand-in of an IPP scan service on 127.0.0.2:631: answers each scan operation. */
  private static HttpServer scanService() throws IOException {
    // Backlog 0 leaves the connection queue length to the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 631), 0);
    server.createContext("/", exchange -> {
      DataInputStream in = new DataInputStream(exchange.getRequestBody());
      // Request header: version, operation code, request id; the rest of the request is not read.
      in.readShort();
      short operation = in.readShort();
      int requestId = in.readInt();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(body);
      // Response header: IPP version 1.0, status 0 (successful-ok) and the request id echoed back.
      out.writeShort(0x0100);
      out.writeShort(0);
      out.writeInt(requestId);
      // Tag 1 opens the operation attributes, which begin with charset (0x47) and natural language
      // (0x48).
      out.write(1);
      attribute(out, 0x47, "attributes-charset", "utf-8".getBytes());
      attribute(out, 0x48, "attributes-natural-language", "en".getBytes());
      // 0x0B is Get-Printer-Attributes: a printer attribute group (tag 4) with a name and a
      // keyword set.
      if (operation == 0x0B) {
        out.write(4);
        attribute(out, 0x42, "printer-name", "TestScanner".getBytes());
        attribute(out, 0x44, "input-source-supported", "platen".getBytes());
        // An empty name adds a second value to the previous attribute, so input-source-supported
        // lists platen, then adf.
        attribute(out, 0x44, "", "adf".getBytes());
      } else if (operation == 5) {
        out.write(2);
        attribute(out, 0x21, "job-id", new byte[] {0, 0, 0, 7});
        attribute(out, 0x45, "job-uri", "ipp://127.0.0.2:631/jobs/7".getBytes());
      }
      // Tag 3 ends the attributes; for operation 0x4A the bytes after it are the document, which
      // the client saves as the scanned image.
      out.write(3);
      if (operation == 0x4A)
        out.writeBytes("JPEG image");
      exchange.sendResponseHeaders(200, body.size());
      exchange.getResponseBody().write(body.toByteArray());
      exchange.close();
    });
    server.start();
    return server;
  }

  @Test
  public void scanCallsReachTheScanService() throws Exception {
    HttpServer server = scanService();
    try {
      ScanClient client = new ScanClient(app);
      IPPClient ipp = new IPPClient(app);
      // Attaching the one client in both roles routes scan and device-info callbacks to it.
      ipp.AttachScanningClient(client);
      ipp.AttachPrintingClient(client);
      ipp.BindService(app);
      // Delivers the service connection before the first request is made.
      shadowOf(Looper.getMainLooper()).idle();

      ipp.GetScannerDeviceInformation("ipp://127.0.0.2:631/ipp/scan");
      // Each next takes the oldest result, so the calls are checked strictly in order.
      IPPScannerInformation scanner = (IPPScannerInformation) client.next();
      assertEquals("TestScanner", scanner.DeviceName);
      assertEquals(Arrays.asList("platen", "adf"), scanner.DeviceInputSourceSupported);

      IPPScanSettings settings = new IPPScanSettings();
      settings.jobName = "scan";
      ipp.StartWorkflowScan("ipp://127.0.0.2:631/ipp/scan", Arrays.asList("file:///scans"), settings);
      IPPPrintJobInfo scanJob = (IPPPrintJobInfo) client.next();
      assertEquals(7, scanJob.JobId);

      File dir = Files.createTempDirectory("scan").toFile();
      // The image request uses the job uri from the create reply and saves into a fresh temp
      // directory; the callback gives the file path.
      ipp.GetScanImages(scanJob.JobURI, new PathWrapper(dir.getPath()), settings);
      File image = new File((String) client.next());
      assertEquals("JPEG image", new String(Files.readAllBytes(image.toPath())));

      IPPCancelRequest cancel = new IPPCancelRequest();
      cancel.JobId = 7;
      // Cancels by address and job id 7; the callback must report operation 1000 with it.
      ipp.CancelScanJob("127.0.0.2", cancel);
      assertEquals("7/1000", client.next());
    } finally {
      // stop(0) closes the server at once, also when an assertion fails.
      server.stop(0);
    }
  }
}
