package com.cymelia.mDNS;

import android.os.AsyncTask;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.DiscoveryService;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.ippclient.IPPService;
import com.cymelia.ippclient.dataTypes.internal.IPPRequest;
import com.cymelia.ippclient.dataTypes.internal.Operation;
import com.cymelia.ippclient.dataTypes.internal.ResponseAttribute;
import com.cymelia.mobileprint.PrinterServiceInfo;
import com.cymelia.mobileprint.ServiceRecord;
import com.cymelia.mobileprint.ServiceRecordParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xbill.DNS.Message;

/**
 * Listens for mDNS responses and adds printers to DiscoveryService. Those not advertising PDF get
 * a background IPP check and are added only if it confirms PDF.
 */
public class MdnsPrinterDiscovery {

    private static final String logTag = FPReflect.getSimpleName(MdnsPrinterDiscovery.class);

    private String groupAddress;

    /**
     * constructor
     *
     * @param multicastAddress the address to be scanning at
     */
    MdnsPrinterDiscovery(String multicastAddress)
    {
        groupAddress = multicastAddress;
    }

    /**
     * To be called on a background thread, this method joins the given address,
     * then continuously listens for incoming packets. When it receives a packet,
     * it parses out all the mDNS service records, adds it to the list of known
     * printers, then continues listening if it hasn't timed out.
     *
     * @param mCast the multicast socket to be used for listening
     */
    public void listenForPrinters(MulticastSocket mCast)
    {
        // With a null socket nothing happens. Otherwise the socket is always closed on exit, so
        // each socket serves one listening session.
        if(mCast == null)
        {
            return;
        }

        InetAddress group = null;
        try
        {
            group = InetAddress.getByName(groupAddress);
            mCast.joinGroup(group);

            //start with a 4 second timeout
            int timeout = 4000;
            /**
             * checks to make sure we don't wait for too short an interval
             */
            while (timeout > 1000)
            {
                // Datagrams longer than 1024 bytes are truncated to fit this buffer.
                byte[] incomingBuffer = new byte[1024];
                DatagramPacket incomingPacket = new DatagramPacket(incomingBuffer, incomingBuffer.length);
                try
                {
                    // The timeout changes between iterations, so it is reapplied before every
                    // receive.
                    mCast.setSoTimeout(timeout);
                    mCast.receive(incomingPacket);
                    Printer[] printers = parsePrinters(incomingPacket);
                    if (printers != null && printers.length > 0)
                    {
                        // Printers reported in this packet are added at once, before waiting for
                        // the next packet.
                        for (Printer printerFound : printers)
                        {
                            //add printers found to DiscoveryService
                            XeroxPrinterInfo mNewPrinter = new XeroxPrinterInfo();
                            // The address is stored as its string form, matching what PdfCheckTask
                            // stores.
                            mNewPrinter.PrinterAddress = printerFound.address.getHostAddress();
                            mNewPrinter.PrinterName = printerFound.printerName;
                            mNewPrinter.ModelNumber = printerFound.modelNumber;
                            mNewPrinter.ServiceName = printerFound.serviceName;
                            mNewPrinter.port = printerFound.port;
                            mNewPrinter.ResourcePath = printerFound.resourcePath;
                            ((DiscoveryService) DiscoveryService.GetServiceContext()).addPrinter(mNewPrinter);
                        }
                    }

                    //so far so good, so reset timeout
                    timeout = 2000;
                }
                catch (SocketTimeoutException stEx)
                {
                    //if listening times out, reduce how long we listen during the next iteration of the loop
                    timeout = timeout/4;
                }
            }
        }
        catch (Exception y)
        {
        }
        finally
        {
            // Worked timing: with no packet, the 4000 ms wait expires, timeout becomes 1000 and
            // the loop ends. After any packet it is 2000, and one silent wait drops it to 500,
            // ending the loop. So listening stops 4 s before the first packet or 2 s after the
            // last.
            try
            {
                mCast.leaveGroup(group);
            }
            catch (IOException e)
            {
                Logger.printStackTrace(e);
            }
            finally
            {
                // Closing sits in the inner finally so the socket is closed even when leaving the
                // group throws.
                mCast.close();
            }
        }
    }
    /**
     * Never returns null. If parsing throws, printers built before the failure are still returned,
     * possibly as an empty array.
     */
    private Printer[] parsePrinters(DatagramPacket packet)
    {
        List<Printer> printers = new ArrayList<>();
        List<String> foundPrinters = new ArrayList<>();

        try
        {
            //create a list of DNS Messages based on the incoming packet
            Message dnsMessage = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));

