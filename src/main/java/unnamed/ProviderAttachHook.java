package unnamed;

import android.content.Context;
import android.content.pm.ProviderInfo;

/**
 * A content provider that attaches its provider info itself.
 */
public interface ProviderAttachHook {

    void hookAttachInfo(Context context, ProviderInfo info);
}
