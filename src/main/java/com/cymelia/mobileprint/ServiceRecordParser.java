/*
 * Turns an mDNS message into ServiceRecords. Each PTR record is paired with the SRV and TXT
 * records named after its target, and with the A record named after the SRV target. Answer and
 * additional records are merged into one list, and each PTR scans the whole list, so the work
 * grows with the square of the record count.
 */
package com.cymelia.mobileprint;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one ServiceRecord per PTR answer of an mDNS reply, from the SRV, TXT and A records in
 * its answer and additional sections.
 */
public class ServiceRecordParser
{
    public ServiceRecord[] parse(Message message)
    {
        // Both sections are merged, so a PTR in the answers can find its SRV, TXT and A records in
        // the additional section.
        List<Record> records = new ArrayList<Record>(message.getSection(Section.ANSWER));
        records.addAll(message.getSection(Section.ADDITIONAL));

        List<ServiceRecord> services = new ArrayList<ServiceRecord>();
        for (Record record : records)
        {
            if (!(record instanceof PTRRecord))
                continue;
            Name instance = ((PTRRecord) record).getTarget();
            SRVRecord srv = null;
            Map<String, String> txt = new HashMap<String, String>();
            for (Record r : records)
            {
                // If several SRV records match, the last one in list order wins; the entries of
                // all matching TXT records are merged, with later keys overwriting earlier ones.
                if (r instanceof SRVRecord && r.getName().equals(instance))
                    srv = (SRVRecord) r;
                else if (r instanceof TXTRecord && r.getName().equals(instance))
                {
                    for (String entry : ((TXTRecord) r).getStrings())
                    {
                        int eq = entry.indexOf('=');
                        // Keys are lowercased. An entry with no "=" or a leading "=", such as
                        // "paper" or "=x", is dropped, and "pdl=a=b" stores "a=b" under "pdl".
                        if (eq > 0)
                            txt.put(entry.substring(0, eq).toLowerCase(), entry.substring(eq + 1));
                    }
                }
            }
            // An instance without an SRV record yields no ServiceRecord; a missing A record only
            // leaves the address null.
            if (srv == null)
                continue;
            ARecord a = null;
            for (Record r : records)
            {
                if (r instanceof ARecord && r.getName().equals(srv.getTarget()))
                    a = (ARecord) r;
            }
            // "Office._ipp._tcp.local." gives the name "Office", and the type is the PTR owner
            // name, such as "_ipp._tcp.local.".
            services.add(new ServiceRecord(instance.getLabelString(0), record.getName().toString(),
                    srv.getPort(), txt, a == null ? null : a.getAddress()));
        }
        return services.toArray(new ServiceRecord[services.size()]);
    }
}
