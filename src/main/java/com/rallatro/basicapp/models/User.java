/*
 * Holds a user's profile and counts, either parsed from short-key server JSON or built from given
 * values. The logged-in flag is worked out from whether the username is non-empty, each time the
 * username is set by a constructor or setFields. getIdToLike picks the identity used for likes.
 * copyUser overwrites this instance's fields in place, so every holder of the same object sees the
 * new values.
 */
package com.rallatro.basicapp.models;

import com.google.gson.JsonObject;

public class User {

    /**
     * The string fields start as "", so the getters return non-null values unless a constructor or
     * setter is given null.
     */
    private String _userId = "";
    private String _userName = "";
    private String _name = "";
    private String _email = "";
    private String _deviceId = "";
    private String _link = "";
    private String _bio = "";
    private String _location = "";
    /**
     * Only the constructors, setFields and copyUser set this flag; no other setter changes it.
     */
    private boolean _loggedIn;
    private int _noOfTales;
    private boolean _userFollowed;
    private int _noOfFollowers;
    private int _noOfFollowing;
    /**
     * These public flags are set only directly or through copyUser.
     */
    public boolean retryFlag;
    public boolean isLoading;
    public boolean isUpdating;

    /**
     * Leaves empty strings, zero counts and _loggedIn false.
     */
    public User() { }
    private static final String kId = "_id";
    private static final String kUserName = "un";
    private static final String kName = "nm";
    private static final String kEmail = "em";
    private static final String kTales = "tl";
    private static final String kFollowers = "fwd";
    private static final String kFollowing = "fwg";
    private static final String kFollowed = "followed";
    private static final String kLocation = "loc";
    private static final String kBio = "bio";
    private static final String kLink = "url";

    /**
     * A missing or null key gives "", 0 or false. The device id is not read from JSON and stays
     * "". Here "tl" is read as a tale count, while in Tale the same key holds text.
     */
    public User(JsonObject jobj) {
        _userId = jobj.has(kId) && !jobj.get(kId).isJsonNull() ? jobj.get(kId).getAsString() : "";
        _userName = jobj.has(kUserName) && !jobj.get(kUserName).isJsonNull() ? jobj.get(kUserName).getAsString() : "";
        _name = jobj.has(kName) && !jobj.get(kName).isJsonNull() ? jobj.get(kName).getAsString() : "";
        _noOfTales = jobj.has(kTales) && !jobj.get(kTales).isJsonNull() ? jobj.get(kTales).getAsInt() : 0;
        _email = jobj.has(kEmail) && !jobj.get(kEmail).isJsonNull() ? jobj.get(kEmail).getAsString() : "";
        _noOfFollowers = jobj.has(kFollowers) && !jobj.get(kFollowers).isJsonNull() ? jobj.get(kFollowers).getAsInt() : 0;
        _noOfFollowing = jobj.has(kFollowing) && !jobj.get(kFollowing).isJsonNull() ? jobj.get(kFollowing).getAsInt() : 0;
        _userFollowed = jobj.has(kFollowed) && !jobj.get(kFollowed).isJsonNull() ? jobj.get(kFollowed).getAsBoolean() : false;
        _bio = jobj.has(kBio) && !jobj.get(kBio).isJsonNull() ? jobj.get(kBio).getAsString() : "";
        _location = jobj.has(kLocation) && !jobj.get(kLocation).isJsonNull() ? jobj.get(kLocation).getAsString() : "";
        _link = jobj.has(kLink) && !jobj.get(kLink).isJsonNull() ? jobj.get(kLink).getAsString() : "";
        // A payload with "un":"" or no "un" key gives a user who is not logged in.
        _loggedIn = _userName != null && !_userName.equals("");
    }

    public User(String id, String username, String name, String email, String deviceId, int noOfTales) {
        _userId = id;
        _userName = username;
        _name = name;
        _email = email;
        _deviceId = deviceId;
        _noOfTales = noOfTales;
        // User("1", null, ...) and User("1", "", ...) both give _loggedIn false.
        _loggedIn = _userName != null && !_userName.equals("");
    }

    /* Getters */
    public boolean getLoggedIn() {
        return _loggedIn;
    }

    public boolean getUserFollowed() {
        return _userFollowed;
    }

    public String getId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    public String getEmail() {
        return _email;
    }

    public int getTalesCount() {
        return _noOfTales;
    }

    public int getFollowersCount() {
        return _noOfFollowers;
    }

    public int getFollowingCount() {
        return _noOfFollowing;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public String getName() {
        return _name;
    }

    public String getLink() {
        return _link;
    }

    public String getLocation() {
        return _location;
    }

    public String getBio() {
        return _bio;
    }

    /**
     * With username "" or null and device id "d1", this returns "d1"; with username "ann", it
     * returns "ann".
     */
    public String getIdToLike() { return _userName != null && !_userName.equals("") ? _userName : _deviceId; }

    /* Setters */
    public void setUserFollowed(boolean followed) {
        _userFollowed = followed;
    }

    public void setFollowersCount(int count) {
        _noOfFollowers = count;
    }

    public void setFollowingCount(int count) {
        _noOfFollowing = count;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setBio(String bio) {
        _bio = bio;
    }

    public void setLocation(String location) {
        _location = location;
    }

    public void setLink(String link) {
        _link = link;
    }

    public void setEmail(String email) { _email = email; }

    /**
     * Recomputes _loggedIn from the new username; the id, email, device id, following count, bio,
     * location and link are left as they were.
     */
    public void setFields(String username, String name, boolean isFollowed, int followers, int tales) {
        _userName = username;
        _name = name;
        _userFollowed = isFollowed;
        _noOfFollowers = followers;
        _noOfTales = tales;
        _loggedIn = _userName != null && !_userName.equals("");
    }

    /**
     * Copies every field, including the public flags and the device id. A null argument throws a
     * NullPointerException.
     */
    public void copyUser(User user) {
        _userId = user._userId;
        _userName = user._userName;
        _name = user._name;
        _email = user._email;
        _deviceId = user._deviceId;
        _link = user._link;
        _bio = user._bio;
        _location = user._location;
        _loggedIn = user._loggedIn;
        _noOfTales = user._noOfTales;
        _userFollowed = user._userFollowed;
        _noOfFollowers = user._noOfFollowers;
        _noOfFollowing = user._noOfFollowing;
        isUpdating = user.isUpdating;
        retryFlag = user.retryFlag;
        isLoading = user.isLoading;
    }
}
