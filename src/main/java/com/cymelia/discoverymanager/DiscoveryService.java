/*
 * Bound service that does the printer discovery work for DiscoveryManager. The manager binds
 * through LocalBinder, passes in its selection filter and calls getPrinters or getPrinterInfo.
 * Discovery results come back through discoveryComplete and discoveryFailed, and IPP replies
 * arrive in DeviceInfoCallback. Each result becomes a Message posted to every Handler in
 * DiscoveryManager's static list. m_PrinterList gathers printers between getPrinters and
 * discoveryComplete under its own lock; a printer found by address is kept separately until
 * reported.
 */
package com.cymelia.discoverymanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.datatypes.DeviceResolution;
import com.cymelia.discoverymanager.datatypes.PrinterSelectionFilter;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterCapabilities;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.ippclient.IPPClient;
import com.cymelia.ippclient.IPPService;
import com.cymelia.ippclient.dataTypes.external.IPPBaseAttributes;
import com.cymelia.ippclient.dataTypes.external.IPPPrintJobInfo;
import com.cymelia.ippclient.dataTypes.external.IPPPrinterInformation;
import com.cymelia.mDNS.MdnsDiscovery;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Runs the printer discoveries (mDNS, SNMP network sweep, single address) and the printer
 * information requests, and reports their results to DiscoveryManager's handlers.
 */
public class DiscoveryService extends Service implements DiscoveryListener, IPPClient.IPPClientCallbacks {

	private static final String TAG = "DiscoveryService";

	/**
	 * Static so GetServiceContext can return the running service without a binding; it is set in
	 * onCreate.
	 */
	private static DiscoveryService m_ServiceContext = null;

	/**
	 * Same-process binder: DiscoveryManager casts it to LocalBinder and calls this service's
	 * methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	private IPPClient m_IppClient = null;
	private IPPParser m_IppParser = new IPPParser();
	private MdnsDiscovery m_MdnsDiscovery = null;
	private NetworkSweepDiscovery m_NetworkSweepDiscovery = null;
	private SingleDeviceDiscovery m_SingleDeviceDiscovery = null;
	/**
	 * Set by DiscoveryManager when the connection is made; stays null until then.
	 */
	private PrinterSelectionFilter m_Filter = null;

	// printers found by the running discovery, and the one found by address
	private final ArrayList<XeroxPrinterInfo> m_PrinterList = new ArrayList<XeroxPrinterInfo>();
	private XeroxPrinterInfo m_SearchedPrinter = null;

	public class LocalBinder extends Binder {
		public DiscoveryService getService() {
			return DiscoveryService.this;
		}
	}

	public static Context GetServiceContext() {
		return m_ServiceContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The IPP client is given this service, which receives DeviceInfoCallback and the other
		// IPP callbacks, and is bound here and unbound in onDestroy.
		m_ServiceContext = this;
		m_IppClient = new IPPClient(this);
		m_IppClient.AttachDiscoveryClient(this);
		m_IppClient.BindService(this);
		m_MdnsDiscovery = new MdnsDiscovery(this);
		// The discovery helpers are given this service, which implements DiscoveryListener.
		m_NetworkSweepDiscovery = new NetworkSweepDiscovery(this, this);
		m_SingleDeviceDiscovery = new SingleDeviceDiscovery(this, this);
	}

