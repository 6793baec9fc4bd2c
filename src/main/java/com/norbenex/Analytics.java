package com.norbenex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.example.mocioun.norbenex.R;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueClient;
import com.microsoft.azure.storage.queue.CloudQueueMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The norbenex class
 * Use the instance methods to send the different types of events
 *
 */
public class Analytics {
    /**
     * Single shared instance. It stays null until setUpTracker runs, so getTracker returns null
     * before that.
     */
    private static Analytics mAnalytics;
    private Context mContext;

    private String STORAGE_CONNECTION_STRING;
    private String QUEUE;
    private String mUsername = "";
    /**
     * Set on the main thread while a failed send is recorded, so that its exception event waits
     * in the pending store for the next event instead of starting a new send at once.
     */
    private boolean mHoldSending;


    private Analytics(Context mContext, String name, String key, String queue,String un) {

        // The account key is embedded in the connection string. A name or key containing ';'
        // changes how the string is parsed.
        // The "basicapp.analytics.key" and "basicapp.analytics.queue" settings replace the key and
        // the queue endpoint, e.g. for a local emulator; unset, the given key and the account's
        // own endpoint are used.
        this.STORAGE_CONNECTION_STRING = "DefaultEndpointsProtocol=https;AccountName=" + name + ";AccountKey=" + System.getProperty("basicapp.analytics.key", key);
        String queueEndpoint = System.getProperty("basicapp.analytics.queue");
        if (queueEndpoint != null) {
            this.STORAGE_CONNECTION_STRING += ";QueueEndpoint=" + queueEndpoint;
        }
        this.QUEUE = queue;

        this.mContext = mContext;
        mUsername = un;
    }

    /**
     * User must call this method before using Analytics Tracker
     *
     * @param context    Application context
     * @param name       Azure storage account name
     * @param key        API key for azure storage queue
     * @param queue      storage queue name
     * @param un un of user if aviable;
     */
    public static void setUpTracker(Context context, String name, String key, String queue, String un) {
        // Each call replaces the previous tracker, including its username.
        mAnalytics = new Analytics(context, name, key, queue,un);
    }

    /**
     * May return null if setUpTracker has not been called.
     */
    public static Analytics getTracker() {
        return mAnalytics;
    }

    /**
     * Call this method to add the analytics data for launch of the app
     *
     * @param appLaunchMethod method of the launch data
     */
    public void appLaunched(String appLaunchMethod) {
        sendAnalytics(AnalyticsType.AnalyticsTypeLaunch, appLaunchMethod);
    }

    /**
     * Call this method to add the analytics data for termination of the app
     *
     * @param appTerminateMethod method of the termination data
     */
    public void appTerminated(String appTerminateMethod) {
        sendAnalytics(AnalyticsType.AnalyticsTypeTerminate, appTerminateMethod);
    }

    /**
     * Call this method to add the analytics data for a view of the app
     *
     * @param viewName view name
     * @param viewType view type
     */
    public void viewShowed(String viewName, String viewType) {
        sendAnalytics(AnalyticsType.AnalyticsTypeView, viewName, viewType);
    }

    /**
     * Call this method to add the analytics data for a general event happen in the app
     *
     * @param eventName event name
     * @param eventLabel event label, extra label you want to add
     */
    public void trackEvent(String eventName, String eventLabel) {
        sendAnalytics(AnalyticsType.AnalyticsTypeEvent, eventName, eventLabel);
    }

    /**
     * Call this method to add the analytics data for a button clicked in the app
     *
     * @param buttonTitle Button title
     * @param buttonType  Button type
     */
    public void buttonClicked(String buttonTitle, String buttonType) {
        sendAnalytics(AnalyticsType.AnalyticsTypeClick, buttonTitle, buttonType);
    }

    /**
     * Call this method to add the analytics data for a ad view in the app
     *
     * @param adTitle      Ad title
     * @param adZone       Ad zone
     * @param adName       Ad name
     */
    public void adViewed(String adTitle, String adZone, String adName) {
        sendAnalytics(AnalyticsType.AnalyticsTypeAdView, adTitle, adZone, adName);
    }

    /**
     * Call this method to add the analytics data for a ad clicked in the app
     *
     * @param adTitle      Ad title
     * @param adZone       Ad zone
     * @param adName       Ad name
     */
    public void adClicked(String adTitle, String adZone, String adName) {
        sendAnalytics(AnalyticsType.AnalyticsTypeAdClick, adTitle, adZone, adName);
    }

