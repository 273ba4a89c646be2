/*
 * Maps the media names that printers report to short display labels, using one static table that
 * is filled once when the class loads. A lookup is an exact map match.
 */
package com.cymelia.mobileprint;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the IPP media names (PWG self-describing names) that local printers report.
 */
public class MediaNames {
    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static {
        // Keys must match the reported name exactly and case-sensitively: "iso_a4_210x297mm" gives
        // "A4", while "ISO_A4_210x297mm" gives null.
        NAMES.put("na_letter_8.5x11in", "Letter");
        NAMES.put("na_legal_8.5x14in", "Legal");
        NAMES.put("na_ledger_11x17in", "Tabloid");
        NAMES.put("na_executive_7.25x10.5in", "Executive");
        NAMES.put("na_invoice_5.5x8.5in", "Statement");
        NAMES.put("na_foolscap_8.5x13in", "Folio");
        NAMES.put("iso_a3_297x420mm", "A3");
        NAMES.put("iso_a4_210x297mm", "A4");
        NAMES.put("iso_a5_148x210mm", "A5");
        NAMES.put("iso_a6_105x148mm", "A6");
        NAMES.put("iso_b5_176x250mm", "B5");
        NAMES.put("jis_b4_257x364mm", "B4 (JIS)");
        NAMES.put("jis_b5_182x257mm", "B5 (JIS)");
        NAMES.put("na_index-4x6_4x6in", "4 x 6");
        NAMES.put("na_5x7_5x7in", "5 x 7");
        NAMES.put("na_number-10_4.125x9.5in", "Envelope #10");
        NAMES.put("iso_dl_110x220mm", "Envelope DL");
        NAMES.put("iso_c5_162x229mm", "Envelope C5");
    }

    /** Returns null for a name the app does not offer. */
    public static String lookupMediaName(String mediaName) {
        // A null input also returns null, since the table holds no null key.
        return NAMES.get(mediaName);
    }
}
