/*
 * Holds per-field validation messages returned by the API: an optional email group, an optional
 * password group and a general message. Each group is an inner class whose string fields each hold
 * the text for one failed rule. A field stays null until its setter runs, so readers must
 * null-check both the group and the individual message.
 */
package com.aldaza.tert.models.API;

public class Error {

    private EmailError email;
    private PasswordError password;
    private String message;

    public PasswordError getPassword() {
        return password;
    }

    public void setPassword(PasswordError password) {
        this.password = password;
    }

    public EmailError getEmail() {
        return email;
    }

    public void setEmail(EmailError email) {
        this.email = email;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Password rules: required, confirmation mismatch and bad format; each getter returns null
     * until the matching setter is called.
     */
    private class PasswordError {
        private String required;
        private String incorrectConfirmation;
        private String badFormat;

        public String getRequired() {
            return required;
        }

        public void setRequired(String required) {
            this.required = required;
        }

        public String getIncorrectConfirmation() {
            return incorrectConfirmation;
        }

        public void setIncorrectConfirmation(String incorrectConfirmation) {
            this.incorrectConfirmation = incorrectConfirmation;
        }

        public String getBadFormat() {
            return badFormat;
        }

        public void setBadFormat(String badFormat) {
            this.badFormat = badFormat;
        }
    }

    /**
     * Email rules: required, bad format and uniqueness. As a non-static inner class, each instance
     * belongs to an enclosing Error instance.
     */
    public class EmailError {
        private String required;
        private String badFormat;
        private String unique;

        public String getRequired() {
            return required;
        }

        public void setRequired(String required) {
            this.required = required;
        }

        public String getBadFormat() {
            return badFormat;
        }

        public void setBadFormat(String badFormat) {
            this.badFormat = badFormat;
        }

        public String getUnique() {
            return unique;
        }

        public void setUnique(String unique) {
            this.unique = unique;
        }
    }
}
