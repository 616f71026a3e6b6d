/*
 * Adds key writing to a trailer block: a key overwrites its six bytes in place and leaves the
 * access bits untouched.
 */
package com.ixdavex.mifarehandler.model;

import com.ixdavex.mifarehandler.model.classic.KeyType;
import com.ixdavex.mifarehandler.model.classic.MifareKey;

/**
 * A sector's last block: key A in bytes 0-5, the access bits, key B in bytes 10-15.
 */
public class TrailerBlock extends Block {

    public TrailerBlock(byte[] data) {
        super(data);
    }

    public void setKey(MifareKey key) {
        // Type A lands at offset 0 and B at offset 10, so a B key fills bytes 10-15 while bytes
        // 6-9 stay as they are.
        System.arraycopy(key.getBytes(), 0, data, key.getType() == KeyType.A ? 0 : 10, 6);
    }

}
