/*
 * Hashes the given bytes with MD5 and writes each of the 16 digest bytes as two lowercase hex
 * digits, a 32-character name. ImageCacheTest feeds it the decimal text of an image key.
 */
package com.selritra.adsdk.simple.e;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names a cache file after its key: the MD5 digest of the key's bytes, in hex.
 */
public final class a {

	public static String a(byte[] data) {
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// For a byte argument, %x prints negative values unsigned, so (byte) -1 becomes
				// "ff" and every byte takes exactly two digits.
				name.append(String.format("%02x", b));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException exp) {
			// Every Java platform must provide MD5, so this only wraps the checked exception.
			throw new IllegalStateException(exp);
		}
	}
}
