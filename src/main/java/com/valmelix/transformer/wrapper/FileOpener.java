/*
 * Input stream whose two constructors pass a path string or a File straight to FileInputStream, so
 * opening fails with FileNotFoundException as the plain stream does.
 */
package com.valmelix.transformer.wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** Input streams over the app's files */
public class FileOpener {

    public static class WrappedFileInputStream extends FileInputStream {

        public WrappedFileInputStream(String path) throws FileNotFoundException {
            super(path);
        }

        public WrappedFileInputStream(File file) throws FileNotFoundException {
            super(file);
        }
    }
}
