package com.valmelix.transformer.wrapper;

import java.io.IOException;

/**
 * Errors of the wrapper's encrypted file layer.
 */
public final class EncryptedFileHelper {

    private EncryptedFileHelper() {}

    /** A file that exists but cannot be read with the current key. */
    public static class EncryptedFileException extends IOException {

        public EncryptedFileException(String message) {
            super(message);
        }
    }
}
