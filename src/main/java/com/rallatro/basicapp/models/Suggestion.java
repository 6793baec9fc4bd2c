/*
 * Reads and writes the suggestion list stored in SessionManager as a JSON array string of objects
 * with keys "su", "tp" and "sn". NotificationHelper appends to the same string, so the key values
 * must match. getSuggestions parses the string into objects, and setSuggestions serialises a list
 * back, replacing the whole stored string.
 */
package com.rallatro.basicapp.models;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallatro.basicapp.SessionManager;

import java.util.ArrayList;

public class Suggestion {
    private String _topic;
    private String _userName;
    private String _name;

    private static final String kSugUsername = "su";
    private static final String kTopic = "tp";
    private static final String kSugName = "sn";

    public String getTopic() {
        return _topic;
    }

    public String getUserName() {
        return _userName;
    }

    public String getName() {
        return _name;
    }

    /**
     * Each call builds a new list from storage, so changes to the returned list are kept only
     * after setSuggestions is called.
     */
    public static ArrayList<Suggestion> getSuggestions(Context context) {
        ArrayList<Suggestion> sugs = new ArrayList<>();
        SessionManager sessionManager = new SessionManager(context);
        try {
            JsonParser parser = new JsonParser();
            JsonArray sug = (JsonArray)parser.parse(sessionManager.getSuggestions());

            for (JsonElement _element: sug) {
                JsonObject element = _element.getAsJsonObject();
                Suggestion suggestion = new Suggestion();
                // An absent or JSON-null key becomes "".
                suggestion._topic = element.has(kTopic) && !element.get(kTopic).isJsonNull()?  element.get(kTopic).getAsString() : "";
                suggestion._userName = element.has(kSugUsername) && !element.get(kSugUsername).isJsonNull()? element.get(kSugUsername).getAsString() : "";
                suggestion._name = element.has(kSugName) && !element.get(kSugName).isJsonNull()? element.get(kSugName).getAsString() : "";
                sugs.add(suggestion);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the stored list is reset to an empty array, and the caller still
            // gets any entries parsed before the failing one.
            sessionManager.setSuggestions("[]");
        }
        return sugs;
    }

    /**
     * Overwrites the entire stored list, so passing an empty list clears all suggestions.
     */
    public static void setSuggestions(Context context, ArrayList<Suggestion> suggestions) {
        SessionManager sessionManager = new SessionManager(context);
        JsonArray arrSug = new JsonArray();
        for (Suggestion suggestion: suggestions) {
            JsonObject obj = new JsonObject();
            obj.addProperty(Suggestion.kTopic, suggestion.getTopic());
            obj.addProperty(Suggestion.kSugUsername, suggestion.getUserName());
            obj.addProperty(Suggestion.kSugName, suggestion.getName());
            arrSug.add(obj);
        }
        sessionManager.setSuggestions(arrSug.toString());
    }
}
