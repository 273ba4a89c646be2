/*
 * Opens its path read-only as a SeekableFile when FileBackedDataSource first needs it.
 */
package com.valmelix.transformer.wrapper.media;

import com.valmelix.transformer.wrapper.SeekableFile;

import java.io.FileNotFoundException;

class PathDataSource extends FileBackedDataSource {

    private final String p;

    PathDataSource(String path) {
        p = path;
    }

    @Override
    protected SeekableFile openFile() throws FileNotFoundException {
        return new SeekableFile(p, "r");
    }
}
