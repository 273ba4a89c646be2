/*
 * Passes the given path through PathWrapper before StatFs reads it, both at construction and on
 * restat.
 */
package com.valmelix.transformer.wrapper;

import android.os.StatFs;

public class FileStatFs extends StatFs {

    public FileStatFs(String path) {
        super(new PathWrapper(path).getFile().getPath());
    }

    public static void restatFor(StatFs statfs, String path) {
        statfs.restat(new PathWrapper(path).getFile().getPath());
    }

}
