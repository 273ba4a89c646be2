/*
 * Each line goes to logcat at once. While init has set a log file, a copy in the form "D/tag:
 * message", plus any stack trace, is also appended to the pending buffer. flushLogs appends that
 * buffer to the file and empties it, and exit flushes before System.exit so kept lines are not
 * lost. The buffer and file are used only inside methods synchronized on the class.
 */
package com.valmelix.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The wrapper's logger: every line goes to logcat through {@link Log}; once the key is there
 * ({@code init(true, …)}) lines are also kept and written to a log file under
 * {@code <dataDir>/app_aclogs._ac} by {@link #flushLogs()}.
 */
public final class Logger {

  /**
   * Filled by keep; emptied by flushLogs after a good write, or by init without a key.
   */
  private static final StringBuilder pending = new StringBuilder();
  private static File logFile;

  private Logger() { }

  public static synchronized void init(boolean keyAvailable, Context context) {
    if (keyAvailable && context != null) {
      File dir = new File(context.getApplicationInfo().dataDir, "app_aclogs._ac");
      dir.mkdirs();
      // One file per day, named in yyyyMMdd form with US digits; since flushLogs appends, a second
      // init on the same day adds to the same file.
      logFile = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
    } else {
      logFile = null;
      // Dropping kept lines here means nothing logged before a keyless init is ever written.
      pending.setLength(0);
    }
  }

  public static void d(String tag, String msg) { Log.d(tag, msg); keep("D", tag, msg, null); }

  public static void d(String tag, String msg, Throwable tr) { Log.d(tag, msg, tr); keep("D", tag, msg, tr); }

  public static void i(String tag, String msg) { Log.i(tag, msg); keep("I", tag, msg, null); }

  public static void w(String tag, String msg) { Log.w(tag, msg); keep("W", tag, msg, null); }

  public static void w(String tag, String msg, Throwable tr) { Log.w(tag, msg, tr); keep("W", tag, msg, tr); }

  public static void e(String tag, String msg) { Log.e(tag, msg); keep("E", tag, msg, null); }

  public static void e(String tag, String msg, Throwable tr) { Log.e(tag, msg, tr); keep("E", tag, msg, tr); }

  public static void printStackTrace(Throwable tr) {
    e("StackTrace", String.valueOf(tr), tr);
  }

  public static void println(PrintStream out, String msg) {
    out.println(msg);
    keep("I", "System", msg, null);
  }

  /** Writes the lines kept since the last flush to the log file. */
  public static synchronized void flushLogs() {
    if (logFile == null || pending.length() == 0) {
      return;
    }
    try (FileWriter out = new FileWriter(logFile, true)) {
      out.write(pending.toString());
      // Cleared only after the write succeeds, so on an IOException the lines stay for the next
      // flush.
      pending.setLength(0);
    } catch (IOException e) {
      Log.e("Logger", "flushLogs", e);
    }
  }

  public static void exit(int status) {
    flushLogs();
    System.exit(status);
  }

  private static synchronized void keep(String level, String tag, String msg, Throwable tr) {
    if (logFile == null) {
      return;
    }
    pending.append(level).append('/').append(tag).append(": ").append(msg).append('\n');
    if (tr != null) {
      StringWriter trace = new StringWriter();
      tr.printStackTrace(new PrintWriter(trace));
      pending.append(trace);
    }
  }
}
