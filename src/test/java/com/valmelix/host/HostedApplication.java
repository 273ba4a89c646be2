package com.valmelix.host;

import com.valmelix.transformer.wrapper.FPBasicApplication;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * Tests only: the wrapper's own gating Application (FPBasicApplication) started as a new process
 * on a device that holds the device-management client (LockSmithDevice), nobody signed in to it.
 */
public class HostedApplication extends FPBasicApplication implements TestLifecycleApplication {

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

    boolean signedIn() {
        return false;
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /** The process ends with the test: the next test class does not find this one's wrapper state. */
    @Override
    public void afterTest(Method method) {
        try {
            LockSmithDevice.newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same, with the user signed in to the host before the app starts. */
    public static class SignedIn extends HostedApplication {
        @Override
        boolean signedIn() {
            return true;
        }
    }
}
