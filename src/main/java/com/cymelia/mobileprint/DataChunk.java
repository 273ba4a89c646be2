/*
 * Holds one chunk's header, data bytes, length and expected checksum, and checks them against each
 * other with CRC32. All four values must be set before verifyCrc is called, because it reads them
 * all.
 */
package com.cymelia.mobileprint;

import java.util.zip.CRC32;

class DataChunk {
    protected byte[] header;
    private byte[] data;
    private long length;
    private long expectedCrc;

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setExpectedCrc(long expectedCrc) {
        this.expectedCrc = expectedCrc;
    }

    /**
     * The checksum covers the first 4 header bytes and then the first length data bytes. For a
     * length of 10, that is 14 bytes in that order. It throws if the header is shorter than 4
     * bytes, or if length is negative or larger than data.length.
     */
    public boolean verifyCrc() {
        CRC32 crc = new CRC32();
        crc.update(header, 0, 4);
        crc.update(data, 0, (int) length);
        long computedValue = crc.getValue();
        // getValue is unsigned, between 0 and 2^32-1, so expectedCrc must hold that unsigned form
        // for the two values to match.
        return computedValue == expectedCrc;
    }
}
