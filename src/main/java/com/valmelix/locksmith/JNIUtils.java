/*
 * Bridges Java and the native wrapper library. It declares the native entry points, flattens Java
 * collections into the parallel arrays those entry points take, and forwards tunnel and
 * certificate lookups to HttpTunnel and configuration lookups to AppConfigCache. Feature flags are
 * read once from WebViewLoader when the class loads. USE_VFS then picks the path for file access:
 * when it is set, raw reads, writes and data clearing go through native calls, and otherwise
 * through plain java.io. It also decodes POSIX wait status words in Java.
 */
package com.valmelix.locksmith;

import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import com.valmelix.locksmith.tunnel.HttpTunnel;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.StorageSetup;
import com.valmelix.transformer.wrapper.WebViewLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JNIUtils {

  public static final String LOG_TAG = "JNIUtils";

  /**
   * Each flag is fixed when the class initialises, from the WebViewLoader query assigned to it.
   * Later changes in WebViewLoader do not change these values.
   */
  public static final boolean ENABLE_NATIVE_DEBUG =
      WebViewLoader.isLoadDisabled();
  public static final boolean USE_STUB_WRAPPERS =
      WebViewLoader.isInstallDisabled();

  public static final boolean USE_VFS =
      WebViewLoader.isSupported();

  public static final boolean ENABLE_TCP_TUNNEL =
      WebViewLoader.isWebViewEnabled();

  public static final boolean ENABLE_JNI_PATCHING =
      WebViewLoader.isTransformRequired();

  /**
   * This is the OR of the same three queries that set USE_VFS, ENABLE_TCP_TUNNEL and
   * ENABLE_JNI_PATCHING.
   */
  public static final boolean USE_FUNCTION_PATCHING =
      WebViewLoader.isSupported() ||
      WebViewLoader.isWebViewEnabled() ||
      WebViewLoader.isTransformRequired();

  public static final long WRAPPER_VERSION = 1090L;

  private JNIUtils() { }

  public static boolean setupJails(
      final char wrapperSeparator,
      final Map<String, StorageSetup.VfsMount> appVfsMountMap,
      final Map<String, String> appPathTranslationMap,
      final Set<String> appPackageNames) {

    // The maps are copied so the extra mounts added below never reach the caller's maps.
    final Map<String, StorageSetup.VfsMount> vfsMountMap = new HashMap(appVfsMountMap);
    final Map<String, String> pathTranslationMap = new HashMap(appPathTranslationMap);

    // With USE_VFS, system directories and this package's own data directory are mounted and
    // translated onto themselves. This overrides any caller entry with the same key.
    if (USE_VFS) {
      vfsMountMap.put("/sys", new StorageSetup.VfsMount("/sys"));
      pathTranslationMap.put("/sys", "/sys");
      vfsMountMap.put("/proc", new StorageSetup.VfsMount("/proc"));
      pathTranslationMap.put("/proc", "/proc");
      vfsMountMap.put("/etc", new StorageSetup.VfsMount("/etc"));
      pathTranslationMap.put("/etc", "/etc");
      vfsMountMap.put("/dev", new StorageSetup.VfsMount("/dev"));
      pathTranslationMap.put("/dev", "/dev");
      vfsMountMap.put("/data/local/tmp", new StorageSetup.VfsMount("/data/local/tmp", "/data/local/tmp", true, false));
      pathTranslationMap.put("/data/local/tmp", "/data/local/tmp");
      vfsMountMap.put("/vendor", new StorageSetup.VfsMount("/vendor"));
      pathTranslationMap.put("/vendor", "/vendor");

      vfsMountMap.put("/data/data/com.valmelix.locksmith", new StorageSetup.VfsMount("/data/data/com.valmelix.locksmith"));
      pathTranslationMap.put("/data/data/com.valmelix.locksmith", "/data/data/com.valmelix.locksmith");

    }

    // The mount arrays are parallel: index i of the keys, target paths and read-only flags all
    // come from the same map entry, in HashMap iteration order. The translation arrays have their
    // own length and order, so index i there need not name the same key as index i in the mount
    // arrays.
    final String[] fsFileVfsKeys   = new String[vfsMountMap.size()];
    final String[] fsFileVfsValues = new String[vfsMountMap.size()];
    final String[] fsFileVfsKeys2  = new String[pathTranslationMap.size()];
    final String[] fsFileVfsValues2= new String[pathTranslationMap.size()];
    final boolean[] fsIsReadOnly   = new boolean[vfsMountMap.size()];
    {
      int i = 0;
      for (Map.Entry<String, StorageSetup.VfsMount> mount : vfsMountMap.entrySet()) {
        fsFileVfsKeys  [i] = mount.getKey();
        fsFileVfsValues[i] = mount.getValue().targetPath;
        fsIsReadOnly   [i] = mount.getValue().readOnly;
        i++;
      }
    }
    {
      int i = 0;
      for (Map.Entry<String, String> translation : pathTranslationMap.entrySet()) {
        fsFileVfsKeys2   [i] = translation.getKey();
        fsFileVfsValues2 [i] = translation.getValue();
        i++;
      }
    }
    final String[] pkgNames = new String[appPackageNames.size()];
    {
      int i = 0;
      for (String pkgName : appPackageNames) {
        pkgNames[i] = pkgName;
        i++;
      }
    }

    // Java resolves this call to the native overload because every argument after the separator is
    // an array.
    final boolean didSetupJails =
        JNIUtils.setupJails( // native overload
          wrapperSeparator,
          fsFileVfsKeys,
          fsFileVfsValues,
          fsFileVfsKeys2,
          fsFileVfsValues2,
          pkgNames,
          fsIsReadOnly);

    return didSetupJails;
  }

  public static HashMap getTcpTunnelingRuleInfo(String host, int port, boolean isHttps) {
    return HttpTunnel.getTcpTunnelingRuleInfo(host, port, isHttps);
  }

  public static String getSentryQueryParams(String keyHash) {
    return HttpTunnel.getSentryQueryParams(keyHash);
  }
  
  public static byte[] getSentryCert(long retries) {
    return HttpTunnel.getSentryCert(retries);
  }

  public static HashMap getInnerTunnelCertInfo(String hostName) {
    return HttpTunnel.getInnerTunnelCertInfo(hostName);
  }
  
  /**
   * Only the first column of the first row is read, as a semicolon-separated list. Each item is
   * trimmed and compared case-sensitively with hostName, so for "alpha ; beta" the host beta gives
   * true and Beta gives false.
   */
  public static boolean checkTunnelInTunnel(final String hostName) {
    // A null or empty host name returns false before the provider is queried.
    if (hostName == null || hostName.length() <= 0) {
      return false;
    }

    final Cursor esCursor = LockSmithWrapper.appContext.getContentResolver().query(LockSmithWrapper.ES_CERT_AUTH_URI, new String[] { LockSmithWrapper.appContext.getPackageName() }, null, null, null);
    if (esCursor == null) {
      Logger.d(LOG_TAG, "Did not receive cert based auth services."); 
      return false;
    }
    boolean tunnelInTunnel = false;
    if (esCursor.moveToFirst()) {
      String serviceNames = esCursor.getString(0);
      if (serviceNames != null) {
        String[] individualServices = serviceNames.split(";");
        if (individualServices != null) {
          for (String serviceName: individualServices) {
            if (serviceName.trim().equals(hostName)) {
              tunnelInTunnel = true;
              break;
            }
          }
        }
      }
    } else {
      Logger.d(LOG_TAG, "Failed to retrieve cert based auth services.");
    }
    esCursor.close();
    return tunnelInTunnel;
  }
  
  /**
   * Returns -1 when the cached config has no MI_AC_TCP_IDLE_TIMEOUT_MS entry. A value that is
   * present but not numeric makes Integer.parseInt throw NumberFormatException to the caller.
   */
  public static int queryTCPIdleTimeout() {
    String tcpTimeoutString = (String) AppConfigCache.getCached().get("MI_AC_TCP_IDLE_TIMEOUT_MS");
    if (tcpTimeoutString == null) {
      return -1;
    } else {
      int timeoutValue = Integer.parseInt(tcpTimeoutString);
      return timeoutValue;
    }
  }

  public static HashMap getCachedAppConfig() {
    return AppConfigCache.getCached();
  }

  /**
   * Emulates Glibc's WEXITSTATUS macro, that is, if the process exits normally
   * (i.e. WIFEXITED), this should return the lowest 8 bits of the exit code.
   * Pre-condition: WIFEXITED(status)==true (You should verify this).
   */
  public static int WEXITSTATUS(int status) {
    // Bits 8 to 15 of the status hold the exit code, so status 0x0300 gives 3.
    final int ret = (status & 0x0000ff00) >> 8;

    return ret;
  }

  /**
   * Emulates Glibc's WTERMSIG macro, that is, if the process is terminated by
   * a signal (i.e. WIFSIGNALED), this should return the signal number.
   * Pre-condition: WIFSIGNALED(status) == true  (You should verify this.)
   */
  public static int WTERMSIG(int status) {
    // The low seven bits hold the terminating signal, so status 0x0009 gives 9, which equals
    // SIGKILL.
    return status & 0x7f;
  }

  /**
   * Emulates Glibc's WSTOPSIG macro, that is, if the process stops normally
   * (i.e. WIFSTOPPED), this should return the lowest 8 bits of the exit code.
   * Pre-condition: WIFSTOPPED(status) == true (You should verify this.)
   */
  public static int WSTOPSIG(int status) {
    return WEXITSTATUS(status);
  }

  public static boolean WIFEXITED(int status) {
    return (WTERMSIG(status) == 0);
  }

  public static boolean WIFSTOPPED(int status) {
    // All seven low bits set marks a stopped child, and WSTOPSIG then reads the stop signal from
    // bits 8 to 15. For example, 0x137f is stopped by signal 19.
    return (WTERMSIG(status) == 127);
  }

  public static boolean WIFSIGNALED(int status) {
    // Adding one before masking maps 127 to 0, so an exit (0) and a stop (127) both give a value
    // below 2. Status 9 gives 10 and counts as signaled, while 0 gives 1 and 127 gives 0, so
    // neither of those counts.
    return (WTERMSIG(status + 1) >= 2);
  }

  public static final native void loadWrapper(String path);
  public static final native void loadLibraryWrapper(String path);
  public static final native boolean setupJails(
      final char wrapperSeparator,
      final String[] fsFileVfsKeys,
      final String[] fsFileVfsValues,
      final String[] fsFileVfsKeys2,
      final String[] fsFileVfsValues2,
      final String[] pkgNames,
      final boolean[] fsIsReadOnly);
  public static final native boolean setupVFSJails(
      final String vfsName,
      final String vfsRootDirectory,
      final String[] fileVfsKeys,
      final String fileVfsValue);
  public static final native boolean transformLib(
      final String patchName,
      final String lockSmithBoxDirectory);
  public static final native boolean wrapNativeFunctions(
      boolean enableDebug,
      boolean enableFnPatching);
  public static final native boolean initKey(byte[] key, int nonce, int count);
  public static final native boolean initKey(byte[] key, int nonce);
  public static final native boolean removePackage(String pkgName);
  public static final native boolean addPackage(String pkgName);
  public static final native boolean addReadOnlyPackage(String pkgName);
  public static final native void fpkill(int pid, int signal)
      throws IOException;
  public static final native int fpwaitpid(
      int pid,
      final MutableInt status,
      int flags)
      throws IOException;
  public static final native int executeProcess(
      final String[] scriptPath,
      final String[] scriptEnv,
      final String command,
      final ParcelFileDescriptor[] primaryPty,
      final ParcelFileDescriptor[] controlPty,
      final ParcelFileDescriptor[] killerPty,
      final boolean hasTerm);
  public static final native void setTraceLogging(boolean enable);
  public static native boolean nativeSetupSentryCerts(byte[] cert, byte[] key,
      boolean isProduction);
  public static native void disableCaching();
  public static native void disableLazyLoad();
  public static native String getRealPath(String fdesPath);

  private static final native boolean fnPatchBypassRawWrite(String path, byte[] bytes);
  private static final native byte[] fnPatchBypassRawRead(String path);
  private static final native boolean fnPatchBypassClearData(String appDirectory);

  /**
   * These match the Linux SIGKILL signal number and the waitpid WNOHANG flag.
   */
  public static final int SIGKILL     = 9;
  public static final int WNOHANG     = 1;

  public static byte[] rawRead(final String path) {
    byte[] ret = null;
    if (USE_VFS) {
      ret = fnPatchBypassRawRead(path);
    } else {
      try {
        final FileInputStream fis = new FileInputStream(path);
        try {
        final long len = fis.getChannel().size();
        // A file longer than Integer.MAX_VALUE bytes cannot fit in a Java array, so it ends in a
        // RuntimeException rather than null.
        if (len > 0x7fffffff) {
          fis.close();
          throw new RuntimeException("rawRead doesn't support huge files!");
        }
        ret = new byte[(int) len];
        int off = 0;
        // read may return fewer bytes than asked for, so the loop keeps reading at the current
        // offset. Reaching end of stream before the array is full, as when the file shrinks
        // meanwhile, throws a RuntimeException. A zero-length file yields an empty array.
        while (off<ret.length) {
          final int r = fis.read(ret, off, ret.length-off);
          if (r<=0) {
            fis.close();
            throw new RuntimeException(
                "Weird error or race condition while reading in rawRead!");
          }
          off += r;
        }
        fis.close();
        } finally {
          fis.close();
        }
      } catch (final IOException e) {
        // Only an IOException, such as a missing or unreadable file, becomes a null result. The
        // RuntimeExceptions above propagate to the caller.
        ret = null;
      }
    }
    return ret;
  }

  public static boolean rawWrite(final String path, final byte[] bytes) {
    boolean res = false;
    if (USE_VFS) {
      res = fnPatchBypassRawWrite(path, bytes); // native call
    } else {
      try {
        // FileOutputStream creates the file or truncates an existing one, so bytes replace the
        // whole contents. Any IOException gives false.
        final FileOutputStream fos = new FileOutputStream(path);
        try {
          fos.write(bytes);
        } finally {
          fos.close();
        }
        res = true;
      } catch (final IOException e) {
        e.printStackTrace();
        res = false;
      }
    }
    return res;
  }

  public static boolean clearData(final String path) {
    if (JNIUtils.USE_VFS) {
      return fnPatchBypassClearData(path);// native call
    } else {
      // The path is treated as the root, so the directory itself survives and only its contents
      // are removed.
      return recClearData(new File(path), true);
    }
  }

  /**
   * Stops at the first failure and returns false, leaving the remaining entries in place. A link
   * below the root is deleted as a file, so nothing outside the cleared tree is touched.
   */
  private static boolean recClearData(final File directory, final boolean rootDir) {
    // The root is listed even when it is itself a link, so a linked root has its target's contents
    // cleared.
    if (directory.isDirectory() && (rootDir || !isSymlink(directory))) {
      final File[] fileArray = directory.listFiles();
      if (fileArray == null) {
        Logger.d(LOG_TAG, "clearDir: listFiles is null: " + directory);
        return false;
      }
      for (final File child : fileArray) {
        // Only the root's direct lib entry is spared. A lib directory deeper down is cleared like
        // any other entry.
        if (rootDir && child.getName().equals("lib")) {
          continue;
        }
        if (!recClearData(child, false)) {
          return false;
        }
      }
    }
    // Everything below the root is deleted; the root itself is kept
    if (rootDir) {
      return true;
    } else {
      // A directory's children are already gone by this point, so delete can succeed. For a plain
      // file or a link, this removes just that entry.
      final boolean ret = directory.delete();
      if (!ret) {
        Logger.d(LOG_TAG, "failed to delete file/directory: " + directory);
      }
      return ret;
    }
  }

  private static boolean isSymlink(final File file) {
    try {
      // Only the parent is canonicalised, so the last segment stays as written. If resolving that
      // segment as well changes the path, the segment is a link. With parent /a linking to /b and
      // child c linking to /d, inRealParent is /b/c while its canonical form is /d, so the result
      // is true.
      final File inRealParent = new File(file.getParentFile().getCanonicalFile(), file.getName());
      return !inRealParent.getCanonicalFile().equals(inRealParent.getAbsoluteFile());
    } catch (final IOException ex) {
      // When resolution fails the entry is treated as a link, so recClearData deletes it without
      // descending into it.
      return true;
    }
  }

  /**
   * Type of the status argument that fpwaitpid takes.
   */
  public static final class MutableInt {

    public final int value;

    public MutableInt(final int value) {
      this.value = value;
    }

  }

}
