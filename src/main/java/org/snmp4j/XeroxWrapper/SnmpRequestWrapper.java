package org.snmp4j.XeroxWrapper;

import com.valmelix.logger.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.util.ArrayList;

/**
 * SNMP v2c requests (community "public") for printer discovery: synchronous GETs to one address,
 * and asynchronous GETs of a sweep whose responders are reported through SNMPInterfaces.
 */
public class SnmpRequestWrapper
{
	private static final String TAG = "SnmpRequestWrapper";
	/** The agents' UDP port. */
	public static int SNMP_PORT = 161;
	private static final int TIMEOUT = 1000;
	// how long closeSnmp waits for the replies to the last requests of a sweep
	private static final int LATE_REPLY_WAIT = 1500;
	private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
	private static final String HR_DEVICE_TYPE = "1.3.6.1.2.1.25.3.2.1.2.1";
	private static final String HR_DEVICE_PRINTER = "1.3.6.1.2.1.25.3.1.5";

	public interface SNMPInterfaces
	{
		/**
		 * @param address the responder's IPv4 address, first octet in the low byte
		 */
		void ResponseCallback(long address);
	}

	private String mAddress;
	private SNMPInterfaces mCallback;
	private Snmp mSnmp = null;

	public SnmpRequestWrapper(String address, SNMPInterfaces callback)
	{
		mAddress = address;
		mCallback = callback;
	}

	private CommunityTarget<UdpAddress> target(String address)
	{
		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>();
		target.setAddress(new UdpAddress(address + "/" + SNMP_PORT));
		target.setCommunity(new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(TIMEOUT);
		target.setRetries(1);
		return target;
	}

	private static PDU getPdu(ArrayList<String> oids)
	{
		PDU pdu = new PDU();
		pdu.setType(PDU.GET);
		for (String oid : oids)
			pdu.add(new VariableBinding(new OID(oid)));
		return pdu;
	}

	/**
	 * True when the device's first hrDeviceType is hrDevicePrinter.
	 */
	public boolean IsPrinter()
	{
		ArrayList<String> oids = new ArrayList<String>();
		oids.add(HR_DEVICE_TYPE);
		return HR_DEVICE_PRINTER.equals(GetSnmpOIDVals(oids).get(0));
	}

	/**
	 * One value per OID, in order; "" where the device has none or does not answer.
	 */
	public ArrayList<String> GetSnmpOIDVals(ArrayList<String> oids)
	{
		ArrayList<String> values = new ArrayList<String>();
		Snmp snmp = null;
		try
		{
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
			ResponseEvent<UdpAddress> event = snmp.send(getPdu(oids), target(mAddress));
			PDU response = event.getResponse();
			if (response != null && response.getErrorStatus() == PDU.noError)
			{
				for (VariableBinding vb : response.getVariableBindings())
					values.add(vb.isException() ? "" : vb.getVariable().toString());
			}
		}
		catch (IOException e)
		{
			Logger.e(TAG, "SNMP request to " + mAddress + " failed", e);
		}
		finally
		{
			if (snmp != null)
			{
				try { snmp.close(); } catch (IOException e) { Logger.printStackTrace(e); }
			}
		}
		while (values.size() < oids.size())
			values.add("");
		return values;
	}

	public void getSnmp() throws IOException
	{
		mSnmp = new Snmp(new DefaultUdpTransportMapping());
		mSnmp.listen();
	}

	/**
	 * Sends a GET of sysDescr; an answer is reported through ResponseCallback.
	 */
	public void getSnmpResponseForIP(String ip) throws IOException
	{
		ArrayList<String> oids = new ArrayList<String>();
		oids.add(SYS_DESCR);
		mSnmp.send(getPdu(oids), target(ip), null, new ResponseListener() {
			@Override
			public <A extends Address> void onResponse(ResponseEvent<A> event)
			{
				((Snmp) event.getSource()).cancel(event.getRequest(), this);
				if (event.getResponse() != null && mCallback != null)
				{
					byte[] b = ((UdpAddress) event.getPeerAddress()).getInetAddress().getAddress();
					mCallback.ResponseCallback((b[0] & 0xffL) | (b[1] & 0xffL) << 8 | (b[2] & 0xffL) << 16 | (b[3] & 0xffL) << 24);
				}
			}
		});
	}

	public void closeSnmp() throws IOException
	{
		try
		{
			Thread.sleep(LATE_REPLY_WAIT);
		}
		catch (InterruptedException e)
		{
			Logger.printStackTrace(e);
		}
		mSnmp.close();
	}
}
