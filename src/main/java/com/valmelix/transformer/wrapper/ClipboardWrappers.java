package com.valmelix.transformer.wrapper;

import android.content.Context;

import com.samsung.android.content.clipboard.SemClipboardManager;
import com.valmelix.logger.Logger;

/**
 * The clipboard services handed to the wrapped app.
 */
public final class ClipboardWrappers {

    private static final String TAG = "ClipboardWrappers";

    private ClipboardWrappers() {}

    public static class ClipboardServiceHelper {

        private static Object service;

        /**
         * The platform clipboard, asked for under "unwrappedClipboard" first so that a context that
         * hands out this helper for "clipboard" does not ask itself again.
         */
        public static synchronized Object getService(Context context) {
            if (service == null) {
                service = context.getSystemService("unwrappedClipboard");
                if (service == null) {
                    service = context.getSystemService(Context.CLIPBOARD_SERVICE);
                }
            }
            return service;
        }

        /** Drops the service held, so the next request gets it again (on a configuration update). */
        public static synchronized void reset() {
            service = null;
        }
    }

    public static class ClipboardCompat {

        /** The vendor clipboard service ("clipboardEx") as handed to the app. */
        public static Object wrapService(Object service) {
            return service;
        }

        public static void install() {
            Logger.d(TAG, "Clipboard installed");
        }
    }

    public static class SemClipboardWrapper {

        private final SemClipboardManager manager;

        private SemClipboardWrapper(SemClipboardManager manager) {
            this.manager = manager;
        }

        public static Object wrap(SemClipboardManager manager) {
            return new SemClipboardWrapper(manager);
        }
    }
}
