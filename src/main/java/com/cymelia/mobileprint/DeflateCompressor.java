/*
 * Compresses a whole byte array with DEFLATE inside the constructor; getCompressedBytes then
 * returns a copy of the collected output.
 */
package com.cymelia.mobileprint;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * DEFLATE compression utility.
 */
class DeflateCompressor extends Deflater
{
    public static boolean enabled = true;

    ByteArrayOutputStream output = null;

    public DeflateCompressor(byte[] inputBytes)
    {
        setInput(inputBytes);
        // finish() marks the input as complete, so finished() turns true once every compressed
        // byte has been drained and the loop ends.
        finish();
        output = new ByteArrayOutputStream(inputBytes.length);
        byte[] buffer = new byte[2048];
        while (!finished())
        {
            int result = deflate(buffer);
            output.write(buffer, 0, result);
        }
    }

    public byte[] getCompressedBytes()
    {
        return output.toByteArray();
    }
}
