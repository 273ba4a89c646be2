/*
 * Reads a whole JPEG stream into memory, then scans its markers to get the height, width and
 * component count from the first start-of-frame segment. The constructor buffers and closes the
 * input, then parses a fresh stream over the buffered bytes, which getData returns. position
 * counts every byte read during parsing. A plain Exception is thrown when the start-of-image
 * marker is missing, a segment length is below 2, or stray bytes come before a marker.
 */
package com.cymelia.mobileprint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class JpegInfo {
	long position;
	byte[] data;
	int height;
	int width;
	int componentCount;

	public JpegInfo(InputStream input) throws Exception {
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		int read;
		byte[] buff = new byte[2048];
		while ((read = input.read(buff, 0, buff.length)) != -1) {
			outs.write(buff, 0, read);
		}
		input.close();
		data = outs.toByteArray();
		InputStream stream = new ByteArrayInputStream(data);
		parseMarkers(stream);
	}

	protected int getHeight() {
		return height;
	}

	protected int getWidth() {
		return width;
	}

	protected int getComponentCount() {
		return componentCount;
	}

	protected byte[] getData() {
		return data;
	}

	private void parseMarkers(InputStream input) throws Exception {
		boolean supported = false;
		// The stream must open with the bytes FF D8.
		char c1 = (char) input.read();
		char c2 = (char) input.read();
		position += 2;
		if (c1 != 0xFF || c2 != 0xD8) { // SOI
			throw new Exception();
		}
		// Skip segments until the first frame header
		do {
			char marker = readMarker(input);
			switch (marker) {
			// These are the frame markers C0 through CF, leaving out C4, C8 and CC, which all go
			// through skipSegment.
			case 0xC0:
			case 0xC1:
			case 0xC2:
			case 0xC3:
			case 0xC5:
			case 0xC6:
			case 0xC7:
			case 0xC9:
			case 0xCA:
			case 0xCB:
			case 0xCD:
			case 0xCE:
			case 0xCF: { // SOFn
				input.read(); // length hi
				input.read(); // length lo
				input.read(); // bits per sample
				position += 3;
				// A frame segment holds a length (2 bytes), a precision (1), the height (2), the
				// width (2) and the component count (1); height comes before width.
				height = readUnsignedShort(input);
				width = readUnsignedShort(input);
				componentCount = input.read();
				position++;
				supported = true;
			}
				;
				break;
			default:
				skipSegment(input);
				break;
			}
		} while (!supported);
		// The remaining bytes are read only to advance position to the total length.
		for (;;) {
			if (input.read() == -1) {
				break;
			}
			;
			position++;
		}
	}

	private int readUnsignedShort(InputStream input) throws Exception {
		int readHi = input.read();
		int readlo = input.read();
		// Big-endian, so the bytes 0x01 and 0x2C give 300.
		int res = readHi << 8 | readlo;
		position += 2;
		return res;
	}

	/**
	 * Skips ahead to an FF byte and any FF fill bytes after it, then returns the next byte as the
	 * marker code.
	 */
	private char readMarker(InputStream input) throws Exception {
		int ch = (char) input.read();
		position++;
		int ffCount = 0;
		while (ch != 0xFF) {
			++ffCount;
			ch = input.read();
			if (ch == -1) {
				throw new Exception();
			}
			position++;
		}
		int m;
		do {
			m = (char) input.read();
			position++;
		} while (m == 0xFF);
		if (ffCount != 0) {
			throw new Exception();
		}
		return (char) m;
	}

	/**
	 * The length field counts its own two bytes, so a value of 2 means an empty payload and 5
	 * skips 3 bytes.
	 */
	private void skipSegment(InputStream input) throws Exception {
		int length = readUnsignedShort(input);
		if (length < 2) {
			throw new Exception();
		}
		length -= 2;
		while (length > 0) {
			input.read();
			length--;
			position++;
		}
	}

}
