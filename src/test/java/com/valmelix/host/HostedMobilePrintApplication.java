package com.valmelix.host;

import android.app.Application;

import com.cymelia.mobileprint.AppStart;
import com.cymelia.mobileprint.app.MobilePrintApplication;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Tests only: the app's Application started as a new process on a device that holds the
 * device-management client (LockSmithDevice), nobody signed in to it; the package's services
 * answer binds as the start command (AppStart) has them do. The process ends with the test.
 */
public class HostedMobilePrintApplication extends MobilePrintApplication implements TestLifecycleApplication {

    private boolean started;

    @Override
    public void onCreate() {
        // The wrapper calls onCreate again once a key comes; the process started only once
        if (!started) {
            started = true;
            LockSmithDevice.startProcess(this, signedIn());
            ReflectionHelpers.callStaticMethod(AppStart.class, "bindServices", ClassParameter.from(Application.class, this));
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /** The process ends with the test: the next test does not find this one's wrapper state. */
    @Override
    public void afterTest(Method method) {
        LockSmithDevice.endProcess();
    }

    boolean signedIn() {
        return false;
    }

    /** The same, with the user signed in to the host before the app starts. */
    public static class SignedIn extends HostedMobilePrintApplication {
        @Override
        boolean signedIn() {
            return true;
        }
    }
}
