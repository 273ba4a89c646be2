package com.valmelix.logger;

/**
 * Default handler installed at start: logs the exception, writes the log file, then hands on to
 * the handler that was the default before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Logger.printStackTrace(ex);
    Logger.flushLogs();
    if (previous != null) {
      previous.uncaughtException(thread, ex);
    }
  }
}
