package com.aldaza.tert.models;

/**
 * Body of the PIN check and PIN set calls: {"pin": "1234"}.
 */
public class TertPin {

    private final String pin;

    /**
     * The PIN is kept as text, so leading zeros such as "0123" survive.
     */
    public TertPin(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }
}
