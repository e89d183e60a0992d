/*
 * Describes an audio codec by id, title and sample rate, with fixed narrow-band and wide-band
 * priorities plus a mutable current priority used for ordering. The five public constants are
 * shared instances. getDefaultsForWideBand and getDefaultsForNarrowBand copy one of the fixed
 * priorities into each constant's current priority, then sort four of them highest first with
 * CodecInfoComparator. Because the arrays hold the shared constants, each call overwrites the
 * current priority that every other holder of those codecs sees.
 */
package com.ixlevan.wtl.client.media;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class Codec implements Serializable {

    private static final long serialVersionUID = 4669588656258038813L;

    public static final int MIN_PRIORITY = 0;
    public static final int MAX_PRIORITY = 255;
    public static final int DISABLED = 0;
    /**
     * Constructor arguments are id, title, rate, then narrow-band and wide-band priority. Every
     * constant here uses the same value for both, and G722 gets 0, which equals DISABLED.
     */
    public static final Codec iLBC = new Codec(1, "iLBC", 8000, 50, 50);
    public static final Codec PCMU = new Codec(2, "PCMU", 8000, 200, 200);
    public static final Codec PCMA = new Codec(3, "PCMA", 8000, 150, 150);
    public static final Codec G722 = new Codec(4, "G722", 8000, 0, 0);
    public static final Codec OPUS = new Codec(5, "OPUS", 16000, 1, 1);
    private final String title;
    private final int sampleRate;
    private final int id;
    private final int wideBandPriority;
    private final int narrowBandPriority;

    private String payload;

    private int currentPriority;

    public Codec(int id, String title, int sampleRate, int narrowBandPriority, int wideBandPriority) {
        this.title = title;
        this.sampleRate = sampleRate;
        this.id = id;
        this.wideBandPriority = wideBandPriority;
        this.narrowBandPriority = narrowBandPriority;
    }

    public String getTitle() {
        return title;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getWideBandPriority() {
        return wideBandPriority;
    }

    public int getNarrowBandPriority() {
        return narrowBandPriority;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Two codecs are equal when their titles match ignoring case and their sample rates match.
        // Id, priorities and payload are ignored, so new Codec(9, "pcmu", 8000, 0, 0) equals PCMU.
        return (o != null && o instanceof Codec) ? ((Codec) o).title.toLowerCase().equals(
                title.toLowerCase())
                && ((Codec) o).sampleRate == sampleRate : false;
    }

    public static class CodecInfoComparator implements
            Comparator<Codec> {

        public int compare(Codec object1, Codec object2) {
            // Sorts by descending current priority: PCMU at 200 against PCMA at 150 gives -50,
            // which places PCMU first. While priorities stay within MIN_PRIORITY to MAX_PRIORITY
            // the subtraction cannot overflow.
            return object2.getCurrentPriority() - object1.getCurrentPriority();
        }
    }

    public static Codec[] getDefaultsForWideBand() {

        Codec[] codecs = new Codec[4];
        codecs[0] = PCMU;
        codecs[0].setCurrentPriority(PCMU.wideBandPriority);
        codecs[1] = PCMA;
        codecs[1].setCurrentPriority(PCMA.wideBandPriority);
        codecs[2] = iLBC;
        codecs[2].setCurrentPriority(iLBC.wideBandPriority);
        codecs[3] = OPUS;
        codecs[3].setCurrentPriority(OPUS.wideBandPriority);
        
        // With the current constants the result is PCMU (200), PCMA (150), iLBC (50), OPUS (1).
        // G722 is never included.
        Arrays.sort(codecs, new Codec.CodecInfoComparator());
        
        return codecs;
    }

    public static Codec[] getDefaultsForNarrowBand() {

        Codec[] codecs = new Codec[4];
        codecs[0] = PCMU;
        codecs[0].setCurrentPriority(PCMU.narrowBandPriority);
        codecs[1] = PCMA;
        codecs[1].setCurrentPriority(PCMA.narrowBandPriority);
        codecs[2] = iLBC;
        codecs[2].setCurrentPriority(iLBC.narrowBandPriority);
        codecs[3] = OPUS;
        codecs[3].setCurrentPriority(OPUS.narrowBandPriority);
        
        Arrays.sort(codecs, new Codec.CodecInfoComparator());
        
        return codecs;
    }

    public int getCurrentPriority() {

        return currentPriority;
    }

    public void setCurrentPriority(int currentPriority) {

        this.currentPriority = currentPriority;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return title;
    }
}
