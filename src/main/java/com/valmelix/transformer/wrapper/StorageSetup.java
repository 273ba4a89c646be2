package com.valmelix.transformer.wrapper;

import android.content.Context;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The VFS mount table of the app: its jail under the data directory and the storage folders the
 * app may reach. Without VFS nothing is mounted; the jail paths are still worked out.
 */
public final class StorageSetup {

    private static final String TAG = "StorageSetup";

    private static String primaryJail;
    private static String[] secondaryJail = new String[0];

    private StorageSetup() {}

    /** Works the jails out again from the app's folders (at start and when packages change). */
    public static synchronized void refresh() {
        Context context = LockSmithWrapper.appContext;
        primaryJail = new File(context.getApplicationInfo().dataDir, "vfs").getPath();

        File[] external = context.getExternalFilesDirs(null);
        HashMap mounts = new HashMap();
        HashMap translations = new HashMap();
        secondaryJail = new String[external.length];
        for (int i = 0; i < external.length; i++) {
            secondaryJail[i] = external[i] != null ? external[i].getPath() : null;
            if (secondaryJail[i] != null) {
                mounts.put(secondaryJail[i], new VfsMount(secondaryJail[i]));
                translations.put(secondaryJail[i], secondaryJail[i]);
            }
        }

        if (JNIUtils.USE_VFS && !JNIUtils.setupJails(File.separatorChar, (Map) mounts, (Map) translations,
                new HashSet())) {
            Logger.e(TAG, "Unable to set up the VFS jails");
        }
    }

    public static synchronized String getPrimaryJail() {
        return primaryJail;
    }

    public static synchronized String[] getSecondaryJail() {
        return secondaryJail;
    }

    /** One mount: the real folder a path maps to, and whether it is mounted read-only. */
    public static class VfsMount {
        public final String targetPath;
        public final boolean readOnly;

        /** A folder mounted on itself, writable. */
        public VfsMount(String path) {
            this(path, path, false, false);
        }

        public VfsMount(String sourcePath, String targetPath, boolean readOnly, boolean shared) {
            this.targetPath = targetPath;
            this.readOnly = readOnly;
        }
    }
}
