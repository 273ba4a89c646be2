package com.valmelix.host;

import com.valmelix.transformer.wrapper.FPBasicApplication;

/**
 * Tests only: the wrapper's own gating Application (FPBasicApplication) started as a new process
 * on a device that holds the device-management client (LockSmithDevice), nobody signed in to it.
 * The process ends with the test.
 */
public class HostedApplication extends FPBasicApplication {

    private boolean started;

    @Override
    public void onCreate() {
        // The wrapper calls onCreate again once a key comes; the process started only once
        if (!started) {
            started = true;
            LockSmithDevice.startProcess(this, signedIn());
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LockSmithDevice.endProcess();
    }

    boolean signedIn() {
        return false;
    }

    /** The same, with the user signed in to the host before the app starts. */
    public static class SignedIn extends HostedApplication {
        @Override
        boolean signedIn() {
            return true;
        }
    }
}
