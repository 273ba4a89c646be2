package com.cymelia.mobileprint.qrcode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts two formats: the exact property=value list in payloadPattern, or any text containing a
 * UUID.
 */
public class QrPayloadParser {

    /**
     * The expected property=value payload pattern.
     */
    private final String payloadPattern = "printerid=.{0,};ipv4=.{0,};ipv6=.{0,};mac=.{0,};fqdn=.{0,};displayname=.{0,};";

    /**
     * The object we're parsing for
     */
    private QrPrinterInfo callback;

    QrPayloadParser(QrPrinterInfo callback) {
        this.callback = callback;
    }

    /**
     * Pair format requires the whole text to match, keys in that order, each ending with ";".
     * Example: "printerid=a;ipv4=b;ipv6=;mac=;fqdn=;displayname=;"
     */
    public void parse(String text) {
        if (isPairs(text)) {

            parsePairs(text);

        } else {

            parseUuid(text);

        }
    }

    private void parsePairs(String text) {

        // Split the string into property=value pairs based on semicolon
        String[] pairs = text.split(";");
        // If we don't have 6 pairs, it's an invalid QR code
        if (pairs.length >= 6) {
            // Keys in any order are dispatched, and unknown ones are ignored. Fewer than 6 pieces
            // are dropped entirely.
            for (String pair : pairs) {
                dispatchField(pair);
            }
        }

    }

    /**
     * Dispatches the pair to the object. If it doesn't parse correctly or someone has
     * created a new field we'll just skip it.
     */
    private void dispatchField(String pair) {
        // Split the pair up by the equals sign
        String[] components = pair.split("=");
        // "ipv4=" splits to one part, because String.split drops trailing empty strings, so that
        // field stays null. A value containing "=" splits to 3 or more parts and is skipped.
        if (components.length == 2) {

            // Stays -1 for an unknown key, which matches no case below.
            int component = -1;
            switch (components[0]) {
                case "printerid":
                    component = 0;
                    break;
                case "ipv4":
                    component = 1;
                    break;
                case "ipv6":
                    component = 2;
                    break;
                case "mac":
                    component = 3;
                    break;
                case "fqdn":
                    component = 4;
                    break;
                case "displayname":
                    component = 5;
                    break;
            }
            switch (component) {
                case 0:
                    this.callback.setPrinterId(components[1]);
                    break;
                case 1:
                    this.callback.setIpv4(components[1]);
                    break;
                case 2:
                    this.callback.setIpv6(components[1]);
                    break;
                case 3:
                    this.callback.setMac(components[1]);
                    break;
                case 4:
                    this.callback.setFqdn(components[1]);
                    break;
                case 5:
                    this.callback.setDisplayName(components[1]);
                    break;
            }
        }
    }

    /**
     * matches() needs the whole string. ".{0,}" does not cross line terminators.
     */
    private boolean isPairs(String resultData) {
        return Pattern.compile(this.payloadPattern).matcher(resultData).matches();
    }

    private void parseUuid(String text) {
        // 8-4-4-4-12 groups. The last group also accepts any letter. find() takes the first match
        // anywhere in the text.
        String uuidPattern = "[0-9a-fA-F]{8}(\\-[0-9a-fA-F]{4}){3}\\-[0-9a-zA-Z]{12}";
        Matcher matcher = Pattern.compile(uuidPattern).matcher(text);
        if (matcher.find()) {
            // Set the printer ID
            this.callback.setPrinterId(matcher.group());
        }
    }

}
