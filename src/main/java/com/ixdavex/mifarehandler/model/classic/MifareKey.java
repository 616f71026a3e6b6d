/*
 * Pairs six key bytes with the trailer slot, A or B, that they belong to; the array is kept as
 * given.
 */
package com.ixdavex.mifarehandler.model.classic;

public class MifareKey {

    private KeyType type;
    private byte[] bytes;

    public MifareKey(KeyType type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    public KeyType getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes;
    }

}
