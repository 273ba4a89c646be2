/*
 * Predefines shared IPPMediaSize instances for common paper, card and envelope sizes, each pairing
 * a keyword name with dimensions in hundredths of a millimetre, as the millimetre names show:
 * iso_a4_210x297mm becomes 21000 by 29700. Inch sizes convert at 2540 per inch, so 8.5 in gives
 * 21590. Every instance is built with the three-argument constructor, so both ranges stay -1. The
 * instances are static and their fields public, so a caller that modifies one changes it for every
 * other user.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPMediaSizeCodes {

    /**
     * 5 x 7 in: 5 × 2540 = 12700 and 7 × 2540 = 17780.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_5x7 = new IPPMediaSize(12700, 17780, "na_5x7_5x7in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_8x10 = new IPPMediaSize(20320, 25400, "na_8x10_8x10in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_9x11 = new IPPMediaSize(22860, 27940, "na_9x11_9x11in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_TABLOID = new IPPMediaSize(27940, 43180, "na-tabloid");
    /**
     * Letter is 8.5 × 2540 = 21590 wide and 11 × 2540 = 27940 tall; legal below shares the width
     * and is 14 × 2540 = 35560 tall.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_LETTER = new IPPMediaSize(21590, 27940, "na_letter_8.5x11in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_LEGAL = new IPPMediaSize(21590, 35560, "na_legal_8.5x14in");
    /**
     * Government letter, 8x10 and quarto share the same 20320 by 25400 dimensions, so matching on
     * dimensions alone cannot tell them apart; the name must be used.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_GOVT_LETTER = new IPPMediaSize(20320, 25400, "na-govt-letter");
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_FOOLSCAP = new IPPMediaSize(21590, 33020, "na-foolscap_8.5x13in");
    /**
     * Ledger lists the longer side first, 43180 by 27940, which is the tabloid pair swapped.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_LEDGER = new IPPMediaSize(43180, 27940, "ledger");
    /**
     * 18415 by 12700 follows the 7.25x5in name: 7.25 × 2540 = 18415.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_EXECUTIVE = new IPPMediaSize(18415, 12700, "na_executive_7.25x5in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_FOLIO = new IPPMediaSize(21590, 34290, "folio");
    public static final IPPMediaSize IPP_MEDIA_SIZE_QUARTO = new IPPMediaSize(20320, 25400, "quarto");
    public static final IPPMediaSize IPP_MEDIA_SIZE_INVOICE = new IPPMediaSize(13970, 21590, "na_invoice_5.5x8.5in");
    /**
     * ISO sizes convert at 100 per millimetre: A3 at 297 x 420 mm gives 29700 by 42000.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_A3 = new IPPMediaSize(29700, 42000, "iso_a3_297x420mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_A4 = new IPPMediaSize(21000, 29700, "iso_a4_210x297mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_A5 = new IPPMediaSize(14800, 21000, "iso_a5_148x210mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_A6 = new IPPMediaSize(10500, 14800, "iso_a6_105x148mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_B4 = new IPPMediaSize(25000, 35300, "iso_b4_250x353mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_B5 = new IPPMediaSize(17600, 25000, "iso_b5_176x250mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_B6 = new IPPMediaSize(12500, 17600, "iso_b6_125x176mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_C4 = new IPPMediaSize(22900, 32400, "iso_c4_229x324mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_C5 = new IPPMediaSize(16200, 22900, "iso_c5_162x229mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ISO_C6 = new IPPMediaSize(11400, 16200, "iso_c6_114x162mm");
    /**
     * JIS B sizes are slightly larger than the ISO B sizes of the same number, with B4 25700 wide
     * against 25000.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_JIS_B4 = new IPPMediaSize(25700, 36400, "jis_b4_257x364mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_JIS_B5 = new IPPMediaSize(18200, 25700, "jis_b5_182x257mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_JIS_B6 = new IPPMediaSize(12800, 18200, "jis-b6_128x182mm");
    /**
     * Fractional results are truncated: 3.875 × 2540 = 9842.5 is stored as 9842, and 8.875 × 2540
     * = 22542.5 as 22542.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_MONARCH_ENVELOPE = new IPPMediaSize(9842, 19050, "na_monarch_3.875x7.5in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_NUMBER_9_ENVELOPE = new IPPMediaSize(9842, 22542, "na_number-9_3.875x8.875in");
    /**
     * 4.125 × 2540 = 10477.5 is stored as 10477, while 9.5 × 2540 = 24130 is exact.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_NUMBER_10_ENVELOPE = new IPPMediaSize(10477, 24130, "na_number-10_4.125x9.5in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_6x9_ENVELOPE = new IPPMediaSize(15240, 22860, "na-6x9-envelope");
    public static final IPPMediaSize IPP_MEDIA_SIZE_NA_9x12_ENVELOPE = new IPPMediaSize(22860, 30480, "na-9x12-envelope");
    public static final IPPMediaSize IPP_MEDIA_SIZE_POSTCARD_4_25x5_5 = new IPPMediaSize(10795, 13970, "na_postcard_4.25x5.5in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_INDEX_3x5 = new IPPMediaSize(7620, 12700, "na_index-3x5_3x5in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_INDEX_3_5x5 = new IPPMediaSize(8890, 12700, "na_index-3-5x5_3-5x5in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_INDEX_4x6 = new IPPMediaSize(10160, 15240, "na_index-4x6_4x6in");
    public static final IPPMediaSize IPP_MEDIA_SIZE_INDEX_5x8 = new IPPMediaSize(12700, 20320, "na_index-5x8_5x8in");
    /**
     * Japanese sizes follow their millimetre names: hagaki at 100 x 148 mm gives 10000 by 14800.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_JPN_HAGAKI = new IPPMediaSize(10000, 14800, "jpn_hagaki_100x148mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_JPN_OUFUKU = new IPPMediaSize(14800, 20000, "jpn_oufuku_148x200mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_JPN_CHOU3 = new IPPMediaSize(12000, 23500, "jpn_chou3_120x235mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_JPN_CHOU4 = new IPPMediaSize(9000, 20500, "jpn_chou4_90x205mm");
    public static final IPPMediaSize IPP_MEDIA_SIZE_JPN_KAKU2 = new IPPMediaSize(24000, 33200, "jpn_kaku2_240x332mm");
    /**
     * The roc names carry no dimensions; 19685, 27305 and 39370 equal 7.75, 10.75 and 15.5 inches
     * at 2540 per inch.
     */
    public static final IPPMediaSize IPP_MEDIA_SIZE_ROC_16K = new IPPMediaSize(19685, 27305, "roc-16k");
    public static final IPPMediaSize IPP_MEDIA_SIZE_ROC_8K = new IPPMediaSize(27305, 39370, "roc-8k");
}
