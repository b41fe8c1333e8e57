/*
 * Decrypts AES/CBC data with PKCS5 padding, taking the IV from the first 16 bytes of data and the
 * ciphertext from the bytes after it. The caller passes the raw key bytes and the decoded data
 * bytes.
 */
package com.talnora.android.followme;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the show data's encrypted JSON (papers, geofences, beacons, beaconAlerts:
 * encryptedAsJson with its decryptKey). The format: decryptKey is the Base64 text of a 16, 24 or
 * 32 byte AES key; encryptedAsJson is the Base64 text of a 16 byte IV followed by the
 * AES/CBC/PKCS5Padding ciphertext of the UTF-8 JSON.
 */
public class SecurityUtils {

	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
		// Only the bytes after the IV are deciphered. Data shorter than 16 bytes leaves no room
		// for an IV, and the negative length makes doFinal throw.
		return cipher.doFinal(data, 16, data.length - 16);
	}
}
