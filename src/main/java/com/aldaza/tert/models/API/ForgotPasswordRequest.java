package com.aldaza.tert.models.API;

/**
 * Body of the forgot-password call: {"email": "..."}.
 */
public class ForgotPasswordRequest {

    private final String email;

    public ForgotPasswordRequest(String email) {
        // Nothing is checked here; null or blank goes out as given.
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
