package com.rallatro.basicapp;

import java.util.HashMap;

/**
 * Hands objects from one screen to the next; reading an entry removes it.
 */
public class IntentHelper {

    private static final HashMap<String, Object> sObjects = new HashMap<>();

    public static void addObjectForKey(Object object, String key) {
        sObjects.put(key, object);
    }

    public static Object getObjectForKey(String key) {
        return sObjects.remove(key);
    }
}
