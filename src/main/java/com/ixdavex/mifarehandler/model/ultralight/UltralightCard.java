/*
 * Models a MIFARE Ultralight card as one byte array that is both its memory and its dump.
 */
package com.ixdavex.mifarehandler.model.ultralight;

import com.ixdavex.mifarehandler.model.Card;
import com.ixdavex.mifarehandler.model.CardType;

/**
 * The 64-byte page image, page n at offset n * 4, is also the dump.
 */
public class UltralightCard extends Card {

    private byte[] data;

    public UltralightCard(CardType cardType, String serial) {
        super(cardType, serial);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void load(byte[] dump) {
        // Keeps the dump array itself; data is null until load or setData runs, and toBytes
        // returns null until then.
        data = dump;
    }

    @Override
    public byte[] toBytes() {
        return data;
    }

}
