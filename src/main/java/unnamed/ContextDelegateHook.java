package unnamed;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * A context that answers the wrapper's context calls itself; LockSmithWrapper routes them to it.
 */
public interface ContextDelegateHook {

    PackageManager hookPackageManager();

    void hookStartActivities(Intent[] intents);

    void hookStartActivitiesWithOptions(Intent[] intents, Bundle options);

    Object hookSystemService(String name);

    ContentResolver hookContentResolver();

    String hookPackageName();
}
