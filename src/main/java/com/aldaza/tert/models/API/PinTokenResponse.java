package com.aldaza.tert.models.API;

/**
 * Reply of the PIN check, set and reset calls: whether the PIN was accepted and, if so, the PIN
 * token under "pin".
 */
public class PinTokenResponse extends APIResponse {

    /**
     * False when the reply omits the flag, the boolean default.
     */
    private boolean validPin;

    /**
     * Null whenever the reply carries no token.
     */
    private String pin;

    public boolean isValidPin() {
        return validPin;
    }

    public String getPin() {
        return pin;
    }
}
