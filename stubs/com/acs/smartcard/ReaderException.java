/*
 * Stand-in for the USB reader's driver library, which these machines lack: the one exception type
 * its calls throw.
 */
package com.acs.smartcard;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }

}
