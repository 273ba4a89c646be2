package com.valmelix.host;

import com.valmelix.locksmith.LockSmithWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests only (never the app, the start command or a setting): where the wrapper checks the host
 * and its licence at start, a test's own call leaves the wrapper in the state the passed check
 * leaves (hasValidKey, no key pending), and from there the app's real code runs. The host's own
 * licence answer (ConfigProvider) still refuses. Used as @Config(shadows = PassedLicenceCheck.class).
 */
@Implements(value = LockSmithWrapper.class, isInAndroidSdk = false)
public class PassedLicenceCheck {

    @Implementation
    protected static void checkKeyValidity() {
        LockSmithWrapper.providersEnabled = false;
        LockSmithWrapper.hasValidKey = true;
        LockSmithWrapper.keyPending = false;
    }
}
