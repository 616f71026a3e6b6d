/*
 * Pairs the outcome of a billing call with a message for the user or the log; isFailure is just
 * the negation of isSuccess.
 */
package com.ixdavex.mifarehandler.billing;

public class BillingResult {

    private boolean success;
    private String message;

    public BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public String getMessage() {
        return message;
    }

}
