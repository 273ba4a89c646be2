package com.valmelix.locksmith;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valmelix.logger.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the installed packages signed with locksmith's signature.
 */
public final class SignatureVerifier2 {

  private static final String TAG = "FPSig2";

  private SignatureVerifier2() { }

  /**
   * Names of the installed packages, other than locksmith itself, whose single signature is
   * locksmith's.
   */
  public static Set getKnownPackages() {
    final Set known = new HashSet();
    final PackageManager pm = LockSmithWrapper.appContext.getPackageManager();
    for (final PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
      if (!"com.valmelix.locksmith".equals(pi.packageName)
          && pi.signatures != null && pi.signatures.length == 1
          && SignatureVerifier.verifySignature(LockSmithWrapper.appContext, pi.signatures[0])) {
        known.add(pi.packageName);
      }
    }
    Logger.d(TAG, "Known packages: " + known);
    return known;
  }

}
