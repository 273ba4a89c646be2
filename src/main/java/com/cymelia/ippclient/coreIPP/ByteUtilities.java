/*
 * Converts between Java ints and the big-endian two- and four-byte integers of IPP, most
 * significant byte first.
 */
package com.cymelia.ippclient.coreIPP;

/**
 * Big-endian conversions of the IPP wire integers.
 */
public final class ByteUtilities {

	private ByteUtilities() {
	}

	public static byte[] GetShort(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static short GetShort(byte[] data) {
		// The & 0xFF masks stop sign extension, and the short cast turns {0xFF, 0xFF} into -1.
		return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
	}

	public static byte[] GetInt(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static int GetInt(byte[] data) {
		return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}
}
