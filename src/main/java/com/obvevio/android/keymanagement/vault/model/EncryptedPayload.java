/*
 * Holds the ciphertext and nonce as Base64 text, with labels for the cipher and padding, as a JSON
 * model. encrypt draws a fresh 12-byte nonce from SecureRandom and tags the result "GCM" with
 * padding "None". decrypt reverses this and parses the plaintext as UTF-16LE JSON into the
 * requested model class. decryptRaw returns the plain bytes. All three hand the cipher work to
 * CryptoUtil.runCipher with the key, the nonce and a null last argument, and a null result from it
 * becomes a null return.
 */
package com.obvevio.android.keymanagement.vault.model;

import android.util.Base64;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import com.crypto.aes.util.CryptoUtil;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

public class EncryptedPayload implements JsonModel, Serializable {

    private EncryptedPayload() {
    }

    @JsonName(value = "encryptedData")
    private String encryptedData;
    @JsonName(value = "nonce")
    private String nonce;
    @JsonOptional
    @JsonName(value = "cipherType")
    private String cipherType;
    @JsonOptional
    @JsonName(value = "paddingType")
    private String paddingType;
    @JsonOptional
    @JsonName(value = "extraAuthenticationData")
    private String extraAuthenticationData;

    private EncryptedPayload(String encryptedData, String nonce, String cipherType, String paddingType) {
        this.encryptedData = encryptedData;
        this.nonce = nonce;
        this.cipherType = cipherType;
        // A payload labelled "CBC" is refused with an IllegalStateException. encrypt always passes
        // "GCM".
        if (cipherType.equals("CBC")) {
            throw new IllegalStateException();
        }
        this.paddingType = paddingType;
        extraAuthenticationData = "";
    }

    public static EncryptedPayload encrypt(byte[] contents, byte[] aesKey) {
        byte[] nonce = new byte[12];
        // A new nonce is drawn on each call, so encrypting the same contents twice gives different
        // output.
        new SecureRandom().nextBytes(nonce);
        byte[] rawOutput = CryptoUtil.runCipher(aesKey, Cipher.ENCRYPT_MODE, contents, nonce, null);
        if (rawOutput == null) {
            return null;
        }
        String encodedNonce = Base64.encodeToString(nonce, Base64.DEFAULT);
        String encodedData = Base64.encodeToString(rawOutput, Base64.DEFAULT);
        return new EncryptedPayload(encodedData, encodedNonce, "GCM", "None");
    }

    public <T extends JsonModel> T decrypt(byte[] aesKey, Class<T> tClass) throws JSONException {
        byte[] rawData = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] nonceData = Base64.decode(nonce, Base64.DEFAULT);
        byte[] rawJson = CryptoUtil.runCipher(aesKey, Cipher.DECRYPT_MODE, rawData, nonceData, null);
        if (rawJson == null) {
            return null;
        }
        // The plaintext is read as UTF-16LE, matching how VaultObject.Builder encodes its JSON
        // before encrypting it.
        String json = new String(rawJson, StandardCharsets.UTF_16LE);
        return JsonMapper.fromJson(new JSONObject(json), tClass);
    }

    public byte[] decryptRaw(byte[] aesKey) {
        byte[] rawData = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] nonceData = Base64.decode(nonce, Base64.DEFAULT);
        return CryptoUtil.runCipher(aesKey, Cipher.DECRYPT_MODE, rawData, nonceData, null);
    }
}
