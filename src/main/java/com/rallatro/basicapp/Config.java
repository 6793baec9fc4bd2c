package com.rallatro.basicapp;

import com.google.gson.JsonObject;

/**
 * The app-status JSON that DataManager.checkStatus fetches, read as an AppStatus.
 */
public class Config extends AppStatus {

    public Config(JsonObject appStatusObj) {
        super(appStatusObj);
    }
}
