package com.cymelia.mobileprint;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cymelia.stub.CloudServer;
import com.valmelix.host.LockSmithDevice;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;

/** Starts the stand-in cloud server (TLS) and points the client at it; records listener calls. */
public abstract class CloudTestBase {
    protected CloudServer server;
    protected PrinterListItem cloud;

    @Before
    public void startServer() throws Exception {
        LockSmithDevice.newProcess(); // a fresh process: no wrapper state left by earlier tests
        server = new CloudServer(true);
        server.start();
        HttpRequestExecutor.setCertValidationEnabled(false);
        cloud = new PrinterListItem(server.getHostPort(), null);
        cloud.setSubtitle("token");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** Waits, running the main looper, until the condition holds. */
    protected static void until(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Listener of any interface that keeps the arguments of each call by method name. */
    protected static class Calls {
        final Map<String, Object[]> calls = new HashMap<>();

        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
                synchronized (calls) {
                    calls.put(m.getName(), a == null ? new Object[0] : a);
                }
                return null;
            });
        }

        /** Waits, running the main looper, until the named call came; returns its first argument. */
        @SuppressWarnings("unchecked")
        <T> T await(String name) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (calls) {
                    if (calls.containsKey(name)) {
                        Object[] a = calls.remove(name);
                        return a.length > 0 ? (T) a[0] : null;
                    }
                    if (calls.containsKey("onTaskFailed")) fail("failed: " + java.util.Arrays.toString(calls.get("onTaskFailed")));
                }
                if (System.currentTimeMillis() > end) fail("no " + name + " in " + calls.keySet());
                Thread.sleep(10);
            }
        }
    }
}