    /**
     * Call this method to add the analytics data for all the installed apps in the device
     *
     * @param appNames Array of names of the installed apps
     */
    public void installedApps(String... appNames) {
        sendAnalytics(AnalyticsType.AnalyticsTypeAppsInstalled, appNames);
    }

    /**
     * Call this method to add the analytics data for the feedback gathered in the app
     *
     * @param feedback Feedback data
     * @param email    Email ID of the user
     */
    public void sendFeedback(String feedback, String email) {
        sendAnalytics(AnalyticsType.AnalyticsTypeFeedback, feedback, email);
    }

    /**
     * Call this method to add the analytics data for exception happen in the app
     *
     * @param exception exception extracted
     * @param stackTrace stack trace of the exception
     */
    public void sendException(String exception,String stackTrace){
        sendAnalytics(AnalyticsType.AnalyticsTypeException, exception,stackTrace);
    }

    /**
     * Call this method if you want to set the user name of the user so the followings data will
     * store with that user name
     *
     * @param un name of the user
     */
    public void setUsername(String un){
        // Only affects events built after this call; events already queued keep the old name.
        mUsername = un;
    }

    private enum AnalyticsType {
        AnalyticsTypeLaunch,
        AnalyticsTypeView,
        AnalyticsTypeClick,
        AnalyticsTypeAdClick,
        AnalyticsTypeAdView,
        AnalyticsTypeAppsInstalled,
        AnalyticsTypeFeedback,
        AnalyticsTypeException,
        AnalyticsTypeTerminate,
        AnalyticsTypeEvent
    }

    /**
     * Network work must run off the main thread. The connection is checked again here because it
     * may drop between queueing and running. When offline the batch goes back to the pending
     * store, which the caller already cleared.
     */
    class SendAzureStorage extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(final String... params) {

