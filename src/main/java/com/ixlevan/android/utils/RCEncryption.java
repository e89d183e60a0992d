/*
 * Turns a hex string back into text by reversing a character stream cipher whose state is updated
 * from each encoded character.
 */
package com.ixlevan.android.utils;

/**
 * Class for IxleVan-specific decryption.
 */
public class RCEncryption {
	/**
	 * Decrypt the given hex-encoded data.
	 *
	 * @param data the data to decrypt
	 * @return the decrypted data
	 */
	public static String decrypt(String data) {
		return decrypt(data, 0xEA, 34, 902);
	}

	/**
	 * Decrypt the given hex-encoded data, using the given key, multiplier and addend.
	 *
	 * @param data the data to decrypt
	 * @return the decrypted data
	 */
	public static String decrypt(String data, int key, int mult, int add) {
		String decodedstr = hex2str(data);

		StringBuffer buffer = new StringBuffer();
		long tmp = key;
		for (int i = 0; i < decodedstr.length(); i++) {
			// The state is masked to 12 bits after each step, so from the second character on the
			// XOR byte lies in 0..15.
			int decrypted = (int) (decodedstr.charAt(i) ^ ((tmp >> 8) & 0xFF));
			// By precedence the mask applies to the whole sum; the state advances from the encoded
			// character, so each output depends on all earlier input.
			tmp = (decodedstr.charAt(i) + tmp) * mult + add & 0xFFF;
			buffer.append((char)decrypted);
		}
		return buffer.toString();
	}

	/**
	 * Converts hex string to string.
	 *
	 * @param sData the data to convert
	 * @return the converted data
	 */
	private static String hex2str(String sData) {
		StringBuffer buffer = new StringBuffer();
		byte[] bStr = sData.getBytes();
		// Expects an even number of ASCII hex digits; each pair becomes one char, e.g. "4a" gives
		// 74.
		for (int i = 0; i < sData.length(); i+=2) {
			int cVal = Integer.valueOf(new String(bStr, i, 2),16);
			buffer.append((char)cVal);
		}
		return buffer.toString();
	}
}
