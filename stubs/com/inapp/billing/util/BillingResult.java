/*
 * Stand-in for the result type of Google Play's in-app billing helper (IabResult of the
 * billing sample code), which is not published as a library. Only the members the app calls.
 */
package com.inapp.billing.util;

/**
 * Pairs a response code with a message; only RESULT_OK counts as success.
 */
public class BillingResult {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == RESULT_OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