            //create an array of service records which parses the DSN Messages above
            ServiceRecord[] serviceRecords = new ServiceRecordParser().parse(dnsMessage);

            //for each service record we found
            for (ServiceRecord record : serviceRecords)
            {
                //build the logger
                StringBuilder sbLogger = new StringBuilder();

                //Name of the printer
                PrinterServiceInfo serviceInfo = new PrinterServiceInfo(record);
                String printerName = record.getServiceName().toString();
                int port = record.getPort();
                boolean isPrintable = serviceInfo.isPrintable();
                // PDF support here comes from the advertised service record. Without it, a
                // background IPP query decides, and that printer is not part of this method's
                // return value.
                boolean isSupportPdf = serviceInfo.supportsFormat("application/pdf");
                String modelNumber = serviceInfo.getModelNumber();
                String resourcePath = serviceInfo.getResourcePath();
                String serviceDescription = serviceInfo.getDescription();
                sbLogger.append(String.format("mDNS incoming _ipp service: Name %s, \t Vendor: %s, \t pdlSupport: %s, \t Model: %s"
                        , printerName
                        , serviceInfo.getVendor()
                        , isSupportPdf
                        , modelNumber));

                // Records that are not printable are logged and otherwise skipped.
                if(isPrintable)
                {
                    if (!isSupportPdf)
                    {
                        String requestLog = "\n making IPP request to verify PDF for %s";
                        sbLogger.append(String.format(requestLog, printerName));
                        InetAddress address = serviceInfo.getAddress();
                        String addressString = address.getHostAddress();

                        // The result of this check reaches DiscoveryService later, through
                        // onPostExecute.
                        new PdfCheckTask(addressString, port, resourcePath, serviceInfo.getPrinterName(), modelNumber, printerName).execute();
                    }
                    else
                    {
                        //Create the printer object to be returned
                        String pdfMessage = "\n %s supports pdf. success";
                        sbLogger.append(String.format(pdfMessage, printerName));
                        String vendor = serviceInfo.getVendor();
                        InetAddress address = serviceInfo.getAddress();
                        Printer newPrinter = new Printer(address,
                                modelNumber,
                                serviceInfo.getPrinterName(),
                                serviceDescription,
                                port,
                                resourcePath,
                                printerName,
                                vendor);
                        printers.add(newPrinter);
                    }
                }

                Logger.i(logTag, sbLogger.toString());
            }
        }
        catch (Exception ex)
        {
            //TODO, do something better than just logging this error
            Logger.d(logTag, ex.getLocalizedMessage());
        }
        //return an array of parsed printer objects
        return printers.toArray(new Printer[printers.size()]);
    }

    /**
     * Take the printer and request its printer capabilities without setting any
     * of the other attributes.
     *
     * @param printerHost address of the printer
     * @param port port of the printer service
     * @param resourcePath resource path of the printer service
     * @return the IPP response, or null if the request failed
     */
    private IPPRequest fetchPdfCapabilities(String printerHost, int port, String resourcePath)
    {
        Logger.d(logTag, "we made it into getIPPPDFCapabiltiy with:  " + printerHost);
        IPPService ippService = new IPPService();
        IPPService.IPPCommunication ipp = ippService.new IPPCommunication();
        IPPService.IPPCommunication.IPPComInfo info = ipp.new IPPComInfo();
        info.request = 4;
        info.deviceType = IPPService.Device.PRINTER;
        info.ipAddr = printerHost;
        IPPRequest printerCapabilities = null;
        try
        {
            // Any failure is logged and yields null, which keeps the printer from being added.
            printerCapabilities = ipp.DoIPPRequest(Operation.GetPrinterAttributes, info);
        }
        catch (Exception e)
        {
            Logger.d(logTag, "issue with ipp pdf: " + e.getLocalizedMessage());
        }
        return printerCapabilities;
    }

    /**
     * Helper function that determines whether or not the IPP response data received
     * has the capability to print pdf data.
     *
     * @param applicationPdfAttribute ResponseAttribute for document-format-supported
     * @return true if one of the values is "application/pdf"
     */
    private boolean supportsPdf(ResponseAttribute applicationPdfAttribute)
    {
        // Only the subItems of a 1setOf attribute are compared; the attribute's own value is not.
        Logger.d(logTag, "in get application PDF");
        boolean isApplicationPdf = false;

        //Attribute has 1 or more values
        if (applicationPdfAttribute.is1SetOf)
        {
            //compare each subitem with "application/pdf" to check for matching pdf attribute
            for (ResponseAttribute documentSupport : applicationPdfAttribute.subItems)
            {
                // Exact, case-sensitive match; the loop stops at the first hit.
                isApplicationPdf = documentSupport.value.equals("application/pdf");

                if (isApplicationPdf)
                {
                    break;
                }
            }
        }

        Logger.d(logTag, "is application PDF: " + isApplicationPdf);
        return isApplicationPdf;
    }

    /**
     * We are pinging devices a lot to determine capabilities so
     * make it on another thread so we don't clog the UI thread
     */
    private class PdfCheckTask extends AsyncTask<Void, Void, IPPRequest>
{

