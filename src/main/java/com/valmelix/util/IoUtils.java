package com.valmelix.util;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for files, streams, sockets and bundles; the private constructor keeps the class
 * from being instantiated.
 */
public final class IoUtils {

  private IoUtils() { }

  /**
   * Deletes a file or directory and all contents recursively. Returns the
   * result of deleting {@code file} itself, or true if a directory's
   * contents could not be listed.
   */
  public static boolean deleteRecursively(File file) {
    // exists() is checked first, so a missing path goes straight to delete(), which then returns
    // false.
    final boolean isDirectory = file.exists() && file.isDirectory();
    if (isDirectory) {
      final File[] files = file.listFiles();
      // listFiles() returns null on an I/O error or missing permission; the directory is then left
      // in place and still reported as deleted.
      if (files == null) {
        return true;
      }
      for (final File child : files) {
        // Child results are ignored; a surviving child makes the final delete() of the non-empty
        // directory return false.
        deleteRecursively(child);
      }
    }
    return file.delete();
  }

  /** Deletes the log files in {@code dir} last written more than a week ago. */
  public static void deleteOldLogs(File dir) {
    final File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    final long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
    for (final File file : files) {
      if (file.lastModified() < oldest) {
        file.delete();
      }
    }
  }

  /**
   * Skips {@code byteCount} bytes from the {@code InputStream}, calling
   * {@link InputStream#skip} until that many bytes have been skipped.
   */
  public static long skipFully(final InputStream inputStream,
                               final long byteCount)
    throws IOException {
    // InputStream.skip may skip fewer bytes than requested, so the remainder is requested again
    // until the total reaches byteCount.
    long skipped = inputStream.skip(byteCount);
    while (skipped < byteCount) {
      skipped += inputStream.skip(byteCount - skipped);
    }
    return skipped;
  }

  /**
   * Returns true for null or a clean close and false only if close() threw; the exception itself
   * is discarded. The overloads below follow the same rule.
   */
  public static boolean closeQuietly(final ServerSocket serverSocket) {
    boolean success = true;
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (final IOException ex) {
        success = false;
      }
    }
    return success;
  }

  public static boolean closeQuietly(final Socket socket) {
    boolean success = true;
    if (socket != null) {
      try {
        socket.close();
      } catch (final IOException ex) {
        success = false;
      }
    }
    return success;
  }

  public static boolean closeQuietly(final ParcelFileDescriptor pfd) {
    boolean success = true;
    if (pfd != null) {
      try {
        pfd.close();
      } catch (final IOException ex) {
        success = false;
      }
    }
    return success;
  }

  /**
   * Socket, ServerSocket and ParcelFileDescriptor arguments bind to their more specific overloads
   * at compile time, not to this one.
   */
  public static boolean closeQuietly(final Closeable closeable) {
    boolean success = true;
    if (closeable != null) {
      try {
        closeable.close();
      } catch (final IOException ex) {
        success = false;
      }
    }
    return success;
  }

  /**
   * Returns false if interrupted; catching InterruptedException leaves the thread's interrupt
   * status cleared.
   */
  public static boolean sleep(final long time, final TimeUnit timeUnit) {
    boolean success = false;
    try {
      timeUnit.sleep(time);
      success = true;
    } catch (final InterruptedException ex) {
      success = false;
    }
    return success;
  }

  /**
   * A null bundle yields null.
   */
  public static PersistableBundle toPersistableBundle(final Bundle bundle) {
    if (bundle == null) {
      return null;
    }
    // Sized to the source bundle so every key fits without growing.
    final PersistableBundle persistableBundle = new PersistableBundle(bundle.size());
    for (String key : bundle.keySet()) {
      Object bundleValue = bundle.get(key);
      if (bundleValue instanceof Integer) {
        persistableBundle.putInt(key, (int) bundleValue);
      } else if (bundleValue instanceof int[]) {
        persistableBundle.putIntArray(key, (int[]) bundleValue);
      } else if (bundleValue instanceof Long) {
        persistableBundle.putLong(key, (long) bundleValue);
      } else if (bundleValue instanceof long[]) {
        persistableBundle.putLongArray(key, (long[]) bundleValue);
      } else if (bundleValue instanceof Double) {
        persistableBundle.putDouble(key, (double) bundleValue);
      } else if (bundleValue instanceof double[]) {
        persistableBundle.putDoubleArray(key, (double[]) bundleValue);
      } else if (bundleValue instanceof String) {
        persistableBundle.putString(key, (String) bundleValue);
      } else if (bundleValue instanceof String[]) {
        persistableBundle.putStringArray(key, (String[]) bundleValue);
      } else if (bundleValue instanceof PersistableBundle) {
        persistableBundle.putPersistableBundle(key,
          (PersistableBundle) bundleValue);
      } else {
        // Any other value type, including a null value or a Boolean, aborts the whole conversion,
        // and no partial bundle is returned.
        throw new IllegalArgumentException("Bad value in PersistableBundle" +
          " key=" + key + " value=" + bundleValue);
      }
    }
    return persistableBundle;
  }

}
