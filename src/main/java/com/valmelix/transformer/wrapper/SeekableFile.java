package com.valmelix.transformer.wrapper;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/** Random-access file under the app's own path */
public class SeekableFile extends RandomAccessFile {

    public SeekableFile(String path, String mode) throws FileNotFoundException {
        super(path, mode);
    }
}