    private String printerAddress;
    private int port;
    private String resourcePath;
    private String printerName;
    private String modelNumber;
    private String serviceName;

    /**
     * pendingQueries goes up here and down at the end of onPostExecute, both on the UI thread. A
     * cancelled task skips onPostExecute and so never decrements.
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        //increment pending queries
        MdnsDiscovery.pendingQueries++;
    }

    public PdfCheckTask(String printerAddress,
                        int port,
                        String resourcePath,
                        String printerName,
                        String printerModel,
                        String serviceName)
    {
        this.printerAddress = printerAddress;
        this.port = port;
        this.resourcePath = resourcePath;

        this.printerName = printerName;
        this.modelNumber = printerModel;
        this.serviceName = serviceName;
    }

    @Override
    protected IPPRequest doInBackground(Void... params)
    {
        Logger.d(logTag, "do in background");
        return fetchPdfCapabilities(this.printerAddress, this.port, this.resourcePath);
    }

    /**
     * what to do, now that we know the capability of the printer service
     *
     * @param printerCapabilities the IPP response, or null if the request failed
     */
    @Override
    protected void onPostExecute(IPPRequest printerCapabilities)
    {
        super.onPostExecute(printerCapabilities);

        //search for application PDF
        //this will filter out printers that support only things like basic non-pdf file types
        ResponseAttribute applicationPdfAttribute = null;
        if (printerCapabilities != null)
        {
            // A non-null response is expected to have AdditionalAttributes filled.
            for (ResponseAttribute printerAttributes : printerCapabilities.AdditionalAttributes)
            {
                // Only the first "document-format-supported" attribute is checked.
                if (printerAttributes.key.equals("document-format-supported"))
                {
                    applicationPdfAttribute = printerAttributes;
                    break;
                }
            }
        }

        //if we found attribute "application/pdf"
        if (applicationPdfAttribute != null && supportsPdf(applicationPdfAttribute))
        {

            XeroxPrinterInfo newPrinter = new XeroxPrinterInfo();
            newPrinter.PrinterAddress = this.printerAddress;
            newPrinter.PrinterName = this.printerName;
            newPrinter.ModelNumber = this.modelNumber;
            newPrinter.ServiceName = this.serviceName;
            newPrinter.port = this.port;
            newPrinter.ResourcePath = this.resourcePath;
            /**
             * Now add pdf printer
             */
            Logger.i(logTag, String.format("Adding %s to printer list since IPP confirmed pdf support", newPrinter.ServiceName));
            // The printer is added on the UI thread, after the IPP query has finished.
            DiscoveryService discoveryManager = ((DiscoveryService) DiscoveryService.GetServiceContext());
            discoveryManager.addPrinter(newPrinter);

        }
        //decrement pending queries
        MdnsDiscovery.pendingQueries--;
        Logger.d(logTag, "on Post execute");
    }
}
}
