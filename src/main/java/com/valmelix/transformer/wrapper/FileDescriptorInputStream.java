package com.valmelix.transformer.wrapper;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/** Input stream over an open file descriptor */
public class FileDescriptorInputStream {

    public static class Stream extends FileInputStream {

        public Stream(FileDescriptor fd) {
            super(fd);
        }
    }
}
