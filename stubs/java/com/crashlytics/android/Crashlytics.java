package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash reporter, which no registry here serves: it keeps the user
 * fields that App sets and reports nothing.
 */
public class Crashlytics {

    static String userIdentifier, userEmail, userName;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
