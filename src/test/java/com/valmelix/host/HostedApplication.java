package com.valmelix.host;

import com.valmelix.transformer.wrapper.FPBasicApplication;

/**
 * Tests only: the app's Application started as a new process on a device that holds the
 * device-management client (LockSmithDevice), nobody signed in to it.
 */
public class HostedApplication extends FPBasicApplication {

    @Override
    public void onCreate() {
        try {
            LockSmithDevice.newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LockSmithDevice.register(this);
        prepareHost();
        super.onCreate();
    }

    void prepareHost() {
    }

    /** The same, with the user signed in to the host before the app starts. */
    public static class SignedIn extends HostedApplication {
        @Override
        void prepareHost() {
            LockSmithHost.signIn(this);
        }
    }
}
