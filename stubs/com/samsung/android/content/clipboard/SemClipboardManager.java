package com.samsung.android.content.clipboard;

/**
 * Stand-in for Samsung's framework clipboard service class ("semclipboard"), which only Samsung
 * devices have. The wrapper names it as a type; no service of that name exists here.
 */
public class SemClipboardManager {
}
