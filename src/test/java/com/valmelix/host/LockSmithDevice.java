package com.valmelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.cymelia.mobileprint.utils.AppState;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Robolectric device as it holds the device-management client: {@link #register} installs the
 * LockSmithHost stand-in (package com.valmelix.locksmith with its signature, its ACCESS_KEY and
 * TRAMPOLINE permissions, its key, config, library and translation providers and its
 * PasswordDialog activity) and signs the app with the same certificate, as an enterprise device
 * would have them. The start command and the tests call it before the Application is created.
 */
public final class LockSmithDevice {

    private LockSmithDevice() {}

    public static void register(Context context) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        byte[] cert = new byte[64];
        new SecureRandom().nextBytes(cert);
        Signature signature = new Signature(cert);

        PackageInfo host = new PackageInfo();
        host.packageName = LockSmithHost.PACKAGE;
        host.signatures = new Signature[] { signature };
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = LockSmithHost.PACKAGE;
        host.providers = new ProviderInfo[] {
            provider(KeyProvider.class, "com.valmelix.key"),
            provider(ConfigProvider.class, "com.valmelix.config"),
            provider(LibraryProvider.class, "com.valmelix.library"),
            provider(TranslationProvider.class, "com.valmelix.translation") };
        ActivityInfo dialog = new ActivityInfo();
        dialog.packageName = LockSmithHost.PACKAGE;
        dialog.name = LockSmithHost.PASSWORD_DIALOG;
        dialog.exported = true;
        host.activities = new ActivityInfo[] { dialog };
        pm.installPackage(host);

        pm.getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] { signature };
        pm.addPermissionInfo(permission(LockSmithHost.PERMISSION_ACCESS_KEY));
        pm.addPermissionInfo(permission(LockSmithHost.PERMISSION_TRAMPOLINE));
        LockSmithHost.reset();
    }

    /**
     * Tests only: a new process of the app starting on this device, with the user signed in to
     * the host or not.
     */
    public static void startProcess(android.app.Application app, boolean signedIn) {
        try {
            newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        register(app);
        if (signedIn) {
            LockSmithHost.signIn(app);
        }
    }

    /** Tests only: the process ends; the next test starts from a clean wrapper. */
    public static void endProcess() {
        try {
            newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app states of ended processes, kept so that their finalizers never run in a later one. */
    private static final List<Object> ENDED = new ArrayList<>();

    /**
     * Tests only: what a new process of the app starts with. The wrapper and the app keep their
     * state in statics, which Robolectric keeps from one test to the next in the same class loader.
     * The ended process's AppState stays reachable: its finalizer releases the cache database
     * helper, which would close the new process's helper whenever the garbage collector ran it.
     */
    public static void newProcess() throws Exception {
        clearStatics(LockSmithWrapper.class);
        clearStatics(LockSmithHelper.KeyManager.class);
        ENDED.add(ReflectionHelpers.getStaticField(AppState.class, "instance"));
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
    }

    private static void clearStatics(Class<?> cls) throws Exception {
        // Robolectric's instrumentation drops final from static fields: constants are told by
        // their upper-case names. The rest go back to their defaults, then the class's static
        // initialiser (kept by the instrumentation) gives the initialised ones their first value.
        for (Field field : cls.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.getName().startsWith("__")
                    || field.getName().equals(field.getName().toUpperCase())) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null);
        }
        ReflectionHelpers.callStaticMethod(cls, "__staticInitializer__");
    }

    private static ProviderInfo provider(Class<?> cls, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.packageName = LockSmithHost.PACKAGE;
        info.name = cls.getName();
        info.authority = authority;
        info.exported = true;
        return info;
    }

    private static PermissionInfo permission(String name) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = LockSmithHost.PACKAGE;
        return info;
    }
}
