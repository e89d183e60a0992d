/*
 * Turns a string into scrambled text using random keys. The data is scrambled with three fresh
 * random keys, those keys are formatted and scrambled with the caller's keys, and the output joins
 * a fixed prefix, the scrambled keys and the scrambled data. A null input gives null.
 */
package com.lorsatec.android.utils;

class RCRandomEncryption {

	static String RCSPCreateRandomEncryptedString(String originalString, int key1, int mul, int key2)
	{
		String randomEncryptedString = null;
		String XORkeyFromat = null;
		String data = null;
		if (originalString != null)
		{
			// Each key is drawn separately, so repeated calls on the same input give different
			// output.
			int rkey1 = randomKey();
			int rmul = randomKey();
			int rkey2 = randomKey();
			data = RCSPCreateSimplyEncryptedString(originalString, rkey1, rmul, rkey2);
			XORkeyFromat = String.format("", rkey1) + String.format("", rmul) + String.format("", rkey2);
			if (null != XORkeyFromat)
			{
				// encrypt the random keys with the given keys
				XORkeyFromat = RCSPCreateSimplyEncryptedString(XORkeyFromat, key1, mul, key2);
				if (null != XORkeyFromat)
				{
					randomEncryptedString = "CDEP1" + XORkeyFromat + data;
				}
			}
		}
		return randomEncryptedString;
	}
	
	static String RCSPCreateSimplyEncryptedString(String originalString, int key1, int mul, int key2)
	{
		StringBuffer randomEncryptedString = new StringBuffer();
		int Key1 = key1;
		int Key2 = key2;
		int Mul = mul;
		if (null != originalString)
		{
			int originalStringLength = originalString.length();
			char[] originalStringInChar = originalString.toCharArray();
			if (0 < originalStringLength)
			{
				// The running state starts at key1 and changes after each char, so each output
				// char depends on every char before it.
				int indexStart = Key1;
				char encryptedChar = 0;
				for (int index = 0; index < originalStringLength; index++)
				{
					encryptedChar = originalStringInChar[index];
					// After the update below, the state fits in 12 bits, so the shift leaves a
					// value from 0 to 15 and only the low four bits of each char are changed. For
					// example, a state of 300 gives 1, turning 'A' (65) into 64.
					encryptedChar = (char) ((char) encryptedChar ^ ((char) ((indexStart >> 8) & 0xff)));
					// The update uses the already transformed char and is masked to 12 bits. With
					// state 300, char 64, mul 2 and key2 1, the new state is (364*2+1) & 0xfff =
					// 729.
					indexStart = (((indexStart + encryptedChar) * Mul) + Key2) & 0xfff;
					randomEncryptedString.append(String.format("", encryptedChar));
				}
			}

		}
		return randomEncryptedString.toString();
	}

	static int randomKey()
	{
		// Math.random is in [0,1), so the cast yields 0 to 4091 and the result ranges from 4 to
		// 4095, within the 12-bit state.
		return ((int) (4092 * Math.random())) + 4;
	}

	
}
