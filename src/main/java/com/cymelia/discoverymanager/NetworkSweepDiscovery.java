/*
 * Finds printers by sweeping the Wi-Fi network's addresses over SNMP and probing each host that
 * answers. StartDiscovery launches one SweepTask thread unless a sweep is running; it derives an
 * address range from the DHCP address and netmask, calls getSnmpResponseForIP for each address 10
 * ms apart, then repeats for each extra network from DiscoveryService.getNetworkSet. This object
 * is the callback target of every SnmpRequestWrapper, and ResponseCallback starts a
 * PrinterProbeTask thread that reads name, model and language OIDs and adds the printer to
 * DiscoveryService only when the model is accepted and a PDF language is listed. The listener
 * hears of completion when sweeping ends, while probes may still be running.
 */
package com.cymelia.discoverymanager;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.snmp4j.XeroxWrapper.SnmpRequestWrapper;

public class NetworkSweepDiscovery implements SnmpRequestWrapper.SNMPInterfaces, NetworkDiscovery {
	private WifiManager wifiManager;
	/**
	 * Points at the most recently constructed instance; sweep and probe wrappers get this as their
	 * callback target, so with several instances only the last one receives responses.
	 */
	private static NetworkSweepDiscovery m_NetworkSweepDiscovery;	
	/**
	 * Set before the sweep thread starts and cleared by that thread just before it calls the
	 * listener, so a second StartDiscovery during a sweep does nothing.
	 */
	private boolean m_IsDiscoverRunning=false;	
	DiscoveryListener m_discoveryListener;
	
	public NetworkSweepDiscovery(Context context, DiscoveryListener discoveryListener) {
		m_NetworkSweepDiscovery = this;
		m_discoveryListener = discoveryListener;			
		wifiManager = (WifiManager)LockSmithWrapper.getSystemServiceCompat(context, Context.WIFI_SERVICE);		
	}

	@Override
	public void StartDiscovery() {
		if(!m_IsDiscoverRunning)
		{			
			m_IsDiscoverRunning = true;
			new SweepTask().start();
		}
	}	
	
	@Override
	public boolean isDiscoveryRunning() {
		return m_IsDiscoverRunning;
	}

	@Override
	public void ResponseCallback(final long address) {
		// The probe's constructor starts its own thread, so each response gets a separate thread
		// and this callback returns at once.
		new PrinterProbeTask(address);
	}
	
	public class SweepRange {
		public long ulStart;
		public long ulEnd;
	}
	
	private class SweepTask implements Runnable {
		private Thread thread;
		SnmpRequestWrapper snmpWrapper = null;

		public SweepTask() {
		}

