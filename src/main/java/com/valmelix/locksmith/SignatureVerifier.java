/*
 * Checks a signature passed in by the caller against the signature of the installed
 * com.valmelix.locksmith package, returning false when that package is not installed.
 */
package com.valmelix.locksmith;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.valmelix.logger.Logger;

public final class SignatureVerifier {

  private static final String TAG = "FPSig";

  private SignatureVerifier() { }

  /**
   * Verifies that the given signature is the same as locksmith's signature.
   */
  public static boolean verifySignature(final Context context,
                                      final Signature signature) {

    boolean good = false;
    try {
      final PackageManager pm = context.getPackageManager();
      final PackageInfo pi = pm.getPackageInfo(
          "com.valmelix.locksmith",
          PackageManager.GET_SIGNATURES);
      // Exactly one signer is required. A package with several signatures fails even if one of
      // them matches.
      if (pi.signatures.length != 1) {
        good = false;
      } else {
        good = pi.signatures[0].equals(signature);
      }
    } catch (final PackageManager.NameNotFoundException ex) {
      Logger.d(TAG, "LockSmith signature could not be retrieved");
      good = false;
    }

    return good;
  }

}
