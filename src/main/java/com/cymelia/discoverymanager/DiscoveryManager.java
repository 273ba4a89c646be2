package com.cymelia.discoverymanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.valmelix.FPIntent;
import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.datatypes.PrinterSelectionFilter;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Client handle to DiscoveryService. Results reach the registered handlers as messages:
 * 2000 discovery finished ("printer_list"), 2001 discovery failed, 2003 printer info
 * ("printer_capability"), 2004 printer info failed, 2005 single printer found ("printer_list"),
 * 2006 printer not found and 2007 unsupported device ("deviceid").
 */
public class DiscoveryManager {

	public enum DiscoveryMethod { mDNS, NetworkSweep, IPAddress }

	// The endpoint used for communicating with the service
	private DiscoveryService m_Service = null;
	private PrinterSelectionFilter m_Filter = null;
	// a list with handlers that handle the callbacks from the service
	private static ArrayList<Handler> m_CallbackHandlerList = null;

	public static ArrayList<Handler> GetCallbackHandlers() {
		return m_CallbackHandlerList;
	}

	public DiscoveryManager(Context context, PrinterSelectionFilter filter) throws Exception {
		if (null == context) {
			throw new InvalidParameterException("parameter(s) are null");
		}
		m_Filter = filter;
		m_CallbackHandlerList = new ArrayList<Handler>();
		if (!FPIntent.bindService(context, new FPIntent(context, DiscoveryService.class),
				mConnection, Context.BIND_AUTO_CREATE)) {
			throw new Exception("Discovery Service is not started.");
		}
	}

	public void UnbindService(Context context) throws InvalidParameterException {
		if (null == context) {
			throw new InvalidParameterException("parameter(s) are null");
		}
		try {
			FPIntent.unbindService(context, mConnection);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}

	public void AddCallbackHandler(Handler newHandler) throws InvalidParameterException {
		if (null == newHandler) {
			throw new InvalidParameterException("parameter(s) are null");
		}
		if (!m_CallbackHandlerList.contains(newHandler))
			m_CallbackHandlerList.add(newHandler);
	}

	public void RemoveCallbackHandler(Handler rmHandler) throws InvalidParameterException {
		if (null == rmHandler) {
			throw new InvalidParameterException("parameter(s) are null");
		}
		m_CallbackHandlerList.remove(rmHandler);
	}

	/**
	 * Starts a discovery; the printers found arrive with message 2000.
	 */
	public void getPrinters(DiscoveryMethod method) {
		if (null != m_Service) {
			m_Service.getPrinters(method);
		}
	}

	/**
	 * Asks the printer at the address for its information and capabilities (message 2003 or 2004).
	 */
	public void getPrinterInfo(String address) {
		if (null != m_Service) {
			m_Service.getPrinterInfo(address);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DiscoveryService.LocalBinder binder = (DiscoveryService.LocalBinder) service;
			m_Service = binder.getService();
			m_Service.setPrinterSelectionFilter(m_Filter);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_Service = null;
		}
	};
}
