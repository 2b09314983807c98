/*
 * Static string helpers: regex checks for e-mail and password shape, null-aware emptiness and
 * equality, float display and picking the first non-null string.
 */
package com.aldaza.tert;

public class TextUtils {
    public static boolean isEmail(String value) {
        String reg = "\\b[a-zA-Z0-9]+[!#$%&'*+-/=?^_`{|]?[a-zA-Z0-9]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b";
        return value.matches(reg);
    }

    public static boolean isValidPwd(String value) {
        String reg = "(\\w*[a-z]+\\w*[A-Z]+\\w*(\\d+|\\W+)\\w*|\\w*[a-z]+\\w*(\\d+|\\W+)\\w*[A-Z]+\\w*|\\w*(\\d+|\\W+)\\w*[a-z]+\\w*[A-Z]+\\w*|\\w*[A-Z]+\\w*[a-z]+\\w*(\\d+|\\W+)\\w*|\\w*[A-Z]+\\w*(\\d+|\\W+)\\w*[a-z]+\\w*|\\w*(\\d+|\\W+)\\w*[A-Z]+\\w*[a-z]+\\w*)";
        // A password needs both things: it must match one of six orderings of a lowercase run, an
        // uppercase run and a run of digits or non-word characters, and it must have at least
        // eight characters; e.g. "Abcdefg1" passes.
        return value.matches(reg) && value.length() >= 8;
    }

    public static boolean isEmpty(String value) {
        return android.text.TextUtils.isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static Object formatIfInt(float number) {
        // 3.0f becomes Integer 3; 2.5f stays Float 2.5.
        return number % 1 == 0 ? (Object) (int) number : number;
    }

    public static String firstNotNull(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return "";
    }

}
