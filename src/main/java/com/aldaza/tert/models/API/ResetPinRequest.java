package com.aldaza.tert.models.API;

/**
 * Body of the PIN reset call: the account password, the new PIN and its confirmation
 * ("password", "pin", "confirm_pin").
 */
public class ResetPinRequest {

    private final String password;
    private final String pin;
    private final String confirmPin;

    /**
     * The values go out as given; nothing here checks that pin and confirmPin match or are
     * non-null.
     */
    public ResetPinRequest(String password, String pin, String confirmPin) {
        this.password = password;
        this.pin = pin;
        this.confirmPin = confirmPin;
    }

    public String getPassword() {
        return password;
    }

    public String getPin() {
        return pin;
    }

    public String getConfirmPin() {
        return confirmPin;
    }
}
