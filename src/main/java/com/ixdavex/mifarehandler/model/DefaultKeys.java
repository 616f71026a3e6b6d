/*
 * Holds a shared constant key, six bytes like every key KeyParser.parse returns.
 */
package com.ixdavex.mifarehandler.model;

public class DefaultKeys {

    /**
     * The transport key that new cards carry.
     */
    public static final byte[] DEFAULT_KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

}
