/*
 * Saves string values in a private SharedPreferences file after AES-CBC encryption and Base64
 * encoding, and reverses both steps on read. The constructor hashes secureKey with SHA-256 into
 * the AES key and takes a fixed IV from a constant. It sets up one cipher for each direction, plus
 * an ECB cipher that is used only when key names are encrypted, which the constructor never
 * enables. putString encrypts and commits, and getString checks that the key exists before
 * decrypting. Every crypto or encoding failure is rethrown as the unchecked
 * SecurePreferencesException.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * 安全键值对存储类
 */
public final class SecurePreferences {

    /**
     * Cipher objects are stateful and reused across calls, so concurrent calls on one instance can
     * interleave.
     */
    private final Cipher encryptCipher;

    private final Cipher decryptCipher;

    private final Cipher keyCipher;

    private final SharedPreferences preferences;

    /**
     * Always set to false by the constructor, so encryptKey returns key names unchanged.
     */
    private final boolean keysEncrypted;

    /**
     * 键值对存储类构造函数
     * @param context 安卓程序上下文
     * @param prefName 存储键值对的文件名字
     * @param secureKey 用于生成加密密钥的字符串
     * @param encryptKeys 是否加密键名（当前忽略，键名始终不加密）
     * @throws SecurePreferencesException
     */
    public SecurePreferences(Context context, String prefName, String secureKey, boolean encryptKeys) {
        try {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The AES block size is 16, so the IV is the first 16 bytes of the constant string.
            int blockSize = encryptCipher.getBlockSize();

            byte[] keyBytes = new byte[blockSize];
            String key = "fldsjfodasjifudslfjdsaofshaufihadsf" ;
            System.arraycopy(key.getBytes(), 0, keyBytes, 0, blockSize);
            
            
            IvParameterSpec ivParameters = new IvParameterSpec(keyBytes);

            MessageDigest digest= MessageDigest.getInstance("SHA-256");
            digest.reset();
            // The 32-byte SHA-256 digest gives an AES-256 key, so instances built from the same
            // secureKey read each other's values and instances built from a different device ID
            // cannot.
            byte[] sha256Bytes = digest.digest(secureKey.getBytes("UTF-8"));
            SecretKeySpec secretKey = new SecretKeySpec(sha256Bytes, "AES/CBC/PKCS5Padding");

            // Both CBC ciphers share the same key and IV; each doFinal returns the cipher to its
            // initialized state, so every value is encrypted independently.
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameters);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameters);
            keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // MODE_PRIVATE restricts the file to this app's user ID.
            preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            keysEncrypted = false;

        } catch (GeneralSecurityException e) {
            throw new SecurePreferencesException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }
    

    /**
     * NO_WRAP keeps the Base64 text on one line, and decryptValue decodes with the same flag.
     */
    private static String encryptString(String data, Cipher cipher) {
        final byte[] bytes;
        try {
            bytes = doCipher(cipher, data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Wraps any doFinal failure, such as a BadPaddingException from data encrypted with a
     * different key, in SecurePreferencesException.
     */
    private static byte[] doCipher(Cipher cipher, byte[] data) {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

    private String encryptKey(String key) {
        return keysEncrypted ? encryptString(key, keyCipher) : key;
    }

    private String decryptValue(String encryptedValue) {
        final byte[] bytes = Base64.decode(encryptedValue, Base64.NO_WRAP);
        final byte[] bytesDecrypted = doCipher(decryptCipher, bytes);
        try {
            return new String(bytesDecrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * 通过键名获取其储存的值
     * @param key 键名
     * @return 返回内容字符串，不存在时返回null
     */
    public final String getString(String key) {
        // contains is checked first so that a missing key returns null instead of decrypting the
        // empty default; a stored value that fails to decrypt throws SecurePreferencesException.
        if (preferences.contains(encryptKey(key))) {
            String secureValueEncoded = preferences.getString(encryptKey(key), "");
            return decryptValue(secureValueEncoded);
        }
        return null;
    }

    /**
     * 保存以 key 为键名的内容值为 value，value 为 null 时删除该键
     * @param key 键名
     * @param value 值
     */
    public final void putString(String key, String value) {
        // commit writes synchronously, and its boolean result is ignored in both branches.
        if (value == null) {
            preferences.edit().remove(encryptKey(key)).commit();
        } else {
            final String encryptedValue = encryptString(value, encryptCipher);
            preferences.edit().putString(encryptKey(key), encryptedValue).commit();
        }
    }

    /**
     * Unchecked, so callers need no throws clauses; the storage constructors shown catch it
     * through their general Exception handlers.
     */
    public static class SecurePreferencesException extends RuntimeException {

        /**
         * 内部错误获取异常类
         * 
         * @param e 捕获的异常对象
         */
        public SecurePreferencesException(Throwable e) {
            super(e);
        }

    }

}
