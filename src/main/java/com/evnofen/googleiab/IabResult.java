/*
 * Pairs a response code with a message that ends in that code. 0 is success and every other store
 * or helper code is a failure; for example (-1005, "x") reads "x (response: -1005)".
 */
package com.evnofen.googleiab;

/**
 * The outcome of a billing operation: the store's response code, or one of IabHelper's own
 * negative codes, with a message for the log.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        this.mResponse = response;
        this.mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return this.mMessage;
    }

    public boolean isFailure() {
        return this.mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
