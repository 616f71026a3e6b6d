/*
 * Splits a received response into its data and the two trailing status bytes.
 */
package com.ixdavex.mifarehandler.apdu;

import com.ixdavex.mifarehandler.util.KeyParser;

import java.util.Arrays;

/**
 * A response APDU: the data, then the status words SW1 SW2.
 */
public class ApduResponse {

    private byte[] raw;

    public ApduResponse(byte[] raw) {
        this.raw = raw;
    }

    public int getSw1() {
        // Masking with 0xFF turns a negative byte into 0-255, so byte 0x90 gives 144 instead of
        // -112; raw needs at least two bytes.
        return raw[raw.length - 2] & 0xFF;
    }

    public int getSw2() {
        return raw[raw.length - 1] & 0xFF;
    }

    public byte[] getData() {
        // A response of only SW1 SW2 yields an empty array.
        return Arrays.copyOf(raw, raw.length - 2);
    }

    @Override
    public String toString() {
        return KeyParser.toHexString(raw);
    }

}
