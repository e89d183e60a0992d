/*
 * Walks the RIFF chunk list of a file from its 12-byte header. It skips each chunk until "fmt ",
 * then reads that chunk's first two bytes as the format tag. Any short read, failed skip, missing
 * chunk or I/O error gives -1, so isGSM is then false.
 */
package com.ixlevan.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the format chunk of a RIFF/WAVE file to tell which codec its audio uses.
 */
public class WaveCodecDetector {
    /** The WAVE format tag of GSM 6.10 audio. */
    private static final int WAVE_FORMAT_GSM610 = 0x0031;

    public static boolean isGSM(File file) {
        return getFormatTag(file) == WAVE_FORMAT_GSM610;
    }

    /** The format tag of the "fmt " chunk, or -1 when the file is not a readable WAVE file. */
    static int getFormatTag(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] header = new byte[12];
            // The header is "RIFF", a four-byte size that is not checked, then "WAVE"; a file
            // shorter than 12 bytes fails here.
            if (!readFully(in, header) || !"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                return -1;
            }
            byte[] chunk = new byte[8];
            while (readFully(in, chunk)) {
                String id = new String(chunk, 0, 4, "US-ASCII");
                // The chunk size is little-endian; bytes 10 00 00 00 give 16. The top byte is
                // widened to long before the shift, so a size with its high bit set stays positive
                // instead of turning negative as an int would.
                long size = (chunk[4] & 0xff) | (chunk[5] & 0xff) << 8 | (chunk[6] & 0xff) << 16
                        | (long) (chunk[7] & 0xff) << 24;
                if ("fmt ".equals(id)) {
                    byte[] tag = new byte[2];
                    // The tag is little-endian too: bytes 31 00 read as 0x0031, the GSM 6.10 tag.
                    return readFully(in, tag) ? (tag[0] & 0xff) | (tag[1] & 0xff) << 8 : -1;
                }
                // RIFF chunks are padded to an even length, so an odd size gets one extra byte
                // skipped: a size of 7 skips 8 bytes.
                long toSkip = size + (size & 1);
                while (toSkip > 0) {
                    long skipped = in.skip(toSkip);
                    // skip may return 0 at end of file; treating that as failure keeps the loop
                    // from spinning forever.
                    if (skipped <= 0) {
                        return -1;
                    }
                    toSkip -= skipped;
                }
            }
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int off = 0;
        while (off < buffer.length) {
            // read may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full or the stream ends.
            int n = in.read(buffer, off, buffer.length - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }
}
