/*
 * Holds one promoted app read from a JSON object. Each string field becomes null when its key is
 * missing or holds JSON null; getAsString still throws if the value is an array or object. The
 * installed flag starts false and is not set here.
 */
package com.rallatro.basicapp;

import com.google.gson.JsonObject;

public class AppModel
{
    private static final String kAppName = "appName";
    private static final String kAppLink = "appLink";
    private static final String kIconUrl = "iconUrl";
    private static final String kAppTag = "appTags";

    public String appName, appUri, iconUri, appTags;
    public boolean installed = false;

    public AppModel(JsonObject appObj){
        appName = (appObj.has(kAppName) && !appObj.get(kAppName).isJsonNull()) ? appObj.get(kAppName).getAsString() : null;
        appUri = (appObj.has(kAppLink) && !appObj.get(kAppLink).isJsonNull()) ? appObj.get(kAppLink).getAsString() : null;
        iconUri = (appObj.has(kIconUrl) && !appObj.get(kIconUrl).isJsonNull()) ? appObj.get(kIconUrl).getAsString() : null;
        appTags = (appObj.has(kAppTag) && !appObj.get(kAppTag).isJsonNull()) ? appObj.get(kAppTag).getAsString() : null;
    }
}
