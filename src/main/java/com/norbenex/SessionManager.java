package com.norbenex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A class to hold the analytics data which only store locally on the app
 * not a user session
 */
public class SessionManager {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;

    /**
     * 0 is Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String PREF_FILE = "mocPref";

    // All Shared Preferences Keys
    private static final String ANALYTICS_PENDING = "pending";


    public SessionManager(Context context) {

        this._context = context;
        pref = _context.getSharedPreferences(PREF_FILE, PRIVATE_MODE);
    }

    /**
     * commit writes synchronously and blocks the caller until the write finishes.
     */
    public void setAnalyticsPending(String pendingData) {

        editor = pref.edit();
        editor.putString(ANALYTICS_PENDING, pendingData);
        editor.commit();
    }

    public String getAnalyticsPending() {
        // Returns "[]" when nothing was ever stored, so callers always get a parseable empty
        // batch.
        String data = pref.getString(ANALYTICS_PENDING, "[]");
        return data;
    }
}
