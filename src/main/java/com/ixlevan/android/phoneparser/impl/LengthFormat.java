/*
 * Pairs a local format with the local-number length it serves; the parser's formatLocal uses the
 * first one whose length matches.
 */
package com.ixlevan.android.phoneparser.impl;

/**
 * A local format for local numbers of one length.
 */
public class LengthFormat extends Format {
    private int length;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
