/*
 * Stand-in for com.samsung.android.content.clipboard.SemClipboardManager, the clipboard service
 * of Samsung's framework (not on other devices, not served). The wrapper only casts the
 * "semclipboard" system service to it; no member is called.
 */
package com.samsung.android.content.clipboard;

public class SemClipboardManager {
}
