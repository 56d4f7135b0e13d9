/*
 * Static crypto helpers: an HMAC-SHA256 signature returned as Base64, a decoder that pulls the
 * JSON payload out of a three-part dot-separated auth token, and AES-CBC encryption and decryption
 * of strings. The AES key and IV are both derived from the device UUID supplied by Configuration
 * and are cached in static fields on first use. As a result, encrypt and decrypt agree only while
 * they read the same cached values. Failures inside these methods are logged and turned into a
 * null result rather than thrown.
 */
package it.minnow.foldr.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CryptUtils {
    /**
     * CBC with PKCS5 padding rounds each plaintext up to a multiple of 16 bytes, so a 5-byte
     * string encrypts to 16 bytes and a 16-byte string to 32, because a full block of padding is
     * added.
     */
    private static final String encryptionCipher = "AES/CBC/PKCS5PADDING";
    private static final String utf8CharsetName = "UTF-8";
    private static final String hmacCipherName = "HmacSHA256";

    /**
     * Both data and key are used as UTF-8 bytes. The 32-byte HMAC-SHA256 output always
     * Base64-encodes to 44 characters with no line breaks. A null data or key throws inside the
     * try and yields null.
     */
    public static String base64HMac(String data, String key) {

        String result = null;
        try {

            // get an hmac_sha256 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(utf8CharsetName), hmacCipherName);

            // get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(hmacCipherName);
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes(utf8CharsetName));

            // base64-encode the hmac
            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);

        } catch (Exception e) {
            Logger.e("Foldr", "CryptUtils: failed to encode signature. Error=" + e);
        }

        return result;
    }


    //
    // Decode authToken to reveal the json string containing items that may be of use, eg exp
    //

    public static JSONObject decodeAuthToken(String authToken) {

        // TextUtils.isEmpty covers both null and the empty string, so neither reaches split().
        if (TextUtils.isEmpty(authToken)) {
            Logger.e("Foldr", "CryptUtils: Cannot decode null authToken");
            return null;
        }

        // split takes a regex, hence the escaped dot, and it drops trailing empty strings, so
        // "a.b." counts as two parts and is rejected. Only the middle segment is decoded; the
        // other two are not inspected here.
        String[] split = authToken.split("\\.");
        if (split.length != 3) {
            Logger.e("Foldr", "CryptUtils: Cannot decode invalid authToken");
            return null;
        }

        // Invalid Base64 in the segment, which gives null, and an empty decoded payload are both
        // treated as failure.
        String payloadString = decodeBase64String(split[1]);
        if (TextUtils.isEmpty(payloadString)) {
            Logger.e("Foldr", "CryptUtils: Failed to decode authToken");
            return null;
        }

        return JSONUtils.fromString(payloadString);
    }

    //
    // AES symmetric key encryption
    //

    private static SecretKeySpec _secretKey;
    /**
     * Both fields are filled on the first successful derivation and are never reset, so a later
     * change of the device UUID has no effect on them for the life of the process.
     */
    private static IvParameterSpec _ivKey;

    /**
     * Encrypts the UTF-8 bytes of data with the cached key and IV and returns the ciphertext as
     * unwrapped Base64. Null data throws inside the try and returns null.
     */
    public static String encrypt(Context context, String data) {

        String result = null;

        try {

            SecretKeySpec secretKey = getSecretKey(context);
            // The key and IV getters swallow their own errors and return null. These checks turn
            // that null into an exception, so it reaches the single catch below.
            if (secretKey == null) {
                throw new Exception("invalid secret key");
            }

            IvParameterSpec iv = getIVKey(context);
            if (iv == null) {
                throw new Exception("invalid IV key");
            }

            // A fresh Cipher is made per call because Cipher objects carry state, so concurrent
            // calls do not share one.
            Cipher cipher = Cipher.getInstance(encryptionCipher);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            byte[] encrypted = cipher.doFinal(data.getBytes(utf8CharsetName));

            result = Base64.encodeToString(encrypted, Base64.NO_WRAP);

        } catch (Exception e) {
            Logger.e("Foldr", "CryptUtils: failed to encrypt(). Error=" + e);
        }

        return result;
    }

    /**
     * Reverses encrypt and expects unwrapped Base64 of ciphertext made with the same derived key
     * and IV. Malformed Base64 or a padding mismatch from a different key throws, and the method
     * returns null.
     */
    public static String decrypt(Context context, String data) {

        String result = null;

        try {

            SecretKeySpec secretKey = getSecretKey(context);
            if (secretKey == null) {
                throw new Exception("invalid secret key");
            }

            IvParameterSpec iv = getIVKey(context);
            if (iv == null) {
                throw new Exception("invalid IV key");
            }

            Cipher cipher = Cipher.getInstance(encryptionCipher);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            byte[] decodedValue = Base64.decode(data, Base64.NO_WRAP);
            byte[] decryptedVal = cipher.doFinal(decodedValue);

            result = new String(decryptedVal);

        } catch (Exception e) {
            Logger.e("Foldr", "CryptUtils: failed to decrypt(). Error=" + e);
        }

        return result;
    }

    //
    // Utility functions
    //

    private static String decodeBase64String(String base64String) {

        // Returns null instead of throwing when the input is null or not valid Base64.
        String result = null;

        try {

            // Tokens carry base64url ('-', '_'); mapped to the standard alphabet, both forms decode
            byte[] decodedBytes = android.util.Base64.decode(base64String.replace('-', '+').replace('_', '/').getBytes(utf8CharsetName), Base64.NO_WRAP);

            result = new String(decodedBytes);

        } catch (Exception e) {
            Logger.e("Foldr", "CryptUtils: failed to decode base64 string. Error=" + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * The key is the SHA-256 of "uuid/uuid" cut to its first 16 bytes, giving an AES-128 key: of
     * the 32-byte digest, bytes 0 to 15 are kept.
     */
    private static SecretKeySpec getSecretKey(Context context) {

        SecretKeySpec result = null;

        try {

            // A failed attempt leaves _secretKey null, so the next call tries the derivation
            // again.
            if (_secretKey == null) {

                String deviceUuid = Configuration.getDeviceUuid(context);

                // With a null UUID, String.format writes "null/null", so a key is still produced.
                // getIVKey throws on the same null and returns no IV.
                byte[] valueToHash = String.format("%s/%s", deviceUuid, deviceUuid).getBytes(utf8CharsetName);
                byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(valueToHash), 16);
                _secretKey = new SecretKeySpec(key, "AES");
            }

            result = _secretKey;

        } catch (Exception e) {
            Logger.w("Foldr", "CryptUtils: Failed to create secret key. Error=" + e);
        }

        return result;
    }

    /**
     * The IV is the SHA-256 of the bare UUID cut to 16 bytes, the AES block size that CBC
     * requires. Hashing the UUID alone, rather than "uuid/uuid", gives a value different from the
     * key.
     */
    private static IvParameterSpec getIVKey(Context context) {
        IvParameterSpec result = null;

        try {

            if (_ivKey == null) {
                String deviceUuid = Configuration.getDeviceUuid(context);

                byte[] valueToHash = deviceUuid.getBytes(utf8CharsetName);
                byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(valueToHash), 16);
                _ivKey = new IvParameterSpec(key);
            }

            result = _ivKey;

        } catch (Exception e) {

            Logger.w("Foldr", "CryptUtils: Failed to create IV key. Error=" + e);
        }

        return result;
    }

}
