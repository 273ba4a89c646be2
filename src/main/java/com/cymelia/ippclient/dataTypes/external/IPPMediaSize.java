/*
 * Holds a media size as x and y dimensions, optional ranges and a keyword name, with -1 standing
 * for any dimension or range that was not supplied.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPMediaSize {

    /**
     * name may be null, as the no-argument constructor leaves it.
     */
    public String name;
    public int xDimension;
    public int yDimension;
    public int xDimensionRange;
    public int yDimensionRange;

    public IPPMediaSize() {
        xDimension = -1;
        yDimension = -1;
        xDimensionRange = -1;
        yDimensionRange = -1;
        name = null;
    }

    /**
     * Fixed-size form used by IPPMediaSizeCodes: the ranges stay -1, so only the exact dimensions
     * carry meaning.
     */
    public IPPMediaSize(int xDim, int yDim, String name) {
        xDimension = xDim;
        yDimension = yDim;
        xDimensionRange = -1;
        yDimensionRange = -1;
        this.name = name;
    }

    public IPPMediaSize(int xDim, int yDim, int xDimRange, int yDimRange, String name) {
        xDimension = xDim;
        yDimension = yDim;
        xDimensionRange = xDimRange;
        yDimensionRange = yDimRange;
        this.name = name;
    }

}
