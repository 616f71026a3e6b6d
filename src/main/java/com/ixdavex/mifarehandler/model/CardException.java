/*
 * Checked exception for a failed card operation, carrying a message.
 */
package com.ixdavex.mifarehandler.model;

public class CardException extends Exception {

    public CardException(String message) {
        super(message);
    }

}
