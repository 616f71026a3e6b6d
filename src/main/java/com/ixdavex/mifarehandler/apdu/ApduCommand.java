/*
 * Holds a short command APDU as one byte array, built either with data (Lc form) or with an
 * expected length (Le form).
 */
package com.ixdavex.mifarehandler.apdu;

/**
 * A command APDU: CLA INS P1 P2, then either Lc and the data, or Le.
 */
public class ApduCommand {

    private byte[] bytes;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data) {
        // Lc is the low byte of data.length, so data should hold at most 255 bytes; 3 data bytes
        // give an 8-byte command with 03 at index 4.
        bytes = new byte[5 + data.length];
        bytes[0] = (byte) cla;
        bytes[1] = (byte) ins;
        bytes[2] = (byte) p1;
        bytes[3] = (byte) p2;
        bytes[4] = (byte) data.length;
        System.arraycopy(data, 0, bytes, 5, data.length);
    }

    /**
     * Le 256 is sent as 00, as short APDUs encode it.
     */
    public ApduCommand(int cla, int ins, int p1, int p2, int le) {
        bytes = new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2, (byte) le};
    }

    public byte[] getBytes() {
        // Returns the held array itself, so changing it changes the command.
        return bytes;
    }

}
