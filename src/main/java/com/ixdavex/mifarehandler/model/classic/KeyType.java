/*
 * Names the two keys a sector trailer holds, which TrailerBlock maps to offsets 0 and 10.
 */
package com.ixdavex.mifarehandler.model.classic;

public enum KeyType {
    A,
    B
}
