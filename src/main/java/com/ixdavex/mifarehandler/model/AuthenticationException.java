/*
 * Marks a card failure caused by authentication, so callers can catch it apart from other
 * CardException cases.
 */
package com.ixdavex.mifarehandler.model;

public class AuthenticationException extends CardException {

    public AuthenticationException(String message) {
        super(message);
    }

}
