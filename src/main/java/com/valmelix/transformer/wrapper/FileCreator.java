/*
 * Output stream for creating files whose two constructors hand a path string or a File to
 * FileOutputStream, so opening fails with FileNotFoundException just as the plain stream does.
 */
package com.valmelix.transformer.wrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Output streams that create the app's files */
public class FileCreator {

    public static class WrappedFileOutputStream extends FileOutputStream {

        public WrappedFileOutputStream(String path) throws FileNotFoundException {
            super(path);
        }

        public WrappedFileOutputStream(File file) throws FileNotFoundException {
            super(file);
        }
    }
}
