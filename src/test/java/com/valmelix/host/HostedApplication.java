package com.valmelix.host;

import com.valmelix.transformer.wrapper.FPBasicApplication;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * Tests only: the app's Application started as a new process on a device that holds the
 * device-management client (LockSmithDevice), nobody signed in to it.
 */
public class HostedApplication extends FPBasicApplication implements TestLifecycleApplication {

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
        void prepareHost() {
            LockSmithHost.signIn(this);
        }
    }
}
