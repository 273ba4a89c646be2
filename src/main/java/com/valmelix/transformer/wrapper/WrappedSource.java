package com.valmelix.transformer.wrapper;

/**
 * A media file that the wrapped app hands over as an object of its own instead of a path.
 */
public interface WrappedSource {

    /** The file, opened for writing when {@code writable}. */
    SeekableFile getFile(boolean writable);
}
