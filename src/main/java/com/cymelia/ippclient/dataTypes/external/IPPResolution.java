/*
 * Holds an x and y resolution; the no-argument form sets both to -1 so that an unset resolution
 * can be told apart from a real one.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPResolution {

    public int xRes;
    public int yRes;

    public IPPResolution() {
        xRes = -1;
        yRes = -1;
    }

    public IPPResolution(int x, int y) {
        xRes = x;
        yRes = y;
    }

}
