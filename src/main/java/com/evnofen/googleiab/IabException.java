/*
 * Carries a billing failure as an exception, with an IabResult that holds the same code and
 * message so a catcher can report it unchanged.
 */
package com.evnofen.googleiab;

/**
 * Thrown by a billing operation that fails; the result says why.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(int response, String message) {
        super(message);
        this.mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return this.mResult;
    }
}
