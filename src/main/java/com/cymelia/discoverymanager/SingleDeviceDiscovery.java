/*
 * Probes one host address over SNMP and reports through a DiscoveryListener whether it is a
 * printer that accepts PDF. FindPrinter runs the probe on a new thread for each call. run() probes
 * the last address stored by FindPrinter, so the object can also be handed to a thread directly.
 * The probe resolves the address, asks the SNMP wrapper whether the host is a printer, reads eight
 * OID values, and registers the printer with the running DiscoveryService only when a valid model
 * and a PDF interpreter are both found. Otherwise it reports discoveryFailed.
 */
package com.cymelia.discoverymanager;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.valmelix.locksmith.LockSmithWrapper;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.snmp4j.XeroxWrapper.SnmpRequestWrapper;

public class SingleDeviceDiscovery implements Runnable 
{
	/**
	 * Used only to read this device's own DHCP address, which is passed along when a found printer
	 * is registered.
	 */
	private WifiManager wifiManager;

	public SingleDeviceDiscovery(Context p_context, DiscoveryListener p_discoveryListener)
	{
		super();
		m_discoveryListener=p_discoveryListener;						
		wifiManager=(WifiManager)LockSmithWrapper.getSystemServiceCompat(p_context, Context.WIFI_SERVICE);
	}

	/**
	 * Last address given to FindPrinter; run() probes this value, so FindPrinter must have set it
	 * before the object is run as a Runnable.
	 */
	String m_PrinterAddress;
	DiscoveryListener m_discoveryListener=null;
    
	public void FindPrinter(String p_PrinterAddress)
	{
		m_PrinterAddress=p_PrinterAddress;

		// Each call starts a new thread, and that thread probes the address given to this call.
		final String address=p_PrinterAddress;
		new Thread(new Runnable() { @Override public void run() { probe(address); } }).start();
	}
	
	public DiscoveryListener getDiscoveryListener()
	{	
		return m_discoveryListener;
	}

	@Override
	public void run() 
	{
		probe(m_PrinterAddress);
	}

	private void probe(String p_address)
	{
		InetAddress ip = null;
		String printerIP=null;
		
			try 
			{
				// Resolving first turns a host name or a dotted address into the numeric string
				// that the SNMP request and the callbacks use; if resolution throws, printerIP is
				// still null and the failure below reports a null address.
				ip=InetAddress.getByName(p_address);
				printerIP=ip.getHostAddress().toString();

				SnmpRequestWrapper snmpRequest=new SnmpRequestWrapper(printerIP,null);
				
				if(snmpRequest.IsPrinter())
				{
					XeroxPrinterInfo ParsedPrinterInfo=new XeroxPrinterInfo();
					ParsedPrinterInfo.PrinterAddress=printerIP;
					// sysName, sysDescr and the six interpreter descriptions
					ArrayList<String> oidStrings = new ArrayList<String>() 
							{{ 
								add("1.3.6.1.2.1.1.5.0");
								add("1.3.6.1.2.1.1.1.0");
								add("1.3.6.1.2.1.43.15.1.1.5.1.1");
								add("1.3.6.1.2.1.43.15.1.1.5.1.2");
								add("1.3.6.1.2.1.43.15.1.1.5.1.3");
								add("1.3.6.1.2.1.43.15.1.1.5.1.4");
								add("1.3.6.1.2.1.43.15.1.1.5.1.5");
								add("1.3.6.1.2.1.43.15.1.1.5.1.6");
								}};
					boolean addFile=false;
					ArrayList<String> resultList = snmpRequest.GetSnmpOIDVals(oidStrings);
					int resultListSize=resultList.size();
					
					// Any result count other than eight leaves ModelNumber null and addFile false,
					// so the probe ends in failure 2007 below. Results follow the order of
					// oidStrings: index 0 is the name, 1 the description, 2 to 7 the interpreter
					// entries.
					if(resultListSize==8)
					{
						ParsedPrinterInfo.PrinterName = resultList.get(0);
						// The description becomes the model only if the service accepts it;
						// otherwise ModelNumber stays null and the probe fails with 2007.
						if (((DiscoveryService)DiscoveryService.GetServiceContext()).isValidPrinter(resultList.get(1),null) )
						{
							ParsedPrinterInfo.ModelNumber = resultList.get(1);
						}
						for(int index=2;index<8;index++)
						{
							// One match is enough: if index 4 contains "PDF", the loop stops there
							// with addFile true and indexes 5 to 7 are never checked.
							if(resultList.get(index).contains("PDF") || resultList.get(index).contains("Portable Document Format"))
							{
								addFile=true;
								break;
							}
						}
					}
					
					// Both tests must pass; a valid model without a PDF interpreter, or a PDF
					// interpreter without a valid model, gets 2007.
					if(ParsedPrinterInfo.ModelNumber != null && addFile==true)
					{
						((DiscoveryService)DiscoveryService.GetServiceContext()).addSearchedPrinter(ParsedPrinterInfo, ((DiscoveryService)DiscoveryService.GetServiceContext()).intToIPAddr(wifiManager.getDhcpInfo().ipAddress));
						// The printer is added to the service before this callback, so by the time
						// the listener is told, the service already holds it.
						m_discoveryListener.discoveryComplete(DiscoveryManager.DiscoveryMethod.IPAddress, printerIP);
					}
					else
					{
						m_discoveryListener.discoveryFailed(2007,printerIP);						
					}	
				}
				else
				{
					m_discoveryListener.discoveryFailed(2006,printerIP);
				}
			
				
			} catch (UnknownHostException e)
			{
				m_discoveryListener.discoveryFailed(2006,printerIP);
			}
	}
}
