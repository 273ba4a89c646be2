/*
 * Maps a content URI back to a real file using the path roots that a FileProvider declares in its
 * manifest meta-data. getFileForUri reads the roots for the URI's authority on every call and
 * picks the root named by the first path segment. It resolves the rest of the path under that root
 * to a canonical file and returns null unless the result stays inside the root. Root parsing turns
 * each recognised XML tag into a canonical directory keyed by its name attribute, and any parse
 * failure yields no roots at all.
 */
package com.valmelix.locksmith;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class FileProviderHelper {

  private static final String TAG = "FileProviderHelper";
  private static final File ROOT = new File("/");

  private FileProviderHelper() { }

  static File getFileForUri(final Context context, final Uri uri) {
    File fullOriginalFile;
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      fullOriginalFile = null;
    } else {
      final HashMap<String, File> mRoots = parseRoots(context, uri.getAuthority());
      if (mRoots.isEmpty()) {
        fullOriginalFile = null;
      } else {
        // Parse out root and path
        String path = uri.getEncodedPath();
        // The encoded path has the form /tag/rest. For /docs/a%20b.txt the second slash is at
        // index 5, so the tag is docs and the decoded rest is a b.txt. A path with no second
        // slash, such as /docs, gives null.
        final int splitIndex = path.indexOf('/', 1);
        if (splitIndex < 0) {
          return null;
        }
        final String tag = Uri.decode(path.substring(1, splitIndex));
        path = Uri.decode(path.substring(splitIndex + 1));

        final File root = mRoots.get(tag);
        if (root == null) {
          fullOriginalFile = null;
        } else {
          final File file = new File(root, path);
          try {
            fullOriginalFile = file.getCanonicalFile();
          } catch (final IOException e) {
            Logger.e(TAG, "Failed to resolve canonical path for " + file);
            return null;
           }
          // Containment is checked on canonical paths against the root plus a trailing separator.
          // With root /data/files, a URI that resolves through .. to /data/x is rejected, and a
          // sibling such as /data/filesX fails the prefix test.
          final String rootPath = root.getPath().endsWith(File.separator)
              ? root.getPath() : root.getPath() + File.separator;
          if (!fullOriginalFile.getPath().equals(root.getPath())
              && !fullOriginalFile.getPath().startsWith(rootPath)) {
            Logger.e(TAG, "Resolved path jumped beyond configured root");
            fullOriginalFile = null;
          }
        }
      }
    }
    return fullOriginalFile;
  }

  private static HashMap<String, File> parseRoots(final Context context,
                                            final String authority) {
    final HashMap<String, File> ret;
    try {
      ret = parseRootsXml(context, authority);
    } catch (final Exception e) {
      Logger.e(TAG, "parseRoots failed to parse xml", e);
      return new HashMap<String, File>();
     }
    return ret;
  }

  private static HashMap<String, File> parseRootsXml(final Context context,
                                               final String authority)
    throws IOException, XmlPullParserException {
    final HashMap<String, File> mRoots = new HashMap<String, File>();

    final ProviderInfo info = context.getPackageManager().resolveContentProvider(
        authority, PackageManager.GET_META_DATA);

    final XmlResourceParser in;

    in = info.loadXmlMetaData(context.getPackageManager(),
        "android.support.FILE_PROVIDER_PATHS");
    if (in != null) {
      try {
      while (true) {
        final int type = in.next();
        if (type == XmlPullParser.END_DOCUMENT) {
          break;
        }
        // Only start tags matter. A tag outside the five known names leaves target null and is
        // ignored, and a missing path attribute makes the root the base directory itself, because
        // joinPaths skips null segments.
        if (type == XmlPullParser.START_TAG) {
          final String tag = in.getName();

          final String name = in.getAttributeValue(null, "name");
          final String path = in.getAttributeValue(null, "path");

          File target = null;

          if ("root-path".equals(tag)) {
            target = joinPaths(FileProviderHelper.ROOT, path);
          } else if ("files-path".equals(tag)) {
            target = joinPaths(context.getFilesDir(), path);
          } else if ("cache-path".equals(tag)) {
            target = joinPaths(context.getCacheDir(), path);
          } else if ("external-path".equals(tag)) {
            target = joinPaths(Environment.getExternalStorageDirectory(), path);
          } else if ("external-files-path".equals(tag)) {
            target = joinPaths(AppStorage.getExternalFilesDir(context, null).getFile(), path);
          }

          if (target != null) {
            addRoot(mRoots, name, target);
          }
        }
      }
      } finally {
        in.close();
      }
    }

    return mRoots;
  }

  private static void addRoot(final HashMap<String, File> mRoots,
                              final String name, final File root) {
    // A root without a name can never match a URI tag, so it is skipped. A repeated name replaces
    // the earlier root.
    if (TextUtils.isEmpty(name)) {
      Logger.e(TAG, "Name must not be empty");
      return;
    }

    // Resolve to canonical path
    final File canonicalFile;
    try {
      // Storing the canonical form lets getFileForUri compare it directly with the canonical
      // requested file.
      canonicalFile = root.getCanonicalFile();
    } catch (final IOException e) {
      Logger.e(TAG, "Failed to resolve canonical path for " + root, e);
      return;
    }

    mRoots.put(name, canonicalFile);
  }

  private static File joinPaths(final File base, final String... paths) {
    File cur = base;
    for (int i=0; i<paths.length; i++) {
      final String nextPath = paths[i];
      if (nextPath != null) {
        cur = new File(cur, nextPath);
      }
    }
    return cur;
  }

}