	@Override
	public void onDestroy() {
		m_IppClient.UnbindService(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	void setPrinterSelectionFilter(PrinterSelectionFilter filter) {
		m_Filter = filter;
	}

	public void getPrinters(DiscoveryManager.DiscoveryMethod method) {
		// The list is cleared under the same lock that addPrinter and discoveryComplete take, so a
		// new run never reports the previous run's printers.
		synchronized (m_PrinterList) {
			m_PrinterList.clear();
		}
		// Only mDNS and NetworkSweep start a run here; for IPAddress this method only clears the
		// list.
		if (method == DiscoveryManager.DiscoveryMethod.mDNS) {
			m_MdnsDiscovery.StartDiscovery();
		} else if (method == DiscoveryManager.DiscoveryMethod.NetworkSweep) {
			m_NetworkSweepDiscovery.StartDiscovery();
		}
	}

	public void getPrinterInfo(String address) {
		m_IppClient.GetPrinterDeviceInformation("ipp://" + address + ":631/ipp/print");
	}

	public SingleDeviceDiscovery getSingleDeviceDiscovery() {
		return m_SingleDeviceDiscovery;
	}

	/**
	 * True when the description or model names the vendor of the filter (null: the current one).
	 */
	public boolean isValidPrinter(String description, PrinterSelectionFilter filter) {
		// When no filter, or no vendor, is given, every printer passes, even with a null
		// description.
		if (filter == null)
			filter = m_Filter;
		if (filter == null || filter.mVendor == null)
			return true;
		// Matches the vendor enum's name() as a case-insensitive substring. A vendor named Abc
		// accepts a description such as "ABC Model 12", while a null description is rejected.
		return description != null && description.toLowerCase().contains(filter.mVendor.name().toLowerCase());
	}

	/**
	 * Adds a printer of the running discovery once per address and service.
	 */
	public void addPrinter(XeroxPrinterInfo printer) {
		synchronized (m_PrinterList) {
			// Linear scan: a printer is skipped when an entry already has the same address and the
			// same service name, with two null names counting as equal. The same address under a
			// different service is kept as a separate entry.
			for (XeroxPrinterInfo known : m_PrinterList) {
				if (known.PrinterAddress.equals(printer.PrinterAddress)
						&& (known.ServiceName == null ? printer.ServiceName == null : known.ServiceName.equals(printer.ServiceName)))
					return;
			}
			m_PrinterList.add(printer);
		}
	}

	/**
	 * Keeps the printer found by address until discoveryComplete(IPAddress) reports it.
	 */
	public void addSearchedPrinter(XeroxPrinterInfo printer, String address) {
		Logger.i(TAG, "searched printer " + printer.PrinterAddress + " from " + address);
		// Only the latest printer is kept; a later call replaces it.
		m_SearchedPrinter = printer;
	}

	/**
	 * Dotted form of an address packed in DhcpInfo byte order (first octet in the low byte).
	 */
	public String intToIPAddr(long address) {
		return (address & 0xff) + "." + (address >> 8 & 0xff) + "." + (address >> 16 & 0xff) + "." + (address >> 24 & 0xff);
	}

	/**
	 * The /24 networks of this device's other IPv4 interfaces, in DhcpInfo byte order.
	 */
	public HashSet<Integer> getNetworkSet(String ownAddress) {
		HashSet<Integer> networks = new HashSet<Integer>();
		try {
			for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces that are down and loopback interfaces are skipped.
				if (!netIf.isUp() || netIf.isLoopback())
					continue;
				for (InterfaceAddress ifAddress : netIf.getInterfaceAddresses()) {
					InetAddress address = ifAddress.getAddress();
					// Only IPv4 addresses other than the given one count, compared by their
					// textual form.
					if (address instanceof Inet4Address && !address.getHostAddress().equals(ownAddress)) {
						byte[] b = address.getAddress();
						networks.add((b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16);
					}
				}
			}
		} catch (Exception e) {
			// On any failure, the networks gathered so far are still returned.
			Logger.printStackTrace(e);
		}
		return networks;
	}

	@Override
	public void discoveryComplete(DiscoveryManager.DiscoveryMethod discoveryMethod, String address) {
		Bundle bundle = new Bundle();
		ArrayList<XeroxPrinterInfo> printers = new ArrayList<XeroxPrinterInfo>();
		if (discoveryMethod == DiscoveryManager.DiscoveryMethod.IPAddress) {
			// The single-address result is reported as a one-element list under the same key as a
			// full discovery, but with message 2005.
			printers.add(m_SearchedPrinter);
			bundle.putParcelableArrayList("printer_list", printers);
			sendMessage(2005, bundle);
		} else {
			synchronized (m_PrinterList) {
				// A snapshot is copied under the lock so handlers get a list that later additions
				// cannot change.
				printers.addAll(m_PrinterList);
			}
			bundle.putParcelableArrayList("printer_list", printers);
			sendMessage(2000, bundle);
		}
	}

	@Override
	public void discoveryFailed(int errorCode, String address) {
		Bundle bundle = new Bundle();
		bundle.putString("deviceid", address);
		// The failing code itself becomes the message's what, and the address travels as
		// "deviceid".
		sendMessage(errorCode, bundle);
	}

	private void sendMessage(int what, Bundle bundle) {
		ArrayList<Handler> handlers = DiscoveryManager.GetCallbackHandlers();
		// The handler list is null until a DiscoveryManager has been constructed; results are then
		// dropped.
		if (handlers == null)
			return;
		// Iterating over a copy lets handlers be added or removed while messages go out. Every
		// message carries the same Bundle instance.
		for (Handler handler : new ArrayList<Handler>(handlers)) {
			Message msg = Message.obtain(handler, what);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Reply to getPrinterInfo: the printer's information and capabilities (2003), or 2004.
	 */
	@Override
	public void DeviceInfoCallback(IPPBaseAttributes aAttributes, IPPService.Device aDevice, int aOperation) {
		// Any operation code other than 1000, or any attributes that are not printer information,
		// yield 2004 with an empty bundle.
		if (aOperation != 1000 || !(aAttributes instanceof IPPPrinterInformation)) {
			sendMessage(2004, new Bundle());
			return;
		}
		IPPPrinterInformation info = (IPPPrinterInformation) aAttributes;
		XeroxPrinterInfo printer = new XeroxPrinterInfo();
		printer.PrinterName = info.DeviceName;
		printer.PrinterAddress = info.HostAddr;
		printer.ModelNumber = info.DeviceMakeAndModel;
		printer.DeviceIdInfo = info.DeviceId;
		printer.DeviceMakeAndModel = info.DeviceMakeAndModel;
		printer.DeviceInfo = info.DeviceInfo;
		printer.DeviceLocation = info.DeviceLocation;
		printer.DeviceGeoLocation = info.DeviceGeoLocation;
		printer.DevicePrinterMoreInfoManufacturer = info.DevicePrinterMoreInfoManufacturer;
		printer.DevicePrinterDNSSDName = info.DevicePrinterDnsSdName;
		printer.DeviceStatus = info.DeviceStatus;

		XeroxPrinterCapabilities caps = new XeroxPrinterCapabilities();
		// Marks the capabilities as filled, so receivers can tell them apart from an empty
		// capabilities object.
		caps.devCapsObtained = true;
		caps.DeviceOrientationDefault = info.DeviceOrientationRequestedDefault;
		caps.DeviceOrientationSupported = m_IppParser.GetListOfStrings(info.DeviceOrientationRequestedSupported);
		caps.DevicePrintColorModeDefault = info.DevicePrintColorModeDefault;
		caps.DevicePrintColorModeSupported = m_IppParser.GetListOfStrings(info.DevicePrintColorModeSupported);
		// The default resolution is set only when the printer reported one; otherwise the field
		// keeps its initial value.
		if (info.DevicePrinterResolutionDefault != null)
			caps.DeviceResolutionDefault = new DeviceResolution(info.DevicePrinterResolutionDefault.xRes, info.DevicePrinterResolutionDefault.yRes);
		caps.DeviceResolutionSupported = m_IppParser.GetListOfResolution(info.DevicePrinterResolutionSupported);
		caps.DevicePrintQualityDefault = info.DevicePrintQualityDefault;
		caps.DevicePrintQualitySupported = m_IppParser.GetListOfInts(info.DevicePrintQualitySupported);
		caps.DeviceSidesDefault = info.DeviceSidesDefault;
		caps.DeviceSidesSupported = m_IppParser.GetListOfStrings(info.DeviceSidesSupported);
		caps.DeviceSheetCollateDefault = info.DeviceSheetCollationDefault;
		caps.DeviceSheetCoolateSupported = m_IppParser.GetListOfStrings(info.DeviceSheetCollationSupported);
		caps.DeviceFinishingsSupported = m_IppParser.GetListOfInts(info.DeviceFinishingsSupported);
		caps.DeviceMediaReady = m_IppParser.GetMediaColReady(info.DeviceMediaColReady);
		caps.DeviceMediaDefault = m_IppParser.GetDeviceMedia(info.DeviceMediaColDefault);
		caps.DeviceMediaTypeSupported = m_IppParser.GetListOfStrings(info.DeviceMediaTypeSupported);
		caps.DeviceMediaSourceSupported = m_IppParser.GetListOfStrings(info.DeviceMediaSourceSupported);
		caps.DeviceMediaColorSupported = m_IppParser.GetListOfStrings(info.DeviceMediaColorSupported);
		// When the printer sends no media-size list, sizes are derived from its supported media
		// names instead.
		caps.DeviceMediaSizeSupported = (info.DeviceMediaSizeSupported != null)
				? m_IppParser.GetListOfDeviceMediaSize(info.DeviceMediaSizeSupported)
				: m_IppParser.GetListOfDeviceMediaSizeFromMediaSupported(info.DeviceMediaSupported);
		caps.DeviceOutputDocumentFormatSupported = m_IppParser.GetListOfStrings(info.DeviceOutputDocumentFormatSupported);
		caps.DeviceMediaSupported = m_IppParser.GetListOfStrings(info.DeviceMediaSupported);
		printer.DeviceCapabilities = caps;

		Bundle bundle = new Bundle();
		bundle.putParcelable("printer_capability", printer);
		sendMessage(2003, bundle);
	}

	/**
	 * The print and scan callbacks below are required by the interface but do nothing; this
	 * service only handles device information and exceptions.
	 */
	@Override
	public void PrintJobInfoCallback(IPPPrintJobInfo aJobInfo, int aOperation) {
	}

	@Override
	public void CancelPrintJobCallback(int aJobID, int aOperation) {
	}

	@Override
	public void ScanJobInfoCallback(IPPPrintJobInfo aJobInfo, int aOperation) {
	}

	@Override
	public void ScanImagesCallback(String aJobID, int aOperation) {
	}

	@Override
	public void CancelScanJobCallback(int aJobID, int aOperation) {
	}

	@Override
	public void ExceptionCallback(String aParams) {
		// IPP exceptions are only logged; no message reaches the handlers, so a request that ends
		// this way gets neither 2003 nor 2004 from this method.
		Logger.e(TAG, aParams);
	}
}
