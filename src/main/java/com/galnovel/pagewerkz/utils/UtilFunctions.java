package com.galnovel.pagewerkz.utils;

/**
 * Input checks for the registration screen.
 */
public class UtilFunctions {

    /**
     * "Valid" when the user name holds no white space, otherwise "Invalid".
     */
    public static String isValidUserName(String userName) {
        // Empty names are Invalid too, since \S+ needs at least one character; null throws.
        return userName.matches("\\S+") ? "Valid" : "Invalid";
    }
}
