/*
 * Wraps one block's bytes and prints them as hex.
 */
package com.ixdavex.mifarehandler.model;

import com.ixdavex.mifarehandler.util.KeyParser;

/**
 * One 16-byte MIFARE Classic block.
 */
public class Block {

    protected byte[] data;

    public Block(byte[] data) {
        // Keeps the given array itself, so later changes made through getData or TrailerBlock show
        // in the card's dump.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return KeyParser.toHexString(data);
    }

}
