/*
 * Writes small WAVE headers to temporary files and checks that WaveCodecDetector tells the GSM
 * format tag from PCM, also when another chunk comes before fmt. It must also return false for a
 * different RIFF tag and for a missing file.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A voicemail stored as WAVE may hold GSM audio, which the player must be told. */
public class WaveCodecDetectorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the header in memory: the given four-byte tag, a size, WAVE, an optional LIST chunk,
     * then the start of the fmt chunk with the format tag in two bytes.
     */
    private File wave(String riff, int formatTag, boolean chunkBeforeFormat) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(riff.getBytes("US-ASCII"));
        out.write(new byte[] {36, 0, 0, 0});
        out.write("WAVE".getBytes("US-ASCII"));
        // With this chunk, fmt no longer sits right after WAVE, so the detector has to find it by
        // reading past the chunk before it.
        if (chunkBeforeFormat) {
            out.write("LIST".getBytes("US-ASCII"));
            out.write(new byte[] {3, 0, 0, 0, 'a', 'b', 'c', 0});
        }
        out.write("fmt ".getBytes("US-ASCII"));
        // The cast to byte keeps the low eight bits and the shift by 8 gives the next eight, so
        // the tag is written low byte first: 0x31 becomes 0x31, 0x00.
        out.write(new byte[] {16, 0, 0, 0, (byte) formatTag, (byte) (formatTag >> 8), 1, 0});
        // TemporaryFolder deletes the file after each test.
        File file = folder.newFile();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(out.toByteArray());
        fos.close();
        return file;
    }

    @Test
    public void tellsGsmFromPcm() throws IOException {
        assertTrue(WaveCodecDetector.isGSM(wave("RIFF", 0x31, false)));
        assertTrue(WaveCodecDetector.isGSM(wave("RIFF", 0x31, true)));
        assertFalse(WaveCodecDetector.isGSM(wave("RIFF", 1, false)));
    }

    @Test
    public void otherFilesAreNotGsm() throws IOException {
        // "RIFX" in place of "RIFF" must give false even with the GSM tag.
        assertFalse(WaveCodecDetector.isGSM(wave("RIFX", 0x31, false)));
        // A file that was never created must give false, not an exception.
        assertFalse(WaveCodecDetector.isGSM(new File(folder.getRoot(), "missing.wav")));
    }
}
