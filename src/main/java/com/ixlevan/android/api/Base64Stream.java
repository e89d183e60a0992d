/*
 * Decodes Base64 text read byte by byte from an input stream and writes the decoded bytes to an
 * output stream. A static table, built once, maps each byte value to its 6-bit digit or to -1, and
 * decodeBase64 looks up every non-whitespace byte in it. The read helper turns both end of stream
 * and read errors into -1, so the decode loop ends quietly on either.
 */
package com.ixlevan.android.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BASE64 Stream to Stream. Decodes Base64 data from a stream into a stream.
 */
public class Base64Stream {
    // BASE64 encode map
    private static final String encodeMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+*";
    // BASE64 decode table.
    private static final byte[] decodeTable = new byte[256];

    static {
        for (int i = 0; i < 256; i++) decodeTable[i] = (byte) -1; // initialize

        // Every alphabet character is below 256, so its code is a direct index into the table; all
        // other slots stay -1.
        for (int i = 0; i < 64; i++) decodeTable[encodeMap.charAt(i)] = (byte) i;
    }

    // read int.
    // return -1 at end of stream or on read error.
    private static int read(InputStream is) {
        int result = -1;

        try {
            result = is.read();
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * decode base64. Stream to Stream.
     *
     * @return decoded real size
     */
    public static int decodeBase64(InputStream is, OutputStream os) {
        int output_size = 0;

        try {
            long bCurrent = 0; // 64 bit temp buffer. don't use int or short for safety.
            int cbitFilled = 0; //how much bits filled byte temp buffer.
            int next_char;

            while ((next_char = read(is)) != -1) {
                next_char = next_char & 0xff;

                //skip line breaks, spaces and tabs
                if ((next_char == 10 || next_char == 13) || next_char == 32 || next_char == 9) //read next
                    continue;

                if (next_char == '=') //when fill dummy('====') appear
                    break;

                int bDigit = decodeTable[next_char] & 0xff;

                // Unmapped bytes hold -1, which masks to 0xff. An invalid character makes the call
                // report 0, but bytes already written to os stay there.
                if (bDigit == 0xff) {
                    output_size = 0;
                    break;
                }
                bCurrent <<= 6; //make room 6 bit

                //put 6 bit data to b_current buffer
                bCurrent |= bDigit;
                cbitFilled += 6;

                //if there're data that can output
                if (cbitFilled >= 8) {
                    // Example for "TW": T=19 leaves 6 bits, then W makes bCurrent 19<<6|22 = 1238
                    // with 12 bits. 1238>>4 = 77 is written and 4 bits remain. Older bits above
                    // these are cut off by the 0xff mask.
                    long b = bCurrent >> (cbitFilled - 8);
                    long b_output = b & 0xff;
                    os.write((int) b_output);
                    output_size++;
                    cbitFilled -= 8;
                }
            }
        } catch (IOException e) {
            output_size = 0;
        }

        try {
            // The stream is closed on every path, including invalid input and write errors.
            os.close();
        } catch (IOException ex) {
        }

        return output_size;
    }
}
