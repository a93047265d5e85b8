/*
 * Builds a fingerprint of a package's signing certificates: each certificate's bytes are hashed
 * with SHA-256 and rendered as lowercase hex, then the hex strings are sorted and joined. Sorting
 * makes the result independent of the order the package manager returns them in; a package with
 * two certificates yields 128 hex characters. Throws if the package is not installed or SHA-256 is
 * unavailable.
 */
package com.obvevio.android.utils.hash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CertificateHasher {
    public static String computeCertHash(Context context, String packageName) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // SHA-256 of every signing certificate, sorted and concatenated
        List<String> signatures = new ArrayList<>(
                packageInfo.signatures.length);
        for (Signature signature: packageInfo.signatures) {
            byte[] byteCert = signature.toByteArray();
            // A fresh digest for each certificate, so no state carries over between them.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(byteCert);
            String certHash = org.bouncycastle.util.encoders.Hex.toHexString(md.digest());
            signatures.add(certHash);
        }
        Collections.sort(signatures);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < signatures.size(); i++) {
            builder.append(signatures.get(i));
        }
        return builder.toString();

    }
}
