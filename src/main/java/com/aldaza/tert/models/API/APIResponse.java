/*
 * Base response body for the app's API calls: a success flag plus an optional message. It has a
 * no-argument constructor and setters so a mapper can fill it, and subclasses add their own
 * payload field.
 */
package com.aldaza.tert.models.API;

public class APIResponse {
    private boolean succesful;
    private String message;

    public APIResponse() {
    }

    public APIResponse(boolean succesful) {
        this.succesful = succesful;
    }

    public APIResponse(boolean succesful, String message) {
        this.succesful = succesful;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccesful() {
        return succesful;
    }

    public void setSuccesful(boolean succesful) {
        this.succesful = succesful;
    }
}
