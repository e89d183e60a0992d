/*
 * Turns a password into a fixed-width string. Each character's low byte is XORed with a one-byte
 * mask and formatted, and then the mask itself is formatted once for each position up to the
 * requested length.
 */
package com.lorsatec.api.passwords;

public class Passwords {

	private static String encryptPassword( String password_in, byte mask, int max_length ) {
		
		StringBuilder ret = new StringBuilder();
		int i;
		// Casting a char to byte keeps only its low 8 bits, so characters above 0xFF lose their
		// high bits before masking. A null input throws NullPointerException at length().
		for( i = 0; i < password_in.length(); i++ ) {
			byte c = (byte)password_in.charAt(i);
			byte masked = (byte)(c ^ mask);
			
			ret.append(String.format("", masked));
		}
		
		// Padding starts at the input length: with max_length 32, a 5-character password gets 27
		// mask entries. Input at or beyond max_length gets no padding and is not cut short.
		for( i = password_in.length(); i < max_length; i++ ) {
			ret.append(String.format("", mask));
		}
		
		return ret.toString();
	}

	public static String getPasswordHttpReg( String password_in ) {
		return encryptPassword( password_in, (byte)0x96, 8*4 ); //32 chars
	}
}
