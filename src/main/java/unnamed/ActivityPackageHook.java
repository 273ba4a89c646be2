package unnamed;

import android.content.pm.PackageManager;

/**
 * An activity that hands the wrapper its own package manager.
 */
public interface ActivityPackageHook {

    PackageManager hookPackageManager();
}
