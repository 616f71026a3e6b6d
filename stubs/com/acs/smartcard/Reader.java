/*
 * Stand-in for the USB smart-card reader, its driver library and the card on it, which these
 * machines lack. Written from the app's calls: it opens any USB device, and answers the reader's
 * pseudo-APDUs (class FF) for the card image placed on it, whose size tells the card: 1024 bytes a
 * MIFARE Classic 1K, 4096 a Classic 4K, 64 an Ultralight, any other size a card the app does not
 * know. Writes change the placed image.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

public class Reader {

    public interface OnStateChangeListener {
        void onStateChange(int slot, int previousState, int currentState);
    }

    private static final int CARD_ABSENT = 1;
    private static final int CARD_PRESENT = 2;
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] REFUSED = {0x63, 0x00};
    private static final byte[] NOT_AUTHENTICATED = {0x69, (byte) 0x82};

    private UsbDevice device;
    private OnStateChangeListener listener;
    private int state = CARD_ABSENT;
    private byte[] card;
    private byte[][] loadedKeys = new byte[2][];
    private int authenticatedSector = -1;

    /**
     * The manager is ignored here, whereas the ACS library uses it to reach USB devices.
     */
    public Reader(UsbManager manager) {
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Every device is accepted, while the ACS library returns true only for the readers it drives.
     */
    public boolean isSupported(UsbDevice device) {
        return true;
    }

    /**
     * Only the device is recorded, whereas the ACS library opens a USB connection to it at this
     * point.
     */
    public void open(UsbDevice device) {
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public String getReaderName() {
        return device.getDeviceName();
    }

    public void close() {
        device = null;
    }

    /** For tests and the start: puts a card, its memory image, on the reader. */
    public void placeCard(byte[] image) {
        card = image;
        changeState(CARD_PRESENT);
    }

    /** For tests and the start: takes the card off the reader. */
    public void removeCard() {
        card = null;
        changeState(CARD_ABSENT);
    }

    private void changeState(int newState) {
        int previous = state;
        state = newState;
        if (listener != null)
            listener.onStateChange(0, previous, newState);
    }

    private void checkCard() throws ReaderException {
        if (device == null || card == null)
            throw new ReaderException("No card on the reader");
    }

    /**
     * Action 0 powers the card down; any other (2: warm reset) powers it up and returns its ATR.
     */
    public byte[] power(int slot, int action) throws ReaderException {
        checkCard();
        authenticatedSector = -1;
        if (action == 0)
            return null;
        // PC/SC storage-card ATR; byte 14 names the card: 01 Classic 1K, 02 Classic 4K, 03 Ultralight.
        byte[] atr = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00,
                0x03, 0x06, 0x03, 0x00, (byte) (card.length == 1024 ? 1 : card.length == 4096 ? 2 : card.length == 64 ? 3 : 0),
                0x00, 0x00, 0x00, 0x00, 0x00};
        for (int i = 1; i < 19; i++)
            atr[19] ^= atr[i];
        return atr;
    }

    /**
     * Takes T=0 where it is offered, else T=1, and returns the protocol taken.
     */
    public int setProtocol(int slot, int preferredProtocols) throws ReaderException {
        checkCard();
        return (preferredProtocols & 1) != 0 ? 1 : 2;
    }

    public int transmit(int slot, byte[] send, int sendLength, byte[] receive, int receiveLength) throws ReaderException {
        checkCard();
        byte[] response = respond(Arrays.copyOf(send, sendLength));
        System.arraycopy(response, 0, receive, 0, response.length);
        return response.length;
    }

    private byte[] respond(byte[] apdu) {
        boolean ultralight = card.length == 64;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        switch (apdu[1] & 0xFF) {
            case 0xCA: // serial: 4 bytes on a Classic, bytes 0-2 and 4-7 (past the check byte) on an Ultralight
                return ultralight ? withStatus(concat(Arrays.copyOfRange(card, 0, 3), Arrays.copyOfRange(card, 4, 8)))
                        : withStatus(Arrays.copyOf(card, 4));
            case 0x82: // load key into slot p2
                if (p2 > 1)
                    return REFUSED;
                loadedKeys[p2] = Arrays.copyOfRange(apdu, 5, 11);
                return OK;
            // Only the six key bytes are compared and the trailer's access bits are never read, so
            // after authenticating, either key reads and writes every block of its sector, trailer
            // included. A real MIFARE Classic card enforces those access conditions.
            case 0x86: { // authenticate: 01 00 block 60|61 slot
                int block = apdu[7] & 0xFF;
                byte[] key = loadedKeys[apdu[9] & 1];
                int trailer = trailerOf(sectorOf(block)) * 16 + (apdu[8] == 0x60 ? 0 : 10);
                authenticatedSector = key != null && Arrays.equals(key, Arrays.copyOfRange(card, trailer, trailer + 6))
                        ? sectorOf(block) : -1;
                return authenticatedSector >= 0 ? OK : REFUSED;
            }
            case 0xB0: { // read
                if (ultralight) {
                    byte[] pages = new byte[16];
                    for (int i = 0; i < 16; i++)
                        pages[i] = card[(p2 * 4 + i) % 64];
                    return withStatus(pages);
                }
                int block = p1 << 8 | p2;
                if (sectorOf(block) != authenticatedSector)
                    return NOT_AUTHENTICATED;
                byte[] data = Arrays.copyOfRange(card, block * 16, block * 16 + 16);
                if (block == trailerOf(authenticatedSector))
                    Arrays.fill(data, 0, 6, (byte) 0); // key A never reads back
                return withStatus(data);
            }
            case 0xD6: { // update
                byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
                int block = p1 << 8 | p2;
                if (ultralight) {
                    System.arraycopy(data, 0, card, p2 * 4, 4);
                    return OK;
                }
                if (sectorOf(block) != authenticatedSector)
                    return NOT_AUTHENTICATED;
                System.arraycopy(data, 0, card, block * 16, 16);
                return OK;
            }
            default:
                return new byte[]{0x6D, 0x00};
        }
    }

    private static int sectorOf(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    private static int trailerOf(int sector) {
        return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
    }

    private static byte[] withStatus(byte[] data) {
        return concat(data, OK);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

}
