/*
 * Reads the app's version and relocation status from a JSON object. Missing or JSON-null keys give
 * 0 for both version numbers, false for isMoved and null for newUri. Values of the wrong JSON type
 * still throw from the getAs calls.
 */
package com.rallatro.basicapp;

import com.google.gson.JsonObject;

public class AppStatus
{
    private final String kMinVer = "min_ver";
    private final String kCurrVer = "cur_ver";
    private final String kMoved = "isMoved";
    private final String kNewUri = "newUri";

    public long minVer, currVer;
    public boolean isMoved;
    public String newUri;

    public AppStatus(JsonObject appStatusObj) {
        minVer = (appStatusObj.has(kMinVer) && !appStatusObj.get(kMinVer).isJsonNull()) ? appStatusObj.get(kMinVer).getAsLong() : 0;
        currVer = (appStatusObj.has(kCurrVer) && !appStatusObj.get(kCurrVer).isJsonNull()) ? appStatusObj.get(kCurrVer).getAsLong() : 0;
        isMoved = (appStatusObj.has(kMoved) && !appStatusObj.get(kMoved).isJsonNull()) ? appStatusObj.get(kMoved).getAsBoolean() : false;
        newUri = (appStatusObj.has(kNewUri) && !appStatusObj.get(kNewUri).isJsonNull()) ? appStatusObj.get(kNewUri).getAsString() : null;
    }
}
