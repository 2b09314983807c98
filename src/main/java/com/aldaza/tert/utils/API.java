/*
 * Holds fixed settings for talking to the remote gradebook API: URL parts, header names and
 * values, and the string keys grouped as TAG_ constants. Request URLs are built in two steps.
 * constructBaseURL assembles the versioned root, and Path.constructPath drops that root into one
 * of the AuthPath format strings. Everything is static and immutable, so no instance or call order
 * is involved.
 */
package com.aldaza.tert.utils;

public class API {

    public static final boolean DEV = false;

    private static final String SCHEME = "https";

    private static final String HOST = "api.gradebook.example";

    public static final String PORT = "443";

    public static final String JSON_CONTENT_TYPE = "application/json";

    public static final String ORIGIN_HEADER = "https://gradebook.example";

    public static final String HEADER_AUTH_KEY = "authorization";

    /**
     * The key values are not unique across groups: TAG_EMAIL_ERROR and TAG_USER_EMAIL are both
     * "email", and TAG_PASSWORD_ERROR and TAG_USER_PASSWORD are both "password".
     */
    public static final String TAG_ERROR = "error";

    public static final String TAG_MESSAGE = "message";

    public static final String TAG_ERRORS = "errors";

    public static final String TAG_USER = "user";

    public static final String TAG_TOKEN = "token";

    public static final String TAG_PIN = "pin";

    public static final String TAG_EMAIL_ERROR = "email";

    public static final String TAG_NAME_ERROR = "tert_name";

    public static final String TAG_PASSWORD_ERROR = "password";

    private static final String LOG_TAG = API.class.getName();

    public static String constructBaseURL() {
        return SCHEME + "://" + HOST + ":" + PORT + "/v" + 1 + "/";
    }


    public static final String TAG_USER_TERTNAME = "username";

    public static final String TAG_USER_EMAIL = "email";

    public static final String TAG_USER_PASSWORD = "password";

    public static final String TAG_USER_FNAME = "first_name";

    public static final String TAG_USER_LNAME = "last_name";

    public static final String TAG_USER_CONFIRM_PASSWORD = "confirm_password";

    /**
     * Each format has a single %s at its start, which is filled with the base URL.
     */
    public static class AuthPath {
        public static final String REGISTER_FORMAT = "%sauth/register";
        public static final String GET_USER_FORMAT = "%susers/active";
        public static final String LOGIN_FORMAT = "%sauth/login";
        public static final String UPDATE_FORMAT = "%sauth/register/complete";
        public static final String RESET_PASSWORD_FORMAT = "%sforgot";
    }

    public static class Path {
        public static String constructPath(String pathFormat, Object... items) {
            return String.format(pathFormat, constructBaseURL(), items);
        }
    }

}
