package com.valmelix.transformer.wrapper;

import java.io.File;

/** A file under the app's own path; the app path is the real path in this build */
public class PathWrapper extends File {

    public PathWrapper(String path) {
        super(path);
    }

    public PathWrapper(File file) {
        super(file.getPath());
    }

    public PathWrapper(String parent, String child) {
        super(parent, child);
    }

    public PathWrapper(File parent, String child) {
        super(parent, child);
    }

    /** The real file */
    public File getFile() {
        return this;
    }

    /** The real absolute path */
    public String getExternalPath() {
        return getFile().getAbsolutePath();
    }

    @Override
    public PathWrapper[] listFiles() {
        String[] names = list();
        if (names == null) {
            return null;
        }
        PathWrapper[] files = new PathWrapper[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new PathWrapper(this, names[i]);
        }
        return files;
    }
}
