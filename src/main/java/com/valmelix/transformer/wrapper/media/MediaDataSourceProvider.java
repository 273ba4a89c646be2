package com.valmelix.transformer.wrapper.media;

import android.media.MediaDataSource;

/**
 * Finds the data source the local HTTP server serves under a request path.
 */
interface MediaDataSourceProvider {

    /** The source for the path, or null when none is registered under it. */
    MediaDataSource getDataSource(String path);
}
