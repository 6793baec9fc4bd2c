/*
 * Keeps user identity, launch and share counters, UI flags and cached JSON feeds in one private
 * SharedPreferences file named by a string resource. Each setter opens a fresh editor, puts one
 * value and commits, so each call is its own synchronous write; getters return a fixed default
 * when a key is absent. The four feed setters store raw JSON text, and the matching getters parse
 * it with Gson into Tale or Day lists, returning an empty list and reporting to the tracker when
 * parsing fails. logOutUser drops the identity keys and restarts MainActivity, while
 * clearLocalData drops only the cached feeds.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallatro.basicapp.models.Day;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import java.util.ArrayList;

public class SessionManager {

	/**
	 * The one preferences file read and written by every method, opened once in the constructor.
	 */
	SharedPreferences pref;

	/**
	 * Reassigned by every setter just before use; no getter reads it.
	 */
	SharedPreferences.Editor editor;

	/**
	 * Used for the preferences name, the device id fallback and the Tale parsing helpers.
	 */
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = 0;

	// Tale JSON components
	private static final String kLikes = "likes";
	/**
	 * Keys inside the cached JSON: likes, tales and followed are read at the top level, screen and
	 * ts only by getHome.
	 */
	private static final String kTales = "tales";
	private static final String kFollowed = "followed";
	private static final String kScreen = "screen";
	private static final String kTimeStamp = "ts";
	
	// Shared pref keys
	private static final String DEVICE_ID = "did";
	/**
	 * The five keys from USER_ID to TALES_COUNT are the ones logOutUser removes; DEVICE_ID stays.
	 */
	private static final String USER_ID = "uid";
	private static final String USERNAME= "un";
	private static final String NAME= "nm";
	private static final String EMAIL= "em";
	private static final String TALES_COUNT= "tl_count";
	private static final String SHARED_FLAG = "shared";
	
	/**
	 * Each of these pairs an epoch with a launch count, both stored as long and defaulting to 0.
	 */
	private static final String CROSS_DATE = "cross_date";
	private static final String CROSS_LAUNCH_COUNT = "cross_launch_count";

	private static final String DATE_FIRST_LAUNCH = "date_first_launch";
	private static final String SHARE_DATE = "share_date";
	private static final String SHARE_LAUNCH_COUNT = "share_launch_count";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DO_NOT_SHOW_RATE = "dont_show_again";
	private static final String LOCAL_NOTIFICATION_DISABLED = "lnd";

	private static final String USER_UPDATED = "updated";
	private static final String SESSION_SET = "session_set";
	private static final String DP_REFRESH_NEEDED = "dp_refresh";	
	private static final String NEW_COUNT = "new_count";	
	private static final String WELCOME_USER = "wu";
	private static final String INSTALLED_DAY = "installed_day";

	/**
	 * These four keys hold raw JSON strings and are the only keys clearLocalData removes.
	 */
	private static final String FEATURED = "ft";
	private static final String HOME = "hm";
	private static final String MY_TALES = "mt";
	private static final String FOLLOWED_TALES = "fwt";
	private static final String COMMENTS_TIME_STAMP = "comments_ts";
	private static final String UPDATE_SHOWN = "us";
	private static final String RESPONSE_TITLE = "rt";
	private static final String RESPONSE_CONTENT = "rc";
	private static final String ALARM_STATUS = "alarm_reset";
	private static final String SUGGESTIONS = "sugs";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		// Mode 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
		pref = _context.getSharedPreferences(context.getResources().getString(R.string.session_pref),
				PRIVATE_MODE);
	}
	
	public String getSuggestions() {
		// The default is the text of an empty JSON array, unlike the feed getters, whose default
		// is an empty object.
		return pref.getString(SUGGESTIONS, "[]");
	}
	
	public String getName() {
		return pref.getString(NAME, "");
	}

	public String getResponseTitle() {
		return pref.getString(RESPONSE_TITLE, "");
	}

	public String getResponseContent() {
		return pref.getString(RESPONSE_CONTENT, "");
	}

	public String getCommentsTimeStamp() {
		// A null default lets callers tell a timestamp that was never stored from an empty one.
		return pref.getString(COMMENTS_TIME_STAMP, null);
	}
	
	public int getNewCount() {
		return pref.getInt(NEW_COUNT, 0);
	}

	public boolean getUpdateShown() {
		return pref.getBoolean(UPDATE_SHOWN, false);
	}

	public boolean isDisplayPictureRefreshNeeded() {
		return pref.getBoolean(DP_REFRESH_NEEDED, false);
	}
	
	public boolean getUserUpdated() {
		return pref.getBoolean(USER_UPDATED, false);
	}
	
	public boolean getLocalNotificationDisabled() {
		return pref.getBoolean(LOCAL_NOTIFICATION_DISABLED, false);
	}

	public String getEmail() {
		return pref.getString(EMAIL, "");
	}

	public String getUsername() {
		return pref.getString(USERNAME, "");
	}
	
	public String getDeviceId() {
		// The fallback is computed by Utilities.getDeviceId on every call, even when an id is
		// stored, because Java evaluates arguments before the lookup.
		return pref.getString(DEVICE_ID, Utilities.getDeviceId(_context));
	}
	
	public int getInstalledDay() {
		// -1 means no installed day has been stored yet.
		return pref.getInt(INSTALLED_DAY, -1);
	}
	
	public int getTalesCount() {
		return pref.getInt(TALES_COUNT, 0);
	}

	public String getUserId() {
		return pref.getString(USER_ID, "");
	}

	public User getUser() {
		// Built fresh from six separate reads on each call, so it reflects the latest stored
		// values.
		User user = new User(getUserId(), getUsername(), getName(),
				getEmail(), getDeviceId(), getTalesCount());
		return user;
	}
	
	public boolean getSessionSet() {
		return pref.getBoolean(SESSION_SET, false);
	}
	
	public boolean getAlarmStatus() {
		return pref.getBoolean(ALARM_STATUS, false);
	}
	
	public boolean getWelcomeUserStatus() {
		return pref.getBoolean(WELCOME_USER, false);
	}

	public void setSessionSet(boolean set) {
		editor = pref.edit();
		editor.putBoolean(SESSION_SET, set);
		// commit writes to disk before returning, so a new SessionManager sees the value right
		// away.
		editor.commit();
	}
	
	public void setDisplayRefreshNeeded(boolean set) {
		editor = pref.edit();
		editor.putBoolean(DP_REFRESH_NEEDED, set);
		editor.commit();
	}
	
	public void setInstalledDay(int day) {
		editor = pref.edit();
		editor.putInt(INSTALLED_DAY, day);
		editor.commit();
	}
	
	public void setNewCount(int count) {
		editor = pref.edit();
		editor.putInt(NEW_COUNT, count);
		editor.commit();
	}
	
	public void setCommentsTimeStamp(String timeStamp) {
		editor = pref.edit();
		editor.putString(COMMENTS_TIME_STAMP, timeStamp);
		editor.commit();
	}
	
	public void setUserUpdated(boolean set) {
		editor = pref.edit();
		editor.putBoolean(USER_UPDATED, set);
		editor.commit();
	}
	
	public void setLocalNotificationDisabled(boolean set) {
		editor = pref.edit();
		editor.putBoolean(LOCAL_NOTIFICATION_DISABLED, set);
		editor.commit();
	}
	
	public void setSuggestions(String suggestions) {
		editor = pref.edit();
		editor.putString(SUGGESTIONS, suggestions);
		editor.commit();
	}
	
	public void setAlarmStatus(boolean set) {
		editor = pref.edit();
		editor.putBoolean(ALARM_STATUS, set);
		editor.commit();
	}
	
	public void setWelcomeUserStatus(boolean set) {
		editor = pref.edit();
		editor.putBoolean(WELCOME_USER, set);
		editor.commit();
	}

	public void setTalesCount(int count) {
		editor = pref.edit();
		editor.putInt(TALES_COUNT, count);
		editor.commit();
	}

	public ArrayList<Tale> getFeatured(Activity activity) {
		// The "{}" default parses to an empty object, so every array falls back to empty and an
		// unset feed yields an empty list without an exception.
		String data = pref.getString(FEATURED, "{}");
		ArrayList<Tale> talesList;

		try {
			JsonParser jsonParser = new JsonParser();

			JsonElement response = jsonParser.parse(data);
			JsonObject result = response.getAsJsonObject();
			JsonArray likes;
			// A key present but set to JSON null would make getAsJsonArray throw, so it is treated
			// as an empty array instead.
			if (result.has(kLikes) && !result.get(kLikes).isJsonNull())
				likes = result.get(kLikes).getAsJsonArray();
			else
				likes = new JsonArray();

			JsonArray tale_array;
			if (result.has(kTales) && !result.get(kTales).isJsonNull())
				tale_array = result.get(kTales).getAsJsonArray();
			else
				tale_array = new JsonArray();
			
			JsonArray fol_tale_array;
			if (result.has(kFollowed) && !result.get(kFollowed).isJsonNull())
				fol_tale_array = result.get(kFollowed).getAsJsonArray();
			else
				fol_tale_array = new JsonArray();

			// Only this feed passes the followed array and uses the shuffling variant.
			talesList = Tale.getTalesAndShuffle(_context, tale_array, likes, fol_tale_array);

		} catch (Exception ex) {
			// The report carries the whole stored JSON; with a null activity the failure is
			// swallowed silently.
			if (activity != null && data != null)
				Utilities.getTracker(activity).sendException(
						"Session Exception", ex.getLocalizedMessage()
						+ ": (SessionManager.getFeatured(Activity)) " + data);
			// Any exception, such as malformed text or a top level that is not an object, yields
			// an empty list instead of propagating.
			talesList = new ArrayList<Tale>();
		}
		return talesList;
	}
	
	public ArrayList<Day> getHome(Activity activity) {
		// Expected shape: an object with a likes array and a screen array of day objects, each
		// holding its own tales array and a ts value.
		String data = pref.getString(HOME, "{}");
		ArrayList<Day> daysList;

		try {
			JsonParser jsonParser = new JsonParser();

			JsonElement response = jsonParser.parse(data);
			JsonObject result = response.getAsJsonObject();
			JsonArray likes;
			if (result.has(kLikes) && !result.get(kLikes).isJsonNull())
				likes = result.get(kLikes).getAsJsonArray();
			else
				likes = new JsonArray();

			JsonArray day_array;
			if (result.has(kScreen) && !result.get(kScreen).isJsonNull())
				day_array = result.get(kScreen).getAsJsonArray();
			else
				day_array = new JsonArray();
			
			daysList = new ArrayList<Day>();
			
			// Each screen element must be an object; one bad element throws and discards every day
			// already built.
			for (JsonElement day : day_array) {
				JsonObject day_object = day.getAsJsonObject();
				JsonArray tale_array;
				if (day_object.has(kTales) && !day_object.get(kTales).isJsonNull())
					tale_array = day_object.get(kTales).getAsJsonArray();
				else
					tale_array = new JsonArray();
				
				// The same top-level likes array is applied to the tales of every day.
				ArrayList<Tale> talesList = Tale.getTales(_context, tale_array, likes);
				
				// A missing or null ts gives the Day an empty time stamp rather than failing.
				String time_stamp="";
				if (day_object.has(kTimeStamp) && !day_object.get(kTimeStamp).isJsonNull())
					time_stamp = day_object.get(kTimeStamp).getAsString();
				
				Day day_to_add = new Day(talesList, time_stamp);
				daysList.add(day_to_add);
			}
			
			// Sorting runs once, after all days have been built.
			Day.sortByTime(daysList);

		} catch (Exception ex) {
			if (activity != null && data != null)
				Utilities.getTracker(activity).sendException(
						"Session Exception", ex.getLocalizedMessage()
						+ ": (SessionManager.getHome(Activity)) " + data);
			daysList = new ArrayList<Day>();
		}
		return daysList;
	}
	
	public ArrayList<Tale> getMyTales(Activity activity) {
		String data = pref.getString(MY_TALES, "{}");
		ArrayList<Tale> mytalesList;

		try {
			JsonParser jsonParser = new JsonParser();

			JsonElement response = jsonParser.parse(data);
			JsonObject result = response.getAsJsonObject();
			JsonArray likes;
			if (result.has(kLikes) && !result.get(kLikes).isJsonNull())
				likes = result.get(kLikes).getAsJsonArray();
			else
				likes = new JsonArray();
			
			JsonArray tale_array;
			if (result.has(kTales) && !result.get(kTales).isJsonNull())
				tale_array = result.get(kTales).getAsJsonArray();
			else
				tale_array = new JsonArray();
			
			// Same parsing as getFeatured, but without the followed array and without shuffling.
			mytalesList = Tale.getTales(_context, tale_array, likes);

		} catch (Exception ex) {
			if (activity != null && data != null)
				Utilities.getTracker(activity)
						.sendException(
								"Session Exception",
								ex.getLocalizedMessage()
										+ ": (SessionManager.getMyTales(Activity)) "
										+ data);
			mytalesList = new ArrayList<Tale>();
		}
		return mytalesList;
	}
	
	public ArrayList<Tale> getFollowedTales(Activity activity) {
		String data = pref.getString(FOLLOWED_TALES, "{}");
		ArrayList<Tale> ftalesList;

		try {
			JsonParser jsonParser = new JsonParser();

			JsonElement response = jsonParser.parse(data);
			JsonObject result = response.getAsJsonObject();
			JsonArray likes;
			if (result.has(kLikes) && !result.get(kLikes).isJsonNull())
				likes = result.get(kLikes).getAsJsonArray();
			else
				likes = new JsonArray();

			JsonArray tale_array;
			if (result.has(kTales) && !result.get(kTales).isJsonNull())
				tale_array = result.get(kTales).getAsJsonArray();
			else
				tale_array = new JsonArray();
			
			// Identical to getMyTales except for the preference key it reads.
			ftalesList = Tale.getTales(_context, tale_array, likes);

		} catch (Exception ex) {
			if (activity != null && data != null)
				Utilities.getTracker(activity).sendException(
						"Session Exception", ex.getLocalizedMessage()
						+ ": (SessionManager.getFollowedTales(Activity)) " + data);
			ftalesList = new ArrayList<Tale>();
		}
		return ftalesList;
	}
	
	public void setResponseTitle(String rt) {
		editor = pref.edit();
		editor.putString(RESPONSE_TITLE, rt);
		editor.commit();
	}
	
	public void setResponseContent(String rc) {
		editor = pref.edit();
		editor.putString(RESPONSE_CONTENT, rc);
		editor.commit();
	}

	public void setUpdateShown(boolean shown) {
		editor = pref.edit();
		editor.putBoolean(UPDATE_SHOWN, shown);
		editor.commit();
	}
	
	/**
	 * Stored unchecked; invalid JSON only shows up later, when getFeatured parses it and returns
	 * an empty list.
	 */
	public void setFeatured(String ft) {
		editor = pref.edit();
		editor.putString(FEATURED, ft);
		editor.commit();
	}
	
	public void setHome(String hm) {
		editor = pref.edit();
		editor.putString(HOME, hm);
		editor.commit();
	}
	
	public void setMyTales(String mt) {
		editor = pref.edit();
		editor.putString(MY_TALES, mt);
		editor.commit();
	}
	
	public void setFollowedTales(String fwt) {
		editor = pref.edit();
		editor.putString(FOLLOWED_TALES, fwt);
		editor.commit();
	}

	public void setUserId(String userId) {
		editor = pref.edit();
		editor.putString(USER_ID, userId);
		editor.commit();
	}

	public void setUserName(String username) {
		editor = pref.edit();
		editor.putString(USERNAME, username);
		editor.commit();
	}
	
	public void setName(String name) {
		editor = pref.edit();
		editor.putString(NAME, name);
		editor.commit();
	}
	
	public void setDeviceId(String deviceId) {
		editor = pref.edit();
		editor.putString(DEVICE_ID, deviceId);
		editor.commit();
	}

	public void setEmail(String email) {
		editor = pref.edit();
		editor.putString(EMAIL, email);
		editor.commit();
	}

	public boolean doNotShowRate() {
		return pref.getBoolean(DO_NOT_SHOW_RATE, false);
	}

	public void setDoNotShowRate(boolean set) {
		editor = pref.edit();
		editor.putBoolean(DO_NOT_SHOW_RATE, set);
		editor.commit();
	}

	public long getLaunchCount() {
		return pref.getLong(LAUNCH_COUNT, 0);
	}

	public void setLaunchCount(long count) {
		editor = pref.edit();
		editor.putLong(LAUNCH_COUNT, count);
		editor.commit();
	}


	/**
	 * 0 means no first launch has been recorded.
	 */
	public long getFirstLaunchEpoch() {
		return pref.getLong(DATE_FIRST_LAUNCH, 0);
	}


	public void setFirstLaunchEpoch(long epoch) {
		editor = pref.edit();
		editor.putLong(DATE_FIRST_LAUNCH, epoch);
		editor.commit();
	}

	public long getShareLaunchEpoch() {
		return pref.getLong(SHARE_DATE, 0);
	}

	public void setShareLaunchEpoch(long epoch) {
		editor = pref.edit();
		editor.putLong(SHARE_DATE, epoch);
		editor.commit();
	}
	
	public long getShareLaunchCount() {
		return pref.getLong(SHARE_LAUNCH_COUNT, 0);
	}

	public void setShareLaunchCount(long count) {
		editor = pref.edit();
		editor.putLong(SHARE_LAUNCH_COUNT, count);
		editor.commit();
	}
	
	public boolean sharedFlag() {
		return pref.getBoolean(SHARED_FLAG, false);
	}

	public void setSharedFlag(boolean set) {
		editor = pref.edit();
		editor.putBoolean(SHARED_FLAG, set);
		editor.commit();
	}
	
	public long getCrossLaunchEpoch() {
		return pref.getLong(CROSS_DATE, 0);
	}

	public void setCrossLaunchEpoch(long epoch) {
		editor = pref.edit();
		editor.putLong(CROSS_DATE, epoch);
		editor.commit();
	}
	
	public long getCrossLaunchCount() {
		return pref.getLong(CROSS_LAUNCH_COUNT, 0);
	}

	public void setCrossLaunchCount(long count) {
		editor = pref.edit();
		editor.putLong(CROSS_LAUNCH_COUNT, count);
		editor.commit();
	}

	/**
	 * Removes only the five identity keys; the device id, cached feeds, counters and flags
	 * survive. The toast and restart use the context passed in, not the stored one.
	 */
	public void logOutUser(Context context) {
		editor = pref.edit();
		editor.remove(USER_ID);
		editor.remove(NAME);
		editor.remove(EMAIL);
		editor.remove(USERNAME);
		editor.remove(TALES_COUNT);
		editor.commit();
		
		Toast.makeText(context, "Sorry, you have been logged out. Please try logging in again.", Toast.LENGTH_LONG).show();
		Intent startActivity = new Intent(context, MainActivity.class);
		// NEW_TASK lets the start succeed from a context that is not an Activity; CLEAR_TOP
		// removes activities above an existing MainActivity.
		startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(startActivity);
	}
	
	/**
	 * Identity is kept; after this every feed getter returns an empty list through the "{}"
	 * default.
	 */
	public void clearLocalData() {
		editor = pref.edit();
		editor.remove(FEATURED);
		editor.remove(HOME);
		editor.remove(MY_TALES);
		editor.remove(FOLLOWED_TALES);
		editor.commit();
	}

}
