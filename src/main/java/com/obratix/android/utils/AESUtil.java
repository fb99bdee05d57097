/*
 * Encrypts UTF-8 text with AES in CBC mode to an uppercase hex string, and decrypts that hex back
 * to text, using a fixed IV and the caller's key. encrypt pads, ciphers and hex-encodes through
 * parseByte2HexStr; decrypt hex-decodes through parseHexStr2Byte, deciphers and unpads. The key
 * string's default-charset bytes must number 16, 24 or 32, or cipher init throws
 * InvalidKeyException.
 */
package com.obratix.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

	/**
	 * 字节数组转16进制字符串
	 * 
	 * @param buf
	 * @return
	 */
	public static String parseByte2HexStr(byte buf[]) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xFF maps negative bytes to 00-FF, and single digits are left-padded:
			// byte -1 gives "FF" and byte 10 gives "0A".
			String hex = Integer.toHexString(buf[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * 16进制字符串转字节数组
	 * 
	 * @param hexStr
	 * @return 空字符串时返回null
	 */
	public static byte[] parseHexStr2Byte(String hexStr) {
		// Empty input returns null rather than an empty array.
		if (hexStr.length() < 1)
			return null;
		// The length is halved, so an odd trailing character is ignored: "ABC" gives the single
		// byte 0xAB. A non-hex character throws NumberFormatException.
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < hexStr.length() / 2; i++) {
			int high = Integer.parseInt(hexStr.substring(i * 2, i * 2 + 1), 16);
			int low = Integer.parseInt(
					hexStr.substring(i * 2 + 1, i * 2 + 2), 16);
			// Combines the two nibbles: "7F" gives 7*16 + 15 = 127.
			result[i] = (byte) ((high << 4) + low);
		}
		return result;
	}

	/**
	 * Charset for the plaintext bytes in both directions; the key bytes use the platform default
	 * charset instead.
	 */
	public static final String bm = "UTF-8";
	/**
	 * Both methods use this array as the IV, so decrypt recovers the text only with the same bytes
	 * encrypt used.
	 */
	public static final byte[] KEY_VI = new byte[] { 0x01, 0x02, 0x03, 0x04,
		0x05, 0x06, 0x07, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
		0x07, 0x08 };

	/**
	 * AES/CBC/PKCS7Padding加密算法
	 */
	public static String encrypt(String data, String key)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		IvParameterSpec iv = new IvParameterSpec(KEY_VI);
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		// The output covers the whole padded length: the 4 bytes of "test" pad to one 16-byte
		// block, giving 32 hex characters.
		byte[] encrypted = cipher.doFinal(data.getBytes(bm));
		return parseByte2HexStr(encrypted);
	}

	/**
	 * AES/CBC/PKCS5Padding解密算法
	 */
	public static String decrypt(String data, String key)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// data must be hex produced by encrypt; if its byte length is not a multiple of 16,
		// doFinal throws.
		byte[] hashData = parseHexStr2Byte(data);
		IvParameterSpec iv = new IvParameterSpec(KEY_VI);
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		byte[] original = cipher.doFinal(hashData);
		return new String(original, bm);
	}

	 /**
	  * Round-trips a sample text with a sample key and prints the text before encryption, after
	  * encryption and after decryption.
	  */
	 public static void main(String[] args) throws
	 UnsupportedEncodingException, InvalidAlgorithmParameterException,
	 InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
	 IllegalBlockSizeException, NoSuchPaddingException {
	 String text = "test";
	 String key = "YOUR_AES_KEY_16B";
	 System.out.println("加密前：" + text);
	 text = AESUtil.encrypt(text, key);
	 System.out.println("加密后：" + text);
	 System.out.println("解密后：" + AESUtil.decrypt(text, key));
	 }


}
