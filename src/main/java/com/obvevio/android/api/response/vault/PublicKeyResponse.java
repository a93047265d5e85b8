/*
 * Carries the server's answer to a vault public key lookup and turns its PEM text into an
 * RSAPublicKey when asked. The PEM is parsed with BouncyCastle's PEMParser into a
 * SubjectPublicKeyInfo and converted with JcaPEMKeyConverter. The provider is chosen by Android
 * version.
 */
package com.obvevio.android.api.response.vault;

import android.os.Build;

import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

import java.io.IOException;
import java.io.StringReader;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class PublicKeyResponse extends ApiResponse {
    private static final String TAG = "PublicKeyResponse";

    @SuppressWarnings("unused")
    @JsonOptional
    @JsonName("rsaPublicKey")
    private String rsaPublicKey;

    /**
     * Returns null when the status is negative, the key is missing or the PEM cannot be read or
     * parsed.
     */
    public RSAPublicKey getPublicKey() {

        if (!isSuccess() || rsaPublicKey == null) {
            return null;
        }

        try {
            StringReader pemReader = new StringReader(rsaPublicKey);
            PEMParser pemParser = new PEMParser(pemReader);
            SubjectPublicKeyInfo publicKeyInfo = (SubjectPublicKeyInfo)pemParser.readObject();
            // On Android P and later the converter uses its default provider. Below P it names the
            // BouncyCastle provider "BC" explicitly.
            return (RSAPublicKey)(
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? new JcaPEMKeyConverter() : new JcaPEMKeyConverter().setProvider("BC")).getPublicKey(publicKeyInfo)
            );
        } catch (IOException e) {
            // A read failure is logged and then falls through to the null return below.
            Logger.errorWithThrowable(TAG, "Couldn't decode public key.", e);
        }

        return null;
    }
}