            if(checkInternetConnection()){
                // Only the first parameter is used; callers always pass the serialized batch as
                // one string.
                sendAzureStorage(params[0]);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        keepPending(params[0]);
                    }
                });
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    /**
     * Runs on the AsyncTask worker thread and posts the whole pending batch as one queue message.
     * On failure, back on the main thread where events are recorded, the batch goes back in front
     * of the pending events so the next event sends it, unless the exception is an
     * IllegalArgumentException; then the batch is discarded. The failure is then recorded through
     * sendAnalytics as an exception event, which waits for the next event too.
     */
    private void sendAzureStorage(final String dataToSend) {
        try {

            // Setup the cloud storage account.
            CloudStorageAccount account = CloudStorageAccount.parse(STORAGE_CONNECTION_STRING);

            // Create a queue service object for the default account
            CloudQueueClient queueClient = account.createCloudQueueClient();

            // Retrieve a reference to a queue.
            CloudQueue queue = queueClient.getQueueReference(QUEUE);

            // Add a message to the queue.
            CloudQueueMessage message = new CloudQueueMessage(dataToSend);
            queue.addMessage(message);
        } catch (final Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // IllegalArgumentException is treated as a batch that will never be accepted,
                    // so it is dropped rather than retried with every later event.
                    if (!(e instanceof IllegalArgumentException)) {
                        keepPending(dataToSend);
                    }
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String sStackTrace = sw.toString(); // stack trace as a string

                    // The exception event is stored behind the batch; sending both at once would
                    // fail the same way again and again.
                    mHoldSending = true;
                    sendAnalytics(AnalyticsType.AnalyticsTypeException, e.getLocalizedMessage(),sStackTrace);
                    mHoldSending = false;
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Runs on the main thread: puts a batch that was not sent in front of the events stored since
     * it was handed off, so none of them is overwritten and the next event sends them all.
     */
    private void keepPending(String batch) {
        SessionManager session = new SessionManager(mContext);
        try {
            JSONArray kept = new JSONArray(batch);
            JSONArray since = new JSONArray(session.getAnalyticsPending());
            for (int i = 0; i < since.length(); i++) {
                kept.put(since.get(i));
            }
            session.setAnalyticsPending(kept.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a "thtaleview" event for the given ids. It skips app, version and OS fields. Here
     * detailView goes to "dv" and "m" is always true. Pending events are merged and flushed the
     * same way as in sendAnalytics.
     */
    public void sendTaleView(ArrayList<String> tales,boolean detailView){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            SessionManager session = new SessionManager(mContext);

            String mPendingAnalyticsData = session.getAnalyticsPending();

            JSONArray analyticsDataJSONArray;
            try {
                analyticsDataJSONArray = new JSONArray(mPendingAnalyticsData);
            } catch (JSONException e) {
                analyticsDataJSONArray = new JSONArray();
                e.printStackTrace();
            }

            JSONArray tids = new JSONArray(tales);
            JSONObject toSend = new JSONObject();

            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String device_id = tm.getDeviceId();
                if (device_id == null) {
                    device_id = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
                }

                toSend.put("did", device_id);
                toSend.put("time", System.currentTimeMillis());
                toSend.put("typ", "thtaleview");

                JSONObject dataToSend = new JSONObject();

                dataToSend.put("tids",tids);
                dataToSend.put("dv",detailView);

                // A null username is written as an explicit JSON null, so the key is always
                // present.
                if(mUsername != null){
                    dataToSend.put("un", mUsername);
                }
                else {
                    dataToSend.put("un", JSONObject.NULL);
                }

                dataToSend.put("m",true);
                toSend.put("data", dataToSend);

                analyticsDataJSONArray.put(toSend);

                if (checkInternetConnection()) {
                    session.setAnalyticsPending("[]");
                    new SendAzureStorage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,analyticsDataJSONArray.toString());
                } else {
                    session.setAnalyticsPending(analyticsDataJSONArray.toString());
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Records a "thprofileview" event with the same batching and merging rules as sendTaleView.
     */
    public void sendProfileView(String profile_id){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            SessionManager session = new SessionManager(mContext);

            String mPendingAnalyticsData = session.getAnalyticsPending();

            JSONArray analyticsDataJSONArray;
            try {
                analyticsDataJSONArray = new JSONArray(mPendingAnalyticsData);
            } catch (JSONException e) {
                analyticsDataJSONArray = new JSONArray();
                e.printStackTrace();
            }

            JSONObject toSend = new JSONObject();

            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String device_id = tm.getDeviceId();
                if (device_id == null) {
                    device_id = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
                }

                toSend.put("did", device_id);
                toSend.put("time", System.currentTimeMillis());
                toSend.put("typ", "thprofileview");

                JSONObject dataToSend = new JSONObject();

                dataToSend.put("pid",profile_id);

                if(mUsername != null){
                    dataToSend.put("un", mUsername);
                }
                else {
                    dataToSend.put("un", JSONObject.NULL);
                }

                dataToSend.put("m",true);
                toSend.put("data", dataToSend);

                analyticsDataJSONArray.put(toSend);

                if (checkInternetConnection()) {
                    session.setAnalyticsPending("[]");
                    new SendAzureStorage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,analyticsDataJSONArray.toString());
                } else {
                    session.setAnalyticsPending(analyticsDataJSONArray.toString());
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Records a "thshareclick" event. Null ids or a null referral are kept as JSON null rather
     * than leaving the key out.
     */
    public void sendShareClick(String profile_id,String tale_id,String referral){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            SessionManager session = new SessionManager(mContext);

            String mPendingAnalyticsData = session.getAnalyticsPending();

            JSONArray analyticsDataJSONArray;
            try {
                analyticsDataJSONArray = new JSONArray(mPendingAnalyticsData);
            } catch (JSONException e) {
                analyticsDataJSONArray = new JSONArray();
                e.printStackTrace();
            }

            JSONObject toSend = new JSONObject();

            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String device_id = tm.getDeviceId();
                if (device_id == null) {
                    device_id = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
                }

                toSend.put("did", device_id);
                toSend.put("time", System.currentTimeMillis());
                toSend.put("typ", "thshareclick");

                JSONObject dataToSend = new JSONObject();

                if(profile_id != null){
                    dataToSend.put("pid", profile_id);
                }
                else{
                    dataToSend.put("pid", JSONObject.NULL);
                }

                if(tale_id != null){
                    dataToSend.put("tid",tale_id);
                }
                else {
                    dataToSend.put("tid", JSONObject.NULL);
                }

                if(referral != null){
                    dataToSend.put("unf", referral);
                }
                else {
                    dataToSend.put("unf", JSONObject.NULL);
                }


                if(mUsername != null){
                    dataToSend.put("un", mUsername);
                }
                else {
                    dataToSend.put("un", JSONObject.NULL);
                }

                dataToSend.put("m",true);
                toSend.put("data", dataToSend);

                analyticsDataJSONArray.put(toSend);

                if (checkInternetConnection()) {
                    session.setAnalyticsPending("[]");
                    new SendAzureStorage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,analyticsDataJSONArray.toString());
                } else {
                    session.setAnalyticsPending(analyticsDataJSONArray.toString());
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }




    /**
     * Shared pipeline for all typed events. It loads the pending JSON array, appends one event
     * object, then either sends the whole array and clears the store, or stores the grown array
     * when offline or while a failed send is recorded. A corrupt stored value is replaced by an
     * empty array, which drops the old events. share_columns must hold as many values as the
     * chosen case reads, for example 3 for ad events; fewer throws
     * ArrayIndexOutOfBoundsException, which is not caught here. Below API 15 nothing is recorded.
     */
    private void sendAnalytics(AnalyticsType typ, String... share_columns) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            SessionManager session = new SessionManager(mContext);

            String mPendingAnalyticsData = session.getAnalyticsPending();

            JSONArray analyticsDataJSONArray;
            try {
                analyticsDataJSONArray = new JSONArray(mPendingAnalyticsData);
            } catch (JSONException e) {
                analyticsDataJSONArray = new JSONArray();
                e.printStackTrace();
            }

            JSONObject toSend = new JSONObject();

            try {
                toSend.put("app", mContext.getPackageName());
                // getPackageInfo on the app's own package name can still declare
                // NameNotFoundException; that is caught below and the event is skipped.
                toSend.put("appv", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);

                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // getDeviceId can return null, for example on devices without telephony;
                // ANDROID_ID is then used instead.
                String device_id = tm.getDeviceId();
                if (device_id == null) {
                    device_id = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
                }

                toSend.put("did", device_id);
                toSend.put("time", System.currentTimeMillis());
                toSend.put("os", "a");
                toSend.put("osv", Build.VERSION.RELEASE);
                // analytics_version must be a decimal integer string; otherwise Integer.valueOf
                // throws NumberFormatException, which is not caught here.
                toSend.put("ver", Integer.valueOf(mContext.getResources().getString(R.string.analytics_version)));


                JSONObject dataToSend = new JSONObject();

                // Each case sets typ on the outer object and puts its fields in data. A type with
                // no case would be sent without typ or data.
                switch (typ) {
                    case AnalyticsTypeLaunch: {
                        toSend.put("typ", "launch");
                        dataToSend.put("mode", share_columns[0]);
                        dataToSend.put("ph_make", getDeviceName());
                        dataToSend.put("ph_lan", getDeviceLanguage());
                        dataToSend.put("ph_tz", getDeviceTimeZone());
                        dataToSend.put("ph_ctry", getDeviceCountry());
                        dataToSend.put("ph_net", getDeviceNetwork());
                        // mUsername may be null. In that case org.json removes the key instead of
                        // storing null, unlike the th* methods.
                        dataToSend.put("un",mUsername);
                        toSend.put("data", dataToSend);
                    }
                    break;

                    case AnalyticsTypeView:
                        toSend.put("typ", "view");
                        dataToSend.put("info", share_columns[0]);
                        dataToSend.put("desc", share_columns[1]);
                        dataToSend.put("un",mUsername);
                        toSend.put("data", dataToSend);
                        break;

                    case AnalyticsTypeClick:
                        toSend.put("typ", "bclick");
                        dataToSend.put("info", share_columns[0]);
                        dataToSend.put("desc", share_columns[1]);
                        dataToSend.put("un",mUsername);
                        toSend.put("data", dataToSend);
                        break;
                    case AnalyticsTypeAdClick:
                        toSend.put("typ", "adclick");
                        dataToSend.put("info", share_columns[0]);
                        dataToSend.put("desc", share_columns[1]);
                        dataToSend.put("mode", share_columns[2]);
                        dataToSend.put("un",mUsername);
                        toSend.put("data",dataToSend);
                        break;
                    case AnalyticsTypeAdView:
                        toSend.put("typ", "adview");
                        dataToSend.put("info",share_columns[0]);
                        dataToSend.put("desc",share_columns[1]);
                        dataToSend.put("mode",share_columns[2]);
                        dataToSend.put("un",mUsername);
                        toSend.put("data",dataToSend);
                        break;

                    // Accepts any number of names, including none, which gives an empty apps
                    // array.
                    case AnalyticsTypeAppsInstalled: {
                        toSend.put("typ", "apps");
                        JSONArray appsJSONArray = new JSONArray();
                        for (String appname : share_columns) {
                            appsJSONArray.put(appname);
                        }

                        dataToSend.put("apps", appsJSONArray);
                        dataToSend.put("un",mUsername);
                        toSend.put("data", dataToSend);
                    }
                    break;

                    case AnalyticsTypeFeedback:

                        toSend.put("typ", "feedback");
                        dataToSend.put("feedback",share_columns[0]);
                        dataToSend.put("email",share_columns[1]);
                        dataToSend.put("un",mUsername);
                        toSend.put("data",dataToSend);
                        break;
                    case AnalyticsTypeException:

                        toSend.put("typ", "thexc");
                        dataToSend.put("error",share_columns[0]);
                        dataToSend.put("stack",share_columns[1]);
                        dataToSend.put("un",mUsername);
                        toSend.put("data",dataToSend);
                        break;
                    case AnalyticsTypeEvent: {
                        toSend.put("typ", "event");
                        dataToSend.put("info", share_columns[0]);
                        dataToSend.put("desc", share_columns[1]);
                        dataToSend.put("un",mUsername);
                        toSend.put("data", dataToSend);
                    }
                    break;

                    case AnalyticsTypeTerminate: {
                        toSend.put("typ", "end");
                        dataToSend.put("mode", share_columns[0]);
                        dataToSend.put("un",mUsername);
                        toSend.put("data", dataToSend);
                    }
                    break;
                }

                analyticsDataJSONArray.put(toSend);

                // The store is cleared before the task runs, so events recorded while the send is
                // in flight start a new batch. If the send fails, the failure handler puts the
                // failed batch back in front of it.
                if (checkInternetConnection() && !mHoldSending) {
                    session.setAnalyticsPending("[]");
                    // THREAD_POOL_EXECUTOR lets several batches upload in parallel instead of
                    // waiting on the serial AsyncTask executor.
                    new SendAzureStorage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,analyticsDataJSONArray.toString());
                } else {
                    session.setAnalyticsPending(analyticsDataJSONArray.toString());
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to get the timezone of the device
     *
     * @return timezone name
     */
    private String getDeviceTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        String timeZone = tz.getDisplayName();
        if (timeZone == null)
            timeZone = "";
        return timeZone;
    }

    /**
     * Method to get country of the device
     *
     * @return Country name
     */
    private String getDeviceCountry() {

        String locale = mContext.getResources().getConfiguration().locale.getCountry();
        if (locale == null)
            locale = "";
        return locale;
    }

    /**
     * Method to get the network status of the device
     *
     * @return network name
     */
    private String getDeviceNetwork() {

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        String network;

        if (netInfo != null) {
            String netName = netInfo.getTypeName();
            String netSubName = netInfo.getSubtypeName();
            String extraInfo = netInfo.getExtraInfo();
            network = "";
            if (netName != null)
                network += netName;
            if (netSubName != null)
                network += "-" + netSubName;
            if (extraInfo != null)
                network += "-" + extraInfo;

        } else {
            network = "No network";
        }

        return network;
    }

    /**
     * Method to get the language of the device
     *
     * @return Language name
     */
    private String getDeviceLanguage() {

        String language;
        language = Locale.getDefault().getLanguage();
        if (language == null)
            language = "";
        return language;
    }

    /**
     * Method to get the brand/name of the device
     *
     * @return Device brand
     */
    public String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Method to capitalize the first initial
     *
     * @return capitalized string
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Method to check the internet connection is availble
     *
     * @return if return true, internet connection is avilable
     */
    private boolean checkInternetConnection() {

        // get Connectivity Manager object to check connection
        boolean connected = false;
        try {
            ConnectivityManager connec
                    = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Check for network connections
            NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null
                    && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                // if connected with internet

                connected = true;

            } else {
                NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null
                        && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {

                    connected = true;
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return connected;
    }
}