		public void start() {
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * Reverses the four low bytes, e.g. 0x0A01A8C0 becomes 0xC0A8010A, so the byte stepped by
		 * nextAddress becomes the least significant and plain comparison follows sweep order.
		 */
		private long swapBytes(long input) {
			long output = 0;
			output = (output << 8) | (input & 0xff); input = input >> 8;
			output = (output << 8) | (input & 0xff); input = input >> 8;
			output = (output << 8) | (input & 0xff); input = input >> 8;
			output = (output << 8) | (input & 0xff);
			return output;
		}

		/**
		 * Steps bits 24 to 31; past 255 that byte restarts at 1 and bits 16 to 23 increase, e.g.
		 * 0xFF01A8C0 becomes 0x0102A8C0.
		 */
		private long nextAddress(long input) {
			long high = (input >> 24) & 0xff;
			if (high < 255) {
				input = this.addToHighOctet(input, 1);
			} else {
				input = this.addToSecondOctet(this.setHighOctet(input, 1), 1);
			}

			return input;
		}

		/**
		 * Adds to bits 24 to 31 without carrying into the other bytes, and rebuilds the value from
		 * the four masked input bytes, so input bits above bit 31 are discarded.
		 */
		private long addToHighOctet(long input, long value) {
			long high = (input >> 24) & 0xff;
			long high2 = (input >> 16) & 0xff;
			long high3 = (input >> 8) & 0xff;
			long high4 = input & 0xff;

			high += value;

			input = ((((high << 8) | high2) << 8 | high3) << 8) | high4;

			return input;
		}

		private long addToSecondOctet(long input, long value) {
			long high = (input >> 24) & 0xff;
			long high2 = (input >> 16) & 0xff;
			long high3 = (input >> 8) & 0xff;
			long high4 = input & 0xff;

			high2 += value;

			input = ((((high << 8) | high2) << 8 | high3) << 8) | high4;

			return input;
		}

		private long setHighOctet(long input, long value) {
			long high2 = (input >> 16) & 0xff;
			long high3 = (input >> 8) & 0xff;
			long high4 = input & 0xff;

			input = ((((value << 8) | high2) << 8 | high3) << 8) | high4;

			return input;
		}

		/**
		 * Start is the network address with bits 24 to 31 raised by one, end the broadcast address
		 * with them lowered by one; for address 0x0A01A8C0 and mask 0x00FFFFFF that is 0x0101A8C0
		 * to 0xFE01A8C0, which is 254 addresses.
		 */
		private SweepRange computeRange(DhcpInfo dhcpInfo) {
			long baseAddress;
			long mask;
			SweepRange range = new SweepRange();

			baseAddress = dhcpInfo.ipAddress;
			mask = dhcpInfo.netmask;

			range.ulStart = baseAddress & mask;
			range.ulStart = this.addToHighOctet(range.ulStart, 1);
			range.ulEnd = baseAddress | (~mask);
			range.ulEnd = this.addToHighOctet(range.ulEnd, -1);

			return range;
		}
		
		private void scanRange(SweepRange startAndStopAddressRange) {
			// Comparisons use byte-swapped copies, while ulStart stays in its original order
			// because that is the form passed to intToIPAddr.
			long ulStart2 = swapBytes(startAndStopAddressRange.ulStart);
			long ulEnd2 = swapBytes(startAndStopAddressRange.ulEnd);
			long ulStart = startAndStopAddressRange.ulStart;
			
			try {
				snmpWrapper = new SnmpRequestWrapper(null, m_NetworkSweepDiscovery);
				snmpWrapper.getSnmp();				
				while(ulStart2 <= ulEnd2) {
					snmpWrapper.getSnmpResponseForIP(((DiscoveryService)DiscoveryService.GetServiceContext()).intToIPAddr(ulStart));
					// Spaces requests 10 ms apart, so a 254-address range takes at least about 2.5
					// seconds.
					Thread.sleep(10);
					ulStart = nextAddress(ulStart);
					ulStart2 = swapBytes(ulStart);
					if(ulStart2 > ulEnd2)
						break;
				}
			} catch (Exception e) {
				// An exception stops this range only; it is logged, and the finally block still
				// closes the wrapper before any later range is swept.
				Logger.printStackTrace(e);
			} finally {
				if (snmpWrapper != null) {
					try {
						snmpWrapper.closeSnmp();
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
					snmpWrapper = null;
				}
			}			
		}

		@Override
		public void run() {
			SweepRange primaryRange = computeRange(wifiManager.getDhcpInfo());
			scanRange(primaryRange);
			// Extra networks come from DiscoveryService, looked up by the current Wi-Fi address.
			HashSet<Integer> localSubnets = ((DiscoveryService)DiscoveryService.GetServiceContext()).getNetworkSet(((DiscoveryService)DiscoveryService.GetServiceContext()).intToIPAddr(wifiManager.getDhcpInfo().ipAddress));
			
			if (localSubnets != null) {
				Iterator<Integer> it = localSubnets.iterator();
				while(it.hasNext()) {
					DhcpInfo dhcpInfo = new DhcpInfo();
					dhcpInfo.ipAddress = it.next();
					// With this fixed mask only bits 24 to 31 are swept, whatever the network's
					// real size.
					dhcpInfo.netmask = 0x00ffffff;

					SweepRange range = computeRange(dhcpInfo);
					// A network whose start matches the primary range is skipped so it is not
					// swept twice.
					if(range.ulStart != primaryRange.ulStart) {
						scanRange(range);
					}
				}
			}

			// Cleared before the callback, so the listener may start a new sweep at once; probe
			// threads started during the sweep may still be running.
			m_IsDiscoverRunning = false;	
			m_discoveryListener.discoveryComplete(DiscoveryManager.DiscoveryMethod.NetworkSweep, null);
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
	}
	
	private class PrinterProbeTask implements Runnable {
		String address;
		private Thread thread;

		public PrinterProbeTask(long addr) {
			address = ((DiscoveryService)DiscoveryService.GetServiceContext()).intToIPAddr(addr);
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public void run() {
			// Each probe uses its own wrapper, addressed to the responding host.
			SnmpRequestWrapper wrapper = new SnmpRequestWrapper(address, m_NetworkSweepDiscovery);
			if(wrapper.IsPrinter()) {
				XeroxPrinterInfo printerInfo = new XeroxPrinterInfo();
				printerInfo.PrinterAddress = address;
				// Results are read by position, so this order fixes their meaning: index 0 name, 1
				// model, 2 to 7 languages.
				ArrayList<String> oidList = new ArrayList<String>() {{
					add("1.3.6.1.2.1.1.5.0"); 					//printer name
					add("1.3.6.1.2.1.1.1.0");					//product name
					add("1.3.6.1.2.1.43.15.1.1.5.1.1");			//supported languages
					add("1.3.6.1.2.1.43.15.1.1.5.1.2");			//supported languages
					add("1.3.6.1.2.1.43.15.1.1.5.1.3");			//supported languages
					add("1.3.6.1.2.1.43.15.1.1.5.1.4");			//supported languages
					add("1.3.6.1.2.1.43.15.1.1.5.1.5");			//supported languages
					add("1.3.6.1.2.1.43.15.1.1.5.1.6");			//supported languages
				}};
				
				ArrayList<String> results = wrapper.GetSnmpOIDVals(oidList);
				boolean hasPDFOption = false;
				// Any other result count leaves hasPDFOption false, so the printer is not added.
				if(results.size() == 8) {

					//if valid device, add to results to be displayed
					printerInfo.PrinterName = results.get(0);

					// ModelNumber is set only when DiscoveryService accepts the model string.
					if(((DiscoveryService)DiscoveryService.GetServiceContext()).isValidPrinter(results.get(1), null)) {
						printerInfo.ModelNumber = results.get(1);
					}

					for(int i=2; i<8; i++){
						// One language entry containing either text is enough.
						if(results.get(i).contains("PDF") || results.get(i).contains("Portable Document Format")) {
							hasPDFOption = true;
							break;
						}
					}
				}
				
				// Both checks must pass; a printer without a PDF language is dropped even with an
				// accepted model.
				if(printerInfo.ModelNumber != null && hasPDFOption == true) {
					((DiscoveryService)DiscoveryService.GetServiceContext()).addPrinter(printerInfo);	
				}				
			}			
		}
	}
}
