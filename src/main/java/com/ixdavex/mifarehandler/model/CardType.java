/*
 * Lists the card families the app tells apart, with UNKNOWN for anything else.
 */
package com.ixdavex.mifarehandler.model;

/**
 * The names also name the dump folders MIFARE/READ/&lt;type&gt; and MIFARE/WRITE/&lt;type&gt;.
 */
public enum CardType {
    MIFARE_CLASSIC_1K,
    MIFARE_CLASSIC_4K,
    MIFARE_ULTRALIGHT,
    MIFARE_MINI,
    UNKNOWN
}
