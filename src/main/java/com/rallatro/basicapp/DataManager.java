/*
 * Static client for the app's HTTP service. Each public method checks connectivity, builds a URI
 * through getUriForService and headers through defaultHeaders, and sends a GET, POST or PUT
 * through a fresh ConnectionManager. It then parses the Gson response into User, Tale, Comment,
 * Day, Config or AppModel objects and hands them to a per-call listener interface. Request bodies
 * are built with org.json and sent as strings, while responses are read with Gson, treating
 * missing or JSON-null fields as defaults such as false, 0, an empty array or null. Most failures,
 * including the offline case, go through Utilities.handleErrors with a ServiceType, and the
 * listener is called from its completion callback with null or false results. SessionManager
 * supplies the signed-in user, device id and name, and stores the raw first page of several feeds.
 */
package com.rallatro.basicapp;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallatro.basicapp.models.Comment;
import com.rallatro.basicapp.models.Day;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and there is no instance state. Each call creates its own
 * ConnectionManager and, where needed, its own SessionManager, so calls do not share objects
 * through this class.
 */
public class DataManager {

    /**
     * Error code put into each ServiceException this class raises itself when
     * Utilities.checkInternetConnection reports no connection. Listeners and
     * Utilities.handleErrors receive it inside that exception, next to the message text.
     */
    private static final int NSURLErrorNotConnectedToInternet = -1009;

    /**
     * Header name carrying the app version string that defaultHeaders reads from R.string.app_ver.
     */
    private static final String HEADER_VERSION_KEY = "ver";

    /**
     * Header pair added by defaultHeaders to each request that uses the default map. uploadPhoto,
     * checkStatus and fetchApps do not pass the default map, so this class supplies no such header
     * for them.
     */
    private static final String HEADER_AUTHORIZATION_KEY = "auth";
    private static final String HEADER_AUTHORIZATION_VALUE = "XXXYYYZZZ";

    /**
     * Base of every URI returned by getUriForService; the JVM system property basicapp.api
     * replaces the default when set. Sub-URIs are appended with no separator, so the base itself
     * has to end with a slash, as the default does, or the path segments run together.
     */
    private static final String BASE_URI = System.getProperty("basicapp.api", "https://api.service.example/th/");
    /** The host of app_status_uri and apps_uri in strings.xml, replaced by the setting basicapp.resources. */
    private static final String RESOURCES_HOST = "https://config.app.example/";
    /**
     * When basicapp.resources is unset this equals RESOURCES_HOST, so the replace calls in
     * checkStatus and fetchApps leave the resource URIs unchanged. When it is set, only that host
     * prefix is swapped and the rest of each resource path is kept as written in strings.xml.
     */
    private static final String RESOURCES_URI = System.getProperty("basicapp.resources", RESOURCES_HOST);

    /**
     * Path segments appended to BASE_URI by getUriForService, one per ServiceType except
     * SERVICE_TYPE_UPLOAD_PHOTO, which has no path because uploadPhoto sends to the URI it is
     * handed.
     */
    private static final String CHECK_USER_NAME_SUB_URI = "checkUserName";
    private static final String CREATE_USER_SUB_URI = "createUser";
    private static final String CREATE_TALE_SUB_URI = "createTale";
    private static final String LOGIN_USER_SUB_URI = "loginUser";
    private static final String DELETE_TALE_SUB_URI = "deleteTale";
    private static final String LIKE_TALE_SUB_URI = "likeTale";
    private static final String GET_MY_TALES_SUB_URI = "getMyTales";
    private static final String GET_LIKED_TALES_SUB_URI = "getLikedTales";
    private static final String GET_MORE_TALES_SUB_URI = "getMoreTales";
    private static final String GET_FEATURED_TALES_SUB_URI = "fetchFeaturedTales";
    private static final String GET_HOME_SCREEN_SUB_URI = "getHomeScreen";
    private static final String GET_TALE_SUB_URI = "getTale";
    private static final String GET_LIKERS_SUB_URI = "getLikers";
    private static final String GET_FOLLOWERS_SUB_URI = "getFollowers";
    private static final String GET_FOLLOWING_SUB_URI = "getFollowingUsers";
    private static final String GET_SUGGESTIONS_SUB_URI = "getSuggestions";
    private static final String GET_PROFILE_SUB_URI = "getProfile";
    private static final String FOLLOW_USER_SUB_URI = "followUser";
    private static final String SUGGEST_TOPIC_SUB_URI = "suggestTopic";
    private static final String GET_FOLLOWED_TALES_SUB_URI = "getFollowedTales";
    private static final String EDIT_TALE_SUB_URI = "editTale";
    private static final String EDIT_PROFILE_SUB_URI = "editProfile";
    private static final String GET_COMMENTS_SUB_URI = "getComments";
    private static final String CREATE_COMMENT_SUB_URI = "createComment";
    private static final String DELETE_COMMENT_SUB_URI = "deleteComment";
    private static final String GET_IMAGE_TOKEN_SUB_URI = "getImageToken";
    private static final String GET_TALES_BY_TOPIC_SUB_URI = "getTalesByTopic";
    private static final String GET_RECENT_TALES_SUB_URI = "getRecentTales";
    private static final String GET_THREADS_COUNT_SUB_URI = "getThreadsCount";
    private static final String GET_COMMENT_THREADS_SUB_URI = "getCommentThreads";

    /**
     * Gson response key of the comment array that getComments parses.
     */
    private static final String kComments = "comments";

    /**
     * Response keys read by getImageToken; each value reaches the listener as a string, or null
     * when the field is absent or JSON null.
     */
    private static final String kUri = "uri";
    private static final String kToken = "token";

    /**
     * Keys below serve as JSON body fields, response fields, query parameters and header names.
     * The same short string can play several roles; kUserName, for one, is a body field in
     * createUser, a header in getTale and a query parameter in getLikedTales and getImageToken.
     */
    private static final String kCount = "count";
    /**
     * In getProfile the header under this key carries the session user's getIdToLike value, while
     * in getFollowers and getFollowing it carries the user whose list is being fetched, so check
     * each method before changing what is put here.
     */
    private static final String kUserName = "un";
    private static final String kEmail = "em";
    private static final String kPassword = "pw";
    private static final String kName = "nm";
    /**
     * Optional reply fields of createComment, put into the body only when the matching argument is
     * non-blank after trimming.
     */
    private static final String kRepliedTo = "rto";
    private static final String kRepliedToCommentId = "rcid";
    /**
     * Body key for the comment text in createComment.
     */
    private static final String kComment = "cm";
    /**
     * String author name in createComment, but a boolean in deleteComment, where it carries
     * isAuthor.
     */
    private static final String kAuthor = "au";
    /**
     * In createTale these two keys come from the caller's arguments; in suggestTopic they are
     * filled from SessionManager instead.
     */
    private static final String kSugUsername = "su";
    private static final String kSugName = "sn";
    private static final String kTale = "tl";
    /**
     * Used in POST bodies and as the query parameter of getTale, getLikers and getComments.
     */
    private static final String kTaleId = "tid";
    /**
     * Topic key, used in createTale, createComment and suggestTopic bodies and as the fourth query
     * parameter of getTalesByTopic.
     */
    private static final String kTopic = "tp";
    /**
     * Response array of liked ids that each tale loader hands to Tale.getTales or
     * Tale.getTalesAndShuffle.
     */
    private static final String kLikes = "likes";
    /**
     * Sent as a boolean in the likeTale body and read back as a boolean from the getTale response.
     */
    private static final String kLiked = "liked";
    /**
     * Sent by likeTale with the constant value true.
     */
    private static final String kRegistered = "rgd";
    private static final String kUsers = "users";
    private static final String kOthers = "others";
    private static final String kQuery = "q";
    /**
     * Body key carrying the comment id in deleteComment.
     */
    private static final String kId = "_id";
    /**
     * deleteTale reads kDeleted while deleteComment reads kDeleted_. Because an absent key yields
     * false, swapping them would make successful deletions report false.
     */
    private static final String kDeleted = "del";
    private static final String kDeleted_ = "deleted";
    private static final String kProfile = "profile";
    /**
     * Boolean outcome read by editTale, updateProfilePic, editProfile, followUser, suggestTopic
     * and likeTale; an absent or JSON-null value gives false.
     */
    private static final String kDone = "done";
    /**
     * Query key whose value getImageToken fixes to the literal user.
     */
    private static final String kType = "type";
    /**
     * followUser body keys: kFollower carries the session username and kFollowed carries the
     * negation of the follow argument.
     */
    private static final String kFollower = "fwr";
    private static final String kFollowed = "fwd";
    /**
     * Response array of usernames read by getLikers, getFollowers, getFollowing and
     * getFeaturedTales. It is unrelated to kFollowed, which is a request body field.
     */
    private static final String kFollowed_ = "followed";
    /**
     * Boolean body key sent by updateProfilePic.
     */
    private static final String kDisplayPic = "dp";
    private static final String kBio = "bio";
    private static final String kLocation = "loc";
    private static final String kLink = "url";
    private static final String kDays = "days";
    private static final String kScreen = "screen";
    /**
     * Header carrying Utilities.getNearestHalfHour() as text, sent by getMoreTales,
     * getTalesByTopic and getHomeScreen.
     */
    private static final String kTimeZone = "tz";
    /**
     * Query parameter in getMoreTales, getHomeScreen and getThreadsCount, and a response key both
     * for the whole home screen and for each day object inside it.
     */
    private static final String kTimeStamp = "ts";
    private static final String kTales = "tales";
    /**
     * Home-screen response strings handed to the listener as read, or as an empty string when
     * missing.
     */
    private static final String kToday = "today";
    private static final String kLastDay = "last";
    /**
     * Paging offset in query strings, filled from the caller's int skip converted to text.
     */
    private static final String kSkip = "skip";
    /**
     * Response array of app entries read by fetchApps.
     */
    private static final String kEntries = "entries";
    /**
     * Sent by createUser and loginUser when SessionManager holds a non-blank device id.
     */
    private static final String kDeviceId = "did";
    private static final String kLoggedIn = "loggedIn";
    /**
     * Boolean response key read by checkUserName.
     */
    private static final String kAvailable = "av";
    /**
     * Query key used only by checkUserName.
     */
    private static final String kUserName_ = "uname";
    /**
     * Header carrying the viewer's own username in getFollowers and getFollowing, added only when
     * SessionManager reports a logged-in user.
     */
    private static final String kUserName__ = "unam";
    /**
     * Response array of comment threads parsed by getThreads.
     */
    private static final String kThreads = "threads";

    /**
     * Page sizes and day spans are strings because getUriForService takes only String parameters.
     * This one serves getUserTales, getFollowedTales, getRecentTales and getLikedTales.
     */
    private static final String MY_TALES_COUNT_VALUE = "10";
    /**
     * Page size for getMoreTales, getTalesByTopic and getFeaturedTales.
     */
    private static final String MORE_TALES_COUNT_VALUE = "10";
    /**
     * Value of the days query parameter in getMoreTales and getTalesByTopic; getHomeScreen takes
     * its days from the caller instead.
     */
    private static final String MORE_TALES_DAYS_VALUE = "1";
    /**
     * Page size shared by getLikers and getComments.
     */
    private static final String LIKERS_COUNT_VALUE = "10";
    /**
     * Page size shared by getFollowers and getFollowing.
     */
    private static final String FOLLOWERS_COUNT_VALUE = "10";
    /**
     * Count parameter of getHomeScreen, sent next to the caller's days and time stamp.
     */
    private static final String HOME_SCREEN_COUNT_VALUE = "5";
    /**
     * Page size for getThreads.
     */
    private static final String THREADS_COUNT_VALUE = "15";

    /**
     * Selects a call's path and query layout in getUriForService and is passed to
     * Utilities.handleErrors when that call fails. SERVICE_TYPE_UPLOAD_PHOTO maps to no path and
     * is used here only for error reporting.
     */
    public enum ServiceType {
        SERVICE_TYPE_CHECK_USERNAME,
        SERVICE_TYPE_CREATE_USER,
        SERVICE_TYPE_CREATE_TALE,
        SERVICE_TYPE_LOGIN_USER,
        SERVICE_TYPE_DELETE_TALE,
        SERVICE_TYPE_LIKE_TALE,
        SERVICE_TYPE_GET_MY_TALES,
        SERVICE_TYPE_GET_LIKED_TALES,
        SERVICE_TYPE_GET_MORE_TALES,
        SERVICE_TYPE_GET_FEATURED_TALES,
        SERVICE_TYPE_GET_HOME_SCREEN,
        SERVICE_TYPE_GET_TALE,
        SERVICE_TYPE_GET_LIKERS,
        SERVICE_TYPE_GET_FOLLOWERS,
        SERVICE_TYPE_GET_FOLLOWING,
        SERVICE_TYPE_GET_SUGGESTIONS,
        SERVICE_TYPE_GET_PROFILE,
        SERVICE_TYPE_FOLLOW_USER,
        SERVICE_TYPE_SUGGEST_TOPIC,
        SERVICE_TYPE_FOLLOWED_TALES,
        SERVICE_TYPE_EDIT_TALE,
        SERVICE_TYPE_EDIT_PROFILE,
        SERVICE_TYPE_GET_COMMENTS,
        SERVICE_TYPE_CREATE_COMMENT,
        SERVICE_TYPE_DELETE_COMMENT,
        SERVICE_TYPE_GET_IMAGE_TOKEN,
        SERVICE_TYPE_UPLOAD_PHOTO,
        SERVICE_TYPE_GET_TALES_BY_TOPIC,
        SERVICE_TYPE_GET_RECENT_TALES,
        SERVICE_TYPE_GET_THREADS_COUNT,
        SERVICE_TYPE_GET_COMMENT_THREADS
    }

    /**
     * Asks the service whether userName is free; the name is URL-encoded into the uname query
     * parameter. The listener gets the av flag, false when absent or JSON null, plus the
     * connection's update flag. Offline and failed calls also report available as false, so
     * callers must check the error before treating false as taken.
     */
    public static void checkUserName(final Context context, String userName, final OnCheckUserNameCompleteListener listener) {
        // The connectivity check runs before any ConnectionManager exists, so no request is
        // attempted offline. The listener is notified only from handleErrors' completion callback,
        // with update set to false.
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_CHECK_USERNAME, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onCheckUserNameComplete(false, false, error);
                }
            });
            return;
        }

        // Setup connection
        final ConnectionManager connManager = new ConnectionManager(context);
        // Example: userName "a b" becomes checkUserName?uname=a+b appended to BASE_URI.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_CHECK_USERNAME, userName);

        connManager.createGetConnection(defaultHeaders(context), uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                // A null response with a null error also takes the else branch, where handleErrors
                // and the listener receive a null error alongside the false result.
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    boolean available = false;
                    // has() guards a missing key and isJsonNull() a JSON null; Gson's getAsBoolean
                    // throws on a JSON null, so both checks are needed before reading.
                    if (result.has(kAvailable) && !result.get(kAvailable).isJsonNull()) {
                        available = result.get(kAvailable).getAsBoolean();
                    }

                    // update comes from ConnectionManager and is forwarded unchanged on success.
                    listener.onCheckUserNameComplete(available, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_CHECK_USERNAME, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onCheckUserNameComplete(false, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches a count of comment threads for timeStamp. Unlike most methods here it never uses
     * Utilities.handleErrors: offline and failed calls notify the listener directly with count 0
     * and update false. A null timeStamp drops the ts query parameter, a case getUriForService
     * handles explicitly.
     */
    public static void getThreadsCount(Context context, String timeStamp, final OnGetThreadsCountCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            // Runs synchronously, before the method returns, with no error handling step in
            // between.
            listener.onGetThreadsCountComplete(0, false, error);
            return;
        }

        // Setup connection
        SessionManager sessionManager = new SessionManager(context);
        // getUser() is dereferenced directly, so SessionManager has to return a User object even
        // when nobody is signed in.
        User user = sessionManager.getUser();
        HashMap<String, String> headers = defaultHeaders(context);
        // The username header is added only for a logged-in user, so anonymous calls send just the
        // default headers.
        if (user.getLoggedIn()) {
            headers.put(kUserName, user.getUserName());
        }

        ConnectionManager connManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_THREADS_COUNT, timeStamp);

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    int count = 0;
                    if (result.has(kCount) && !result.get(kCount).isJsonNull()) {
                        count = result.get(kCount).getAsInt();
                    }

                    listener.onGetThreadsCountComplete(count, update, null);
                }
                else {
                    // update is forced to false here, whatever the connection reported.
                    listener.onGetThreadsCountComplete(0, false, error);
                }
            }
        });
    }

    /**
     * Requests an upload location and token for userName, with the type query fixed to user. Each
     * value is read separately and may be null on its own, so a listener can receive a uri with a
     * null token or the reverse. On failure both are null and update is false.
     */
    public static void getImageToken(Context context, String userName, final OnGetImageTokenCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_IMAGE_TOKEN, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetImageTokenComplete(null, null, false, error);
                }
            });
            return;
        }

        // Setup connection
        final ConnectionManager connManager = new ConnectionManager(context);
        // Example: userName "jo" gives getImageToken?type=user&un=jo; the literal user passes
        // through URL encoding unchanged.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_IMAGE_TOKEN, "user", userName);

        connManager.createGetConnection(defaultHeaders(context), uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    String uri = null;
                    if (result.has(kUri) && !result.get(kUri).isJsonNull()) {
                        uri = result.get(kUri).getAsString();
                    }

                    String token = null;
                    if (result.has(kToken) && !result.get(kToken).isJsonNull()) {
                        token = result.get(kToken).getAsString();
                    }

                    listener.onGetImageTokenComplete(uri, token, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_IMAGE_TOKEN, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetImageTokenComplete(null, null, false, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * PUTs the raw bytes to uploadUri as given. The URI is not built by getUriForService and no
     * header map is passed, so neither default header is supplied by this class. Success is judged
     * only by a null error; the response body, which may be null, is ignored.
     */
    public static void uploadPhoto(Context context, String uploadUri, byte[] data, final OnUploadPhotoCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_UPLOAD_PHOTO, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onUploadPhotoComplete(false, error);
                }
            });
            return;
        }

        // Setup connection
        final ConnectionManager connManager = new ConnectionManager(context);

        connManager.createPutConnection(uploadUri, data, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                // The connection's update flag is not forwarded; the listener receives only the
                // Boolean outcome and the error.
                if (error == null) {
                    listener.onUploadPhotoComplete(true, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_UPLOAD_PHOTO, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onUploadPhotoComplete(false, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers an account by POSTing a JSON body and builds a User from the whole response
     * object. Name and email are optional: blank values are left out, and an email failing
     * Utilities.isValidEmail is also left out rather than rejected, so registration can proceed
     * without it.
     */
    public static void createUser(Context context, String userName, String pwd, String name, String email, final OnCreateUserCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_CREATE_USER, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onCreateUserComplete(null, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        // A JSONException is only printed; the body is then sent with whatever keys were put
        // before the failure.
        try {
            // org.json drops a key whose value is null, so a null userName or pwd produces a body
            // without that field.
            input.put(kUserName, userName);
            input.put(kPassword, pwd);
            // trim() makes whitespace-only values count as blank, so a name of "  " is not sent.
            if (name != null && !name.trim().equals("")) {
                input.put(kName, name);
            }
            if (email != null && !email.trim().equals("") && Utilities.isValidEmail(email)) {
                input.put(kEmail, email);
            }

            SessionManager sessionManager = new SessionManager(context);
            String deviceId = sessionManager.getDeviceId();
            // A null or blank device id leaves the did key out instead of sending an empty value.
            if (deviceId != null && !deviceId.trim().equals("")) {
                input.put(kDeviceId, deviceId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();


        // Setup connection
        final ConnectionManager conn = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_CREATE_USER);
        conn.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    // The User constructor receives the whole response object; no field is checked
                    // here first.
                    User user = new User(result);
                    listener.onCreateUserComplete(user, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_CREATE_USER, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            // On failure the user is null while update is forwarded from the
                            // connection.
                            listener.onCreateUserComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates a tale. Tale text, topic and uname are put unconditionally, while authorName,
     * sugUname and sugName are sent only when non-blank after trimming. The response object
     * becomes the Tale passed to the listener, or null on failure.
     */
    public static void createTale(Context context, String tale, String topic, String uname, String authorName, String sugUname, String sugName, final OnCreateTaleCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_CREATE_TALE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onCreateTaleComplete(null, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kTale, tale);
            input.put(kTopic, topic);
            input.put(kUserName, uname);
            // length() after trim() treats whitespace-only input as empty, the same rule
            // createUser applies with equals("").
            if (authorName != null && authorName.trim().length() != 0) {
                input.put(kName, authorName);
            }
            if (sugUname != null && sugUname.trim().length() != 0) {
                input.put(kSugUsername, sugUname);
            }
            if (sugName != null && sugName.trim().length() != 0) {
                input.put(kSugName, sugName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_CREATE_TALE);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    // The created Tale is built from the response as returned by the service.
                    Tale createdTale = new Tale(result);
                    listener.onCreateTaleComplete(createdTale, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_CREATE_TALE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onCreateTaleComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a comment on taleId. taleId, topic, username, comment and author are put
     * unconditionally; name, repliedTo and repliedComment are optional and omitted when blank, so
     * a top-level comment can pass null or empty reply fields. The created Comment is built from
     * the response object.
     */
    public static void createComment(Context context, String comment, String author, String username, String name, String taleId, String topic, String repliedTo, String repliedComment, final OnCreateCommentCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_CREATE_COMMENT, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onCreateCommentComplete(null, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kTaleId, taleId);
            input.put(kTopic, topic);
            input.put(kUserName, username);
            input.put(kComment, comment);
            input.put(kAuthor, author);
            if (name != null && name.trim().length() != 0) {
                input.put(kName, name);
            }
            if (repliedTo != null && repliedTo.trim().length() != 0) {
                input.put(kRepliedTo, repliedTo);
            }
            if (repliedComment != null && repliedComment.trim().length() != 0) {
                input.put(kRepliedToCommentId, repliedComment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_CREATE_COMMENT);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    // On success the listener receives this freshly built Comment together with
                    // the connection's update flag.
                    Comment createdComment = new Comment(result);
                    listener.onCreateCommentComplete(createdComment, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_CREATE_COMMENT, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onCreateCommentComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Replaces a tale's text, identified by taleId and the owning user's name. The listener gets
     * the done flag; a reply without done reads as false even when no error occurred.
     */
    public static void editTale(Context context, String tale, String taleId, String user, final OnEditTaleCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_EDIT_TALE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onEditTaleComplete(false, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kTale, tale);
            input.put(kTaleId, taleId);
            input.put(kUserName, user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_EDIT_TALE);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                // Only a non-null response without error is parsed; otherwise the listener is
                // called with false from the error callback.
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    boolean done = false;
                    if (result.has(kDone) && !result.get(kDone).isJsonNull()) {
                        done = result.get(kDone).getAsBoolean();
                    }

                    listener.onEditTaleComplete(done, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_EDIT_TALE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onEditTaleComplete(false, update, error);
                        }
                    });
                }
            }
        });

    }

    /**
     * Posts only the username and a dp boolean to the editProfile endpoint; no image bytes travel
     * in this request. It shares SERVICE_TYPE_EDIT_PROFILE and OnEditProfileCompleteListener with
     * editProfile, so a listener cannot tell the two calls apart from the callback alone.
     */
    public static void updateProfilePic(Context context, String username, boolean updated, final OnEditProfileCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_EDIT_PROFILE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onEditProfileComplete(false, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kUserName, username);
            // updated is sent as a JSON boolean, not as text.
            input.put(kDisplayPic, updated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_EDIT_PROFILE);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    boolean done = false;
                    if (result.has(kDone) && !result.get(kDone).isJsonNull()) {
                        done = result.get(kDone).getAsBoolean();
                    }

                    listener.onEditProfileComplete(done, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_EDIT_PROFILE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onEditProfileComplete(false, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends only the fields whose arguments are non-null. There is no blank check and no email
     * validation, unlike createUser, so an empty string is sent as given. Example: name null and
     * bio "" gives a body with un and bio only.
     */
    public static void editProfile(Context context, String username, String name, String bio, String location, String link, String email, final OnEditProfileCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_EDIT_PROFILE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onEditProfileComplete(false, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kUserName, username);
            // null means leave the field out of the request; any non-null value, including "", is
            // sent.
            if (name != null) {
                input.put(kName, name);
            }
            if (bio != null) {
                input.put(kBio, bio);
            }
            if (link != null) {
                input.put(kLink, link);
            }
            if (location != null) {
                input.put(kLocation, location);
            }
            if (email != null) {
                input.put(kEmail, email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_EDIT_PROFILE);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    boolean done = false;
                    if (result.has(kDone) && !result.get(kDone).isJsonNull()) {
                        done = result.get(kDone).getAsBoolean();
                    }

                    listener.onEditProfileComplete(done, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_EDIT_PROFILE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onEditProfileComplete(false, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts username and password plus the stored device id when it is non-blank, then builds the
     * signed-in User from the response object. Failure passes a null user to the listener.
     */
    public static void loginUser(Context context, String username, String pwd, final OnLoginUserCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_LOGIN_USER, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onLoginUserComplete(null, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kUserName, username);
            input.put(kPassword, pwd);


            // The device id comes from SessionManager, not from the caller, so login and
            // registration send the same stored value.
            SessionManager sessionManager = new SessionManager(context);
            String deviceId = sessionManager.getDeviceId();
            if (deviceId != null && !deviceId.trim().equals("")) {
                input.put(kDeviceId, deviceId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_LOGIN_USER);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    User user = new User(result);
                    listener.onLoginUserComplete(user, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_LOGIN_USER, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onLoginUserComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the profile named by username through the profile query parameter, while the un header
     * carries the session user's getIdToLike() value. That header is set whether or not the
     * session user is logged in, unlike getLikers and getThreads.
     */
    public static void getProfile(Context context, String username, final OnGetProfileCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_PROFILE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetProfileComplete(null, false, error);
                }
            });
            return;
        }

        HashMap<String, String> headers = defaultHeaders(context);
        SessionManager sessionManager = new SessionManager(context);
        // getUser() is dereferenced directly, so SessionManager has to return a User object even
        // for an anonymous session.
        headers.put(kUserName, sessionManager.getUser().getIdToLike());

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_PROFILE, username);
        connectionManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    User user = new User(result);
                    listener.onGetProfileComplete(user, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_PROFILE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetProfileComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts username and taleId to delete a tale and reports the del flag; a missing or JSON-null
     * flag reports false.
     */
    public static void deleteTale(Context context, String taleId, String username, final OnDeleteTaleCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_DELETE_TALE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onDeleteTaleComplete(false, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kUserName, username);
            input.put(kTaleId, taleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_DELETE_TALE);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    boolean deleted = false;
                    if (result.has(kDeleted) && !result.get(kDeleted).isJsonNull()) {
                        deleted = result.get(kDeleted).getAsBoolean();
                    }

                    listener.onDeleteTaleComplete(deleted, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_DELETE_TALE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onDeleteTaleComplete(false, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Identifies the comment by _id and its tale by tid, and sends isAuthor as a boolean under the
     * au key. The outcome is read from the deleted key, not the del key used by deleteTale.
     */
    public static void deleteComment(Context context, String commentId, String taleId, String username, boolean isAuthor, final OnDeleteCommentCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_DELETE_COMMENT, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onDeleteCommentComplete(false, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kUserName, username);
            input.put(kTaleId, taleId);
            input.put(kId, commentId);
            input.put(kAuthor, isAuthor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_DELETE_COMMENT);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    boolean deleted = false;
                    if (result.has(kDeleted_) && !result.get(kDeleted_).isJsonNull()) {
                        deleted = result.get(kDeleted_).getAsBoolean();
                    }

                    listener.onDeleteCommentComplete(deleted, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_DELETE_COMMENT, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onDeleteCommentComplete(false, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Follows or unfollows username on behalf of the session user. The body pairs the target (un)
     * with the follower read from SessionManager (fwr) and sends fwd as the negation of follow:
     * follow true sends fwd false, follow false sends fwd true. The listener receives the done
     * flag.
     */
    public static void followUser(Context context, String username, boolean follow, final OnFollowUserCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_FOLLOW_USER, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onFollowUserComplete(false, false, error);
                }
            });
            return;
        }

        SessionManager sessionManager = new SessionManager(context);
        JSONObject input = new JSONObject();
        try {
            input.put(kUserName, username);
            input.put(kFollower, sessionManager.getUsername());
            input.put(kFollowed, !follow);

            // getName() is checked with equals("") and no trim, so a whitespace-only name is still
            // sent, unlike the trimmed checks in createTale.
            if (sessionManager.getName() != null && !sessionManager.getName().equals("")) {
                input.put(kName, sessionManager.getName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_FOLLOW_USER);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    boolean done = false;
                    if (result.has(kDone) && !result.get(kDone).isJsonNull()) {
                        done = result.get(kDone).getAsBoolean();
                    }

                    listener.onFollowUserComplete(done, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_FOLLOW_USER, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onFollowUserComplete(false, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a topic suggestion to username. un is the recipient passed in, while su and sn are the
     * session user's username and name, so the suggester is taken from SessionManager rather than
     * from the arguments.
     */
    public static void suggestTopic(Context context, String username, String topic, final OnSuggestTopicCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_SUGGEST_TOPIC, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onSuggestTopicComplete(false, false, error);
                }
            });
            return;
        }

        SessionManager sessionManager = new SessionManager(context);
        JSONObject input = new JSONObject();
        try {
            input.put(kUserName, username);
            input.put(kSugUsername, sessionManager.getUsername());
            // The topic is sent as given, with no blank check.
            input.put(kTopic, topic);

            if (sessionManager.getName() != null && !sessionManager.getName().equals("")) {
                input.put(kSugName, sessionManager.getName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_SUGGEST_TOPIC);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    boolean done = false;
                    if (result.has(kDone) && !result.get(kDone).isJsonNull()) {
                        done = result.get(kDone).getAsBoolean();
                    }

                    listener.onSuggestTopicComplete(done, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_SUGGEST_TOPIC, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onSuggestTopicComplete(false, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the liked state of taleId for username, with rgd set to true in every body this method
     * builds. The listener receives the done flag, false when absent.
     */
    public static void likeTale(Context context, boolean liked, String username, String taleId, final OnLikeTaleCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_LIKE_TALE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onLikeTaleComplete(false, false, error);
                }
            });
            return;
        }

        JSONObject input = new JSONObject();
        try {
            input.put(kUserName, username);
            input.put(kTaleId, taleId);
            input.put(kLiked, liked);
            input.put(kRegistered, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = input.toString();

        // Setup connection
        ConnectionManager connectionManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_LIKE_TALE);
        connectionManager.createPostConnection(defaultHeaders(context), uri, body, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    boolean done = false;
                    if (result.has(kDone) && !result.get(kDone).isJsonNull()) {
                        done = result.get(kDone).getAsBoolean();
                    }

                    listener.onLikeTaleComplete(done, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_LIKE_TALE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onLikeTaleComplete(false, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pages through users who liked taleId, LIKERS_COUNT_VALUE at a time from skip. Each returned
     * user is flagged as followed when its username appears in the response's followed array.
     * others is an extra integer from the response, 0 when absent. Example: users [ann, bob] with
     * followed [bob] yields ann not followed and bob followed.
     */
    public static void getLikers(Context context, String taleId, final int skip, final OnGetLikersCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_LIKERS, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetLikersComplete(null, 0, false, error);
                }
            });
            return;
        }

        // Setup connection
        SessionManager sessionManager = new SessionManager(context);
        User user = sessionManager.getUser();
        HashMap<String, String> headers = defaultHeaders(context);
        if (user.getLoggedIn()) {
            headers.put(kUserName, user.getUserName());
        }

        final ConnectionManager connManager = new ConnectionManager(context);
        // Example: taleId t1 and skip 10 give getLikers?tid=t1&count=10&skip=10.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_LIKERS, taleId, LIKERS_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    // Starting from an empty array lets the loops below run zero times when the
                    // key is missing, so the listener gets an empty list rather than null.
                    JsonArray userArray = new JsonArray();
                    if (result.has(kUsers) && !result.get(kUsers).isJsonNull()) {
                        userArray = result.get(kUsers).getAsJsonArray();
                    }

                    int others = 0;
                    if (result.has(kOthers) && !result.get(kOthers).isJsonNull()) {
                        others = result.get(kOthers).getAsInt();
                    }

                    JsonArray followedUsers = new JsonArray();
                    if (result.has(kFollowed_) && !result.get(kFollowed_).isJsonNull()) {
                        followedUsers = result.get(kFollowed_).getAsJsonArray();
                    }
                    // Each later contains() call scans this whole list; it holds only names from
                    // one page of results.
                    ArrayList<String> usernames = new ArrayList<>();
                    for (JsonElement el : followedUsers) {
                        usernames.add(el.getAsString());
                    }

                    ArrayList<User> users = new ArrayList<>();
                    for (JsonElement el : userArray) {
                        User user = new User(el.getAsJsonObject());
                        // Matching is exact string equality on usernames, so case or spacing
                        // differences count as not followed.
                        user.setUserFollowed(usernames.contains(user.getUserName()));
                        users.add(user);
                    }

                    listener.onGetLikersComplete(users, others, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_LIKERS, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetLikersComplete(null, 0, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pages through a tale's comments, reusing LIKERS_COUNT_VALUE as the page size. Only the
     * default headers are sent; no user header is added.
     */
    public static void getComments(Context context, String taleId, final int skip, final OnGetCommentsCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_COMMENTS, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetCommentsComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        final ConnectionManager connManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_COMMENTS, taleId, LIKERS_COUNT_VALUE, skip + "");

        connManager.createGetConnection(defaultHeaders(context), uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    JsonArray commentsArray = new JsonArray();
                    if (result.has(kComments) && !result.get(kComments).isJsonNull()) {
                        commentsArray = result.get(kComments).getAsJsonArray();
                    }

                    ArrayList<Comment> comments = new ArrayList<>();
                    // Each element must be a JSON object, since getAsJsonObject throws for any
                    // other element type.
                    for (JsonElement el : commentsArray) {
                        Comment comment = new Comment(el.getAsJsonObject());
                        comments.add(comment);
                    }

                    listener.onGetCommentsComplete(comments, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_COMMENTS, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetCommentsComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pages comment threads THREADS_COUNT_VALUE at a time and parses each element of the threads
     * array as a Comment. The un header is added only when the session user is logged in.
     */
    public static void getThreads(Context context, final int skip, final OnGetThreadsCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_COMMENT_THREADS, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetThreadsComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        final ConnectionManager connManager = new ConnectionManager(context);
        SessionManager sessionManager = new SessionManager(context);
        User user = sessionManager.getUser();
        HashMap<String, String> headers = defaultHeaders(context);
        if (user.getLoggedIn()) {
            headers.put(kUserName, user.getUserName());
        }
        // Example: skip 15 gives getCommentThreads?count=15&skip=15.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_COMMENT_THREADS, THREADS_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    JsonArray commentsArray = new JsonArray();
                    if (result.has(kThreads) && !result.get(kThreads).isJsonNull()) {
                        commentsArray = result.get(kThreads).getAsJsonArray();
                    }

                    ArrayList<Comment> comments = new ArrayList<>();
                    for (JsonElement el : commentsArray) {
                        Comment comment = new Comment(el.getAsJsonObject());
                        comments.add(comment);
                    }

                    listener.onGetThreadsComplete(comments, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_COMMENT_THREADS, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetThreadsComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Lists the followers of username, which travels in the un header rather than the query, with
     * the viewer's own username in the unam header when logged in. Each user is flagged as
     * followed when listed in the response's followed array, the same matching getLikers uses.
     */
    public static void getFollowers(Context context, String username, final int skip, final OnGetFollowersCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_FOLLOWERS, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetFollowersComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);
        SessionManager sessionManager = new SessionManager(context);
        if (sessionManager.getUser().getLoggedIn()) {
            headers.put(kUserName__, sessionManager.getUsername());
        }

        final ConnectionManager connManager = new ConnectionManager(context);
        // Example: skip 0 gives getFollowers?count=10&skip=0; the user whose followers are listed
        // appears only in the header.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_FOLLOWERS, FOLLOWERS_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    JsonArray userArray = new JsonArray();
                    if (result.has(kUsers) && !result.get(kUsers).isJsonNull()) {
                        userArray = result.get(kUsers).getAsJsonArray();
                    }

                    JsonArray followedUsers = new JsonArray();
                    if (result.has(kFollowed_) && !result.get(kFollowed_).isJsonNull()) {
                        followedUsers = result.get(kFollowed_).getAsJsonArray();
                    }
                    ArrayList<String> usernames = new ArrayList<>();
                    for (JsonElement el : followedUsers) {
                        usernames.add(el.getAsString());
                    }

                    ArrayList<User> users = new ArrayList<>();
                    for (JsonElement el : userArray) {
                        User user = new User(el.getAsJsonObject());
                        user.setUserFollowed(usernames.contains(user.getUserName()));
                        users.add(user);
                    }

                    listener.onGetFollowersComplete(users, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_FOLLOWERS, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetFollowersComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same request shape and parsing as getFollowers, sent to the following endpoint: un carries
     * the listed user, unam the viewer when logged in.
     */
    public static void getFollowing(Context context, String username, final int skip, final OnGetFollowingCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_FOLLOWING, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetFollowingComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        SessionManager sessionManager = new SessionManager(context);
        headers.put(kUserName, username);
        if (sessionManager.getUser().getLoggedIn()) {
            headers.put(kUserName__, sessionManager.getUsername());
        }

        final ConnectionManager connManager = new ConnectionManager(context);
        // Example: skip 20 gives getFollowingUsers?count=10&skip=20.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_FOLLOWING, FOLLOWERS_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    JsonArray userArray = new JsonArray();
                    if (result.has(kUsers) && !result.get(kUsers).isJsonNull()) {
                        userArray = result.get(kUsers).getAsJsonArray();
                    }

                    JsonArray followedUsers = new JsonArray();
                    if (result.has(kFollowed_) && !result.get(kFollowed_).isJsonNull()) {
                        followedUsers = result.get(kFollowed_).getAsJsonArray();
                    }
                    ArrayList<String> usernames = new ArrayList<>();
                    for (JsonElement el : followedUsers) {
                        usernames.add(el.getAsString());
                    }

                    ArrayList<User> users = new ArrayList<>();
                    for (JsonElement el : userArray) {
                        User user = new User(el.getAsJsonObject());
                        user.setUserFollowed(usernames.contains(user.getUserName()));
                        users.add(user);
                    }

                    listener.onGetFollowingComplete(users, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_FOLLOWERS, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetFollowingComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Searches users matching query with caller-chosen count and skip and returns the
     * ConnectionManager that carries the request. Offline it returns null after routing the error,
     * so callers must null-check the result. The response is a bare JSON array of users, not an
     * object.
     */
    public static ConnectionManager getSuggestions(Context context, String query, final int count, final int skip, final OnGetSuggestionsCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_TALE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetSuggestionsComplete(null, false, error);
                }
            });
            return null;
        }

        // Plus signs are turned into spaces before URLEncoder runs in getUriForService, which
        // encodes spaces as plus. Example: "ann+lee x" becomes "ann lee x" and is sent as
        // q=ann+lee+x. query must be non-null or replace throws.
        String curQuery = query.replace("+", " ");
        // Setup connection
        ConnectionManager manager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_SUGGESTIONS, curQuery, count + "", skip + "");

        manager.createGetConnection(defaultHeaders(context), uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    // Gson's getAsJsonArray throws IllegalStateException for an object body, so
                    // this branch depends on the array shape.
                    JsonArray result = response.getAsJsonArray();

                    ArrayList<User> users = new ArrayList<>();
                    for (JsonElement el : result) {
                        User user = new User(el.getAsJsonObject());
                        users.add(user);
                    }

                    listener.onGetSuggestionsComplete(users, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_TALE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetSuggestionsComplete(null, update, error);
                        }
                    });
                }
            }
        });

        return manager;
    }

    /**
     * Fetches one tale by id with username in the un header, then sets the tale's liked state from
     * the top-level liked flag, which defaults to false when absent.
     */
    public static void getTale(Context context, String taleId, String username, final OnGetTaleCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_TALE, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetTaleComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);
        final ConnectionManager connManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_TALE, taleId);

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    Tale mTale = new Tale(result);
                    boolean userLiked = false;
                    if (result.has(kLiked) && !result.get(kLiked).isJsonNull()) {
                        userLiked = result.get(kLiked).getAsBoolean();
                    }
                    // Set after construction from the separate liked field, so a response without
                    // that field leaves the tale marked not liked.
                    mTale.setUserLiked(userLiked);

                    listener.onGetTaleComplete(mTale, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_TALE, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetTaleComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pages the tales of username, MY_TALES_COUNT_VALUE per page. For the first page (skip 0) of
     * the session user's own tales, the raw response text is stored through setMyTales before
     * parsing. Tales and the likes array are then handed to Tale.getTales.
     */
    public static void getUserTales(Context context, final String username, final int skip, final OnGetUserTalesCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_MY_TALES, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetUserTalesComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);
        final ConnectionManager connManager = new ConnectionManager(context);
        // Example: skip 10 gives getMyTales?count=10&skip=10; the owner travels in the un header.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_MY_TALES, MY_TALES_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    String uname = new SessionManager(context).getUsername();
                    // uname is null-checked, but equals is called on username, so username must be
                    // non-null here.
                    if (skip == 0 && uname != null && username.equals(uname)) {
                        // Store the first page of the own tales locally
                        SessionManager sessionManager = new SessionManager(context);
                        // The stored value is the JSON text of the whole response, not the parsed
                        // tales, so a reader of the stored copy has to parse the same likes and
                        // tales keys.
                        sessionManager.setMyTales(response.toString());
                    }

                    JsonObject result = response.getAsJsonObject();

                    JsonArray likedIds = new JsonArray();
                    if (result.has(kLikes) && !result.get(kLikes).isJsonNull()) {
                        likedIds = result.get(kLikes).getAsJsonArray();
                    }

                    JsonArray array = new JsonArray();
                    if (result.has(kTales) && !result.get(kTales).isJsonNull()) {
                        array = result.get(kTales).getAsJsonArray();
                    }
                    ArrayList<Tale> tales = Tale.getTales(context, array, likedIds);

                    listener.onGetUserTalesComplete(tales, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_MY_TALES, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetUserTalesComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pages tales from users that username follows, MY_TALES_COUNT_VALUE at a time. Any first-page
     * response (skip 0) is stored through setFollowedTales, without the username check
     * getUserTales applies.
     */
    public static void getFollowedTales(Context context, String username, final int skip, final OnGetFollowedTalesCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_MY_TALES, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetFollowedTalesComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);
        final ConnectionManager connManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_FOLLOWED_TALES, MY_TALES_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    if (skip == 0) {
                        // Store current Followed tales locally
                        SessionManager sessionManager = new SessionManager(context);
                        // Storing happens before parsing, so a response that later fails to parse
                        // as an object is still written to the store.
                        sessionManager.setFollowedTales(response.toString());
                    }

                    JsonObject result = response.getAsJsonObject();

                    JsonArray likedIds = new JsonArray();
                    if (result.has(kLikes) && !result.get(kLikes).isJsonNull()) {
                        likedIds = result.get(kLikes).getAsJsonArray();
                    }

                    JsonArray array = new JsonArray();
                    if (result.has(kTales) && !result.get(kTales).isJsonNull()) {
                        array = result.get(kTales).getAsJsonArray();
                    }
                    ArrayList<Tale> tales = Tale.getTales(context, array, likedIds);

                    listener.onGetFollowedTalesComplete(tales, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_MY_TALES, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetFollowedTalesComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pages recent tales with username in the un header. It stores nothing in SessionManager, as
     * with getMoreTales, getTalesByTopic and getLikedTales.
     */
    public static void getRecentTales(Context context, String username, final int skip, final OnGetRecentTalesCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_RECENT_TALES, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetRecentTalesComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);
        final ConnectionManager connManager = new ConnectionManager(context);
        // Example: skip 0 gives getRecentTales?count=10&skip=0.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_RECENT_TALES, MY_TALES_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    JsonArray likedIds = new JsonArray();
                    if (result.has(kLikes) && !result.get(kLikes).isJsonNull()) {
                        likedIds = result.get(kLikes).getAsJsonArray();
                    }

                    JsonArray array = new JsonArray();
                    if (result.has(kTales) && !result.get(kTales).isJsonNull()) {
                        array = result.get(kTales).getAsJsonArray();
                    }
                    ArrayList<Tale> tales = Tale.getTales(context, array, likedIds);

                    listener.onGetRecentTalesComplete(tales, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_TALES_BY_TOPIC, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetRecentTalesComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pages the tales liked by username, which travels as the un query parameter rather than a
     * header; only the default headers are sent. entries is the size of the raw tales array,
     * counted independently of Tale.getTales. Example: ten raw entries yield entries 10 whatever
     * the size of the parsed list.
     */
    public static void getLikedTales(Context context, final String username, final int skip, final OnGetLikedTalesCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_LIKED_TALES, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetLikedTalesComplete(null, false, 0, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        final ConnectionManager connManager = new ConnectionManager(context);
        // Username comes first among the params because the liked-tales case in getUriForService
        // reads it as params[0].
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_LIKED_TALES, username, MY_TALES_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    JsonArray likedIds = new JsonArray();
                    if (result.has(kLikes) && !result.get(kLikes).isJsonNull()) {
                        likedIds = result.get(kLikes).getAsJsonArray();
                    }

                    JsonArray array = new JsonArray();
                    if (result.has(kTales) && !result.get(kTales).isJsonNull()) {
                        array = result.get(kTales).getAsJsonArray();
                    }
                    ArrayList<Tale> tales = Tale.getTales(context, array, likedIds);

                    int entries = array.size();
                    listener.onGetLikedTalesComplete(tales, update, entries, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_LIKED_TALES, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetLikedTalesComplete(null, update, 0, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads tales for a day span of MORE_TALES_DAYS_VALUE anchored at timeStamp and paged by skip,
     * with username and the nearest-half-hour value in headers. Example: skip 10 and timeStamp t
     * give getMoreTales?days=1&count=10&skip=10&ts=t.
     */
    public static void getMoreTales(Context context, final String username, final int skip, String timeStamp, final OnGetMoreTalesCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_MORE_TALES, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetMoreTalesComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);
        // Concatenating with an empty string turns the getNearestHalfHour() result into the text
        // the header map requires.
        headers.put(kTimeZone, Utilities.getNearestHalfHour() + "");
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_MORE_TALES, MORE_TALES_DAYS_VALUE, MORE_TALES_COUNT_VALUE, skip + "", timeStamp);

        final ConnectionManager connManager = new ConnectionManager(context);
        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    JsonArray likedIds = new JsonArray();
                    if (result.has(kLikes) && !result.get(kLikes).isJsonNull()) {
                        likedIds = result.get(kLikes).getAsJsonArray();
                    }

                    JsonArray array = new JsonArray();
                    if (result.has(kTales) && !result.get(kTales).isJsonNull()) {
                        array = result.get(kTales).getAsJsonArray();
                    }
                    ArrayList<Tale> tales = Tale.getTales(context, array, likedIds);

                    listener.onGetMoreTalesComplete(tales, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_MORE_TALES, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetMoreTalesComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same headers, day span and paging as getMoreTales, with topic as the fourth query parameter
     * where getMoreTales puts ts. The topic is URL-encoded, so "short story" is sent as
     * tp=short+story.
     */
    public static void getTalesByTopic(Context context, String username, final int skip, final String topic, final OnGetTalesByTopicCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_TALES_BY_TOPIC, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetTalesByTopicComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);
        headers.put(kTimeZone, Utilities.getNearestHalfHour() + "");
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_TALES_BY_TOPIC, MORE_TALES_DAYS_VALUE, MORE_TALES_COUNT_VALUE, skip + "", topic);

        final ConnectionManager connManager = new ConnectionManager(context);
        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    JsonArray likedIds = new JsonArray();
                    if (result.has(kLikes) && !result.get(kLikes).isJsonNull()) {
                        likedIds = result.get(kLikes).getAsJsonArray();
                    }

                    JsonArray array = new JsonArray();
                    if (result.has(kTales) && !result.get(kTales).isJsonNull()) {
                        array = result.get(kTales).getAsJsonArray();
                    }
                    ArrayList<Tale> tales = Tale.getTales(context, array, likedIds);

                    listener.onGetTalesByTopicComplete(tales, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_TALES_BY_TOPIC, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetTalesByTopicComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pages featured tales and stores any first page (skip 0) through setFeatured. Besides likes
     * and tales it reads the followed array and passes all three to Tale.getTalesAndShuffle, the
     * only loader here that gives followed ids to Tale.
     */
    public static void getFeaturedTales(Context context, String username, final int skip, final OnGetFeaturedTalesCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_FEATURED_TALES, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetFeaturedTalesComplete(null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);

        final ConnectionManager connManager = new ConnectionManager(context);
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_FEATURED_TALES, MORE_TALES_COUNT_VALUE, skip + "");

        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    if (skip == 0) {
                        // Store the first page of featured tales locally
                        SessionManager sessionManager = new SessionManager(context);
                        // The raw response text is stored before any parsing, independent of which
                        // user asked.
                        sessionManager.setFeatured(response.toString());
                    }

                    JsonObject result = response.getAsJsonObject();

                    JsonArray likedIds = new JsonArray();
                    if (result.has(kLikes) && !result.get(kLikes).isJsonNull()) {
                        likedIds = result.get(kLikes).getAsJsonArray();
                    }

                    JsonArray array = new JsonArray();
                    if (result.has(kTales) && !result.get(kTales).isJsonNull()) {
                        array = result.get(kTales).getAsJsonArray();
                    }

                    JsonArray followedIds = new JsonArray();
                    if (result.has(kFollowed_) && !result.get(kFollowed_).isJsonNull()) {
                        followedIds = result.get(kFollowed_).getAsJsonArray();
                    }
                    ArrayList<Tale> tales = Tale.getTalesAndShuffle(context, array, likedIds, followedIds);

                    listener.onGetFeaturedTalesComplete(tales, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_FEATURED_TALES, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            listener.onGetFeaturedTalesComplete(null, update, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the home screen as a list of Day entries, each built from one element of the screen
     * array with its own tales and ts value, then ordered by Day.sortByTime. The top-level ts,
     * today and last strings default to "" and go to the listener with the days. The raw response
     * is stored via setHome only when timeStamp is the string "0".
     */
    public static void getHomeScreen(Context context, String username, final int days, final String timeStamp, final OnGetHomeScreenCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            final ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_HOME_SCREEN, new Utilities.OnErrorHandleListener() {
                @Override
                public void onErrorHandleComplete() {
                    listener.onGetHomeScreenComplete(null, null, null, null, false, error);
                }
            });
            return;
        }

        // Setup connection
        HashMap<String, String> headers = defaultHeaders(context);
        headers.put(kUserName, username);
        headers.put(kTimeZone, Utilities.getNearestHalfHour() + "");
        // Example: days 3 and timeStamp "0" give getHomeScreen?days=3&count=5&ts=0.
        String uri = getUriForService(ServiceType.SERVICE_TYPE_GET_HOME_SCREEN, days + "", HOME_SCREEN_COUNT_VALUE, timeStamp);

        final ConnectionManager connManager = new ConnectionManager(context);
        connManager.createGetConnection(headers, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();

                    // Calling equals on the literal keeps a null timeStamp from throwing; every
                    // value other than "0", null included, leaves the store untouched.
                    if ("0".equals(timeStamp)) {
                        SessionManager sessionManager = new SessionManager(context);
                        sessionManager.setHome(response.toString());
                    }

                    JsonArray likedIds = new JsonArray();
                    if (result.has(kLikes) && !result.get(kLikes).isJsonNull()) {
                        likedIds = result.get(kLikes).getAsJsonArray();
                    }

                    String stamp = "";
                    if (result.has(kTimeStamp) && !result.get(kTimeStamp).isJsonNull()) {
                        stamp = result.get(kTimeStamp).getAsString();
                    }

                    String today = "";
                    if (result.has(kToday) && !result.get(kToday).isJsonNull()) {
                        today = result.get(kToday).getAsString();
                    }

                    String lastDay = "";
                    if (result.has(kLastDay) && !result.get(kLastDay).isJsonNull()) {
                        lastDay = result.get(kLastDay).getAsString();
                    }

                    JsonArray screens = new JsonArray();
                    if (result.has(kScreen) && !result.get(kScreen).isJsonNull()) {
                        screens = result.get(kScreen).getAsJsonArray();
                    }

                    // This local list shadows the int days parameter for the rest of the callback,
                    // so days here means the Day list.
                    ArrayList<Day> days = new ArrayList<>();
                    for (JsonElement element : screens) {
                        JsonObject obj = element.getAsJsonObject();
                        JsonArray talesArray = new JsonArray();
                        if (obj.has(kTales) && !obj.get(kTales).isJsonNull()) {
                            talesArray = obj.get(kTales).getAsJsonArray();
                        }
                        // All days are built against the one top-level likes array.
                        ArrayList<Tale> tales = Tale.getTales(context, talesArray, likedIds);

                        String dayStamp = "";
                        if (obj.has(kTimeStamp) && !obj.get(kTimeStamp).isJsonNull()) {
                            dayStamp = obj.get(kTimeStamp).getAsString();
                        }
                        Day day = new Day(tales, dayStamp);
                        days.add(day);
                    }
                    // Days are sorted after all are built, so the order of the screen array in the
                    // response does not decide the final order.
                    Day.sortByTime(days);

                    listener.onGetHomeScreenComplete(days, today, lastDay, stamp, update, null);
                }
                else {
                    Utilities.handleErrors(context, error, ServiceType.SERVICE_TYPE_GET_HOME_SCREEN, new Utilities.OnErrorHandleListener() {
                        @Override
                        public void onErrorHandleComplete() {
                            // Failure reports all four data values as null and update as false,
                            // matching the offline branch.
                            listener.onGetHomeScreenComplete(null, null, null, null, false, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the full service URI: URL-encodes each non-null param, then appends the ServiceType's
     * path and a query string that places params by position. Callers must pass params in the
     * order and number their case reads, or an ArrayIndexOutOfBoundsException follows; extra
     * params are ignored. SERVICE_TYPE_UPLOAD_PHOTO, and any type missing from the switch, return
     * BASE_URI unchanged.
     */
    private static String getUriForService(ServiceType serviceType, String... params) {
        String serviceUri = BASE_URI;
        for (int i = 0; i < params.length; i++) {
            try {
                // Encoding writes back into the varargs array, which Java builds fresh for each
                // call with separate arguments, so callers' strings are untouched. A null param
                // stays null and, if concatenated below, appears as the text null. UTF-8 support
                // is required of every Java platform, so the catch is not expected to run.
                if (params[i] != null) params[i] = URLEncoder.encode(params[i], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // subUri is declared in the first case and reused by later cases because all cases share
        // one switch scope. The followers, following and followed-tales cases append straight to
        // serviceUri instead, with the same result.
        switch (serviceType) {
            case SERVICE_TYPE_CHECK_USERNAME:
                String subUri = CHECK_USER_NAME_SUB_URI;
                subUri += "?" + kUserName_ + "=" + params[0];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_CREATE_USER:
                serviceUri += CREATE_USER_SUB_URI;
                break;

            case SERVICE_TYPE_CREATE_TALE:
                serviceUri += CREATE_TALE_SUB_URI;
                break;

            case SERVICE_TYPE_LOGIN_USER:
                serviceUri += LOGIN_USER_SUB_URI;
                break;

            case SERVICE_TYPE_DELETE_TALE:
                serviceUri += DELETE_TALE_SUB_URI;
                break;

            case SERVICE_TYPE_LIKE_TALE:
                serviceUri += LIKE_TALE_SUB_URI;
                break;

            case SERVICE_TYPE_GET_MY_TALES:
                subUri = GET_MY_TALES_SUB_URI;
                // Example: params "10" and "20" give getMyTales?count=10&skip=20.
                subUri += "?" + kCount + "=" + params[0] + "&" + kSkip + "=" + params[1];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_LIKED_TALES:
                subUri = GET_LIKED_TALES_SUB_URI;
                // Username comes first here, then count and skip.
                subUri += "?" + kUserName + "=" + params[0] + "&" + kCount + "=" + params[1] + "&" + kSkip + "=" + params[2];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_MORE_TALES:
                subUri = GET_MORE_TALES_SUB_URI;
                // Four params in order: days, count, skip, ts.
                subUri += "?" + kDays + "=" + params[0] + "&" + kCount + "=" + params[1] + "&" + kSkip + "=" + params[2] + "&" + kTimeStamp + "=" + params[3];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_FEATURED_TALES:
                subUri = GET_FEATURED_TALES_SUB_URI;
                subUri += "?" + kCount + "=" + params[0] + "&" + kSkip + "=" + params[1];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_HOME_SCREEN:
                subUri = GET_HOME_SCREEN_SUB_URI;
                // Three params in order: days, count, ts; the home screen has no skip.
                subUri += "?" + kDays + "=" + params[0] + "&" + kCount + "=" + params[1] + "&" + kTimeStamp + "=" + params[2];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_TALE:
                subUri = GET_TALE_SUB_URI;
                subUri += "?" + kTaleId + "=" + params[0];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_SUGGESTIONS:
                subUri = GET_SUGGESTIONS_SUB_URI;
                // q is encoded by the loop above, so the query must reach this method unencoded; a
                // pre-encoded value such as %20 would be sent as %2520.
                subUri += "?" + kQuery + "=" + params[0] + "&" + kCount + "=" + params[1] + "&" + kSkip + "=" + params[2];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_PROFILE:
                subUri = GET_PROFILE_SUB_URI;
                subUri += "?" + kProfile + "=" + params[0];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_FOLLOW_USER:
                serviceUri += FOLLOW_USER_SUB_URI;
                break;

            case SERVICE_TYPE_SUGGEST_TOPIC:
                serviceUri += SUGGEST_TOPIC_SUB_URI;
                break;

            case SERVICE_TYPE_GET_LIKERS:
                subUri = GET_LIKERS_SUB_URI;
                subUri += "?" + kTaleId + "=" + params[0] + "&" + kCount + "=" + params[1] + "&" + kSkip + "=" + params[2];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_FOLLOWERS:
                serviceUri += GET_FOLLOWERS_SUB_URI;
                // No username appears in the query; getFollowers and getFollowing send it as a
                // header.
                serviceUri += "?" + kCount + "=" + params[0] + "&" + kSkip + "=" + params[1];
                break;

            case SERVICE_TYPE_GET_FOLLOWING:
                serviceUri += GET_FOLLOWING_SUB_URI;
                serviceUri += "?" + kCount + "=" + params[0] + "&" + kSkip + "=" + params[1];
                break;

            case SERVICE_TYPE_FOLLOWED_TALES:
                serviceUri += GET_FOLLOWED_TALES_SUB_URI;
                serviceUri += "?" + kCount + "=" + params[0] + "&" + kSkip + "=" + params[1];
                break;

            case SERVICE_TYPE_EDIT_TALE:
                serviceUri += EDIT_TALE_SUB_URI;
                break;

            case SERVICE_TYPE_EDIT_PROFILE:
                serviceUri += EDIT_PROFILE_SUB_URI;
                break;

            case SERVICE_TYPE_GET_COMMENTS:
                subUri = GET_COMMENTS_SUB_URI;
                subUri += "?" + kTaleId + "=" + params[0] + "&" + kCount + "=" + params[1] + "&" + kSkip + "=" + params[2];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_COMMENT_THREADS:
                subUri = GET_COMMENT_THREADS_SUB_URI;
                subUri += "?" + kCount + "=" + params[0] + "&" + kSkip + "=" + params[1];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_CREATE_COMMENT:
                serviceUri += CREATE_COMMENT_SUB_URI;
                break;

            case SERVICE_TYPE_DELETE_COMMENT:
                serviceUri += DELETE_COMMENT_SUB_URI;
                break;

            case SERVICE_TYPE_GET_IMAGE_TOKEN:
                subUri = GET_IMAGE_TOKEN_SUB_URI;
                // The first param fills type and the second un, the order getImageToken passes
                // them in.
                subUri += "?" + kType + "=" + params[0] + "&" + kUserName + "=" + params[1];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_TALES_BY_TOPIC:
                subUri = GET_TALES_BY_TOPIC_SUB_URI;
                // tp takes the fourth param, the slot where getMoreTales puts ts.
                subUri += "?" + kDays + "=" + params[0] + "&" + kCount + "=" + params[1] + "&" + kSkip + "=" + params[2] + "&" + kTopic + "=" + params[3];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_RECENT_TALES:
                subUri = GET_RECENT_TALES_SUB_URI;
                subUri += "?" + kCount + "=" + params[0] + "&" + kSkip + "=" + params[1];
                serviceUri += subUri;
                break;

            case SERVICE_TYPE_GET_THREADS_COUNT:
                subUri = GET_THREADS_COUNT_SUB_URI;
                // The null check works because the encoding loop leaves null entries as null; with
                // no stamp the bare path is requested.
                if (params[0] != null) {
                    subUri += "?" + kTimeStamp + "=" + params[0];
                }
                serviceUri += subUri;
                break;

            // No path is added; uploadPhoto sends to the URI it is given.
            case SERVICE_TYPE_UPLOAD_PHOTO:

                break;

            default:

                break;
        }

        return serviceUri;
    }

    /**
     * Returns a new map on each call, so methods can add user or time zone headers without
     * affecting other requests. It holds the authorization pair and the app version read from
     * R.string.app_ver; getString throws Resources.NotFoundException if that resource is missing.
     */
    private static HashMap<String, String> defaultHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(HEADER_AUTHORIZATION_KEY, HEADER_AUTHORIZATION_VALUE);
        headers.put(HEADER_VERSION_KEY, context.getResources().getString(R.string.app_ver));
        return headers;
    }

    /**
     * available is false both on failure and when the name is taken; the error argument separates
     * the two cases.
     */
    public interface OnCheckUserNameCompleteListener {
        void onCheckUserNameComplete(boolean available, boolean update, ServiceException error);
    }

    /**
     * Fetches the app status document from the resources host and wraps it in Config. The URI
     * comes from R.string.app_status_uri with RESOURCES_HOST swapped for RESOURCES_URI, then
     * formatted with the package name stripped of dots and hyphens. Utilities.handleErrors is not
     * used: offline and failed calls reach the listener directly with a null Config.
     */
    public static void checkStatus(final Context context, final OnCheckStatusCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            listener.OnCheckStatusComplete(null, error);
            return;
        }

        // Setup connection
        final ConnectionManager connManager = new ConnectionManager(context);
        // Example: a package name com.example.my-app becomes comexamplemyapp.
        String packageName = context.getPackageName().replaceAll("[.-]", "");
        // String.format ignores surplus arguments, so a resource without a format specifier yields
        // the URI with the package name left out.
        String uri = String.format(context.getResources().getString(R.string.app_status_uri).replace(RESOURCES_HOST, RESOURCES_URI), packageName);

        // null is passed instead of defaultHeaders, so neither default header is supplied by this
        // class for the status request.
        connManager.createGetConnection(null, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    JsonObject result = response.getAsJsonObject();
                    Config config = new Config(result);
                    listener.OnCheckStatusComplete(config, null);
                }
                else {
                    // The connection's update flag is not forwarded; the listener sees only the
                    // Config or the error.
                    listener.OnCheckStatusComplete(null, error);
                }
            }
        });
    }

    /**
     * config is null whenever error is non-null, and also when the connection returns neither a
     * response nor an error.
     */
    public interface OnCheckStatusCompleteListener {
        void OnCheckStatusComplete(Config config, ServiceException error);
    }

    /**
     * Downloads the app list from R.string.apps_uri on the resources host. It keeps entries whose
     * comma-separated appTags include this app's R.string.app_tag, plus entries with no tags. Like
     * checkStatus it supplies no headers and reports failures straight to the listener.
     */
    public static void fetchApps(final Context context, final OnAppsFetchCompleteListener listener) {
        if (!Utilities.checkInternetConnection(context)) {
            ServiceException error = new ServiceException("No internet connection", NSURLErrorNotConnectedToInternet);
            listener.OnAppsFetchComplete(null, error);
            return;
        }

        // Setup connection
        final ConnectionManager connManager = new ConnectionManager(context);
        String uri = context.getResources().getString(R.string.apps_uri).replace(RESOURCES_HOST, RESOURCES_URI);

        connManager.createGetConnection(null, uri, new ConnectionManager.onConnectionCompleteListener() {
            @Override
            public void onConnectionComplete(JsonElement response, final boolean update, final ServiceException error) {
                if (error == null && response != null) {
                    ArrayList<AppModel> apps = new ArrayList<>();

                    JsonObject result = response.getAsJsonObject();

                    JsonArray jArray = new JsonArray();
                    if (result.has(kEntries) && !result.get(kEntries).isJsonNull()) {
                        jArray = result.get(kEntries).getAsJsonArray();
                    }

                    for (JsonElement el : jArray) {
                        JsonObject jobj = el.getAsJsonObject();
                        AppModel app = new AppModel(jobj);
                        if (app.appTags != null) {
                            // The pattern strips whitespace around commas, so "news, tools ,games"
                            // gives news, tools and games, and an app_tag of tools matches.
                            // Whitespace before the first tag or after the last is kept, and
                            // matching is exact and case-sensitive.
                            List<String> appTags = Arrays.asList(app.appTags.split("\\s*,\\s*"));
                            if (appTags.indexOf(context.getResources().getString(R.string.app_tag)) != -1) {
                                apps.add(app);
                            }
                        }
                        else {
                            // An entry whose appTags is null is kept, whatever this app's tag is.
                            apps.add(app);
                        }
                    }
                    listener.OnAppsFetchComplete(apps, null);
                }
                else {
                    listener.OnAppsFetchComplete(null, error);
                }
            }
        });
    }

    /**
     * apps is null only on failure; a response without entries gives an empty list.
     */
    public interface OnAppsFetchCompleteListener {
        void OnAppsFetchComplete(ArrayList<AppModel> apps, ServiceException error);
    }

    /**
     * On success uploadUri and token can each be null on their own; both are null on failure.
     */
    public interface OnGetImageTokenCompleteListener {
        void onGetImageTokenComplete(String uploadUri, String token, boolean update, ServiceException error);
    }

    /**
     * uploaded is a boxed Boolean, yet this class passes only true or false, not null.
     */
    public interface OnUploadPhotoCompleteListener {
        void onUploadPhotoComplete(Boolean uploaded, ServiceException error);
    }

    /**
     * count is 0 both on failure and when the response omits it.
     */
    public interface OnGetThreadsCountCompleteListener {
        void onGetThreadsCountComplete(int count, boolean update, ServiceException error);
    }

    /**
     * user is null on failure; on success it is built from the whole response object.
     */
    public interface OnCreateUserCompleteListener {
        void onCreateUserComplete(User user, boolean update, ServiceException error);
    }

    /**
     * tale is null on failure and is otherwise built from the createTale response.
     */
    public interface OnCreateTaleCompleteListener {
        void onCreateTaleComplete(Tale tale, boolean update, ServiceException error);
    }

    /**
     * comment is null on failure and is otherwise built from the createComment response.
     */
    public interface OnCreateCommentCompleteListener {
        void onCreateCommentComplete(Comment comment, boolean update, ServiceException error);
    }

    /**
     * done is false on failure and when the response lacks the flag.
     */
    public interface OnEditTaleCompleteListener {
        void onEditTaleComplete(boolean done, boolean update, ServiceException error);
    }

    /**
     * Shared by updateProfilePic and editProfile.
     */
    public interface OnEditProfileCompleteListener {
        void onEditProfileComplete(boolean done, boolean update, ServiceException error);
    }

    /**
     * user is null on failure; on success it is built from the loginUser response.
     */
    public interface OnLoginUserCompleteListener {
        void onLoginUserComplete(User user, boolean update, ServiceException error);
    }

    /**
     * user is null on failure; on success it is built from the getProfile response.
     */
    public interface OnGetProfileCompleteListener {
        void onGetProfileComplete(User user, boolean update, ServiceException error);
    }

    /**
     * deleted comes from the del response key.
     */
    public interface OnDeleteTaleCompleteListener {
        void onDeleteTaleComplete(boolean deleted, boolean update, ServiceException error);
    }

    /**
     * deleted comes from the deleted response key.
     */
    public interface OnDeleteCommentCompleteListener {
        void onDeleteCommentComplete(boolean deleted, boolean update, ServiceException error);
    }

    /**
     * done reflects the done flag after a follow or unfollow request; false on failure.
     */
    public interface OnFollowUserCompleteListener {
        void onFollowUserComplete(boolean done, boolean update, ServiceException error);
    }

    /**
     * done reflects the done flag of suggestTopic; false on failure.
     */
    public interface OnSuggestTopicCompleteListener {
        void onSuggestTopicComplete(boolean done, boolean update, ServiceException error);
    }

    /**
     * done reflects the done flag of likeTale; false on failure.
     */
    public interface OnLikeTaleCompleteListener {
        void onLikeTaleComplete(boolean done, boolean update, ServiceException error);
    }

    /**
     * others is 0 on failure; users is null on failure but an empty list when the response has no
     * users.
     */
    public interface OnGetLikersCompleteListener {
        void onGetLikersComplete(ArrayList<User> users, int others, boolean update, ServiceException error);
    }

    /**
     * comments is null on failure and an empty list when the response has no comments array.
     */
    public interface OnGetCommentsCompleteListener {
        void onGetCommentsComplete(ArrayList<Comment> comments, boolean update, ServiceException error);
    }

    /**
     * comments here holds the parsed threads, each built as a Comment.
     */
    public interface OnGetThreadsCompleteListener {
        void onGetThreadsComplete(ArrayList<Comment> comments, boolean update, ServiceException error);
    }

    /**
     * Each user's followed state is already set from the response's followed array.
     */
    public interface OnGetFollowersCompleteListener {
        void onGetFollowersComplete(ArrayList<User> users, boolean update, ServiceException error);
    }

    public interface OnGetFollowingCompleteListener {
        void onGetFollowingComplete(ArrayList<User> users, boolean update, ServiceException error);
    }

    /**
     * users is null both on failure and when getSuggestions returned null offline.
     */
    public interface OnGetSuggestionsCompleteListener {
        void onGetSuggestionsComplete(ArrayList<User> users, boolean update, ServiceException error);
    }

    /**
     * tale is null on failure; on success its liked state is already set from the response.
     */
    public interface OnGetTaleCompleteListener {
        void onGetTaleComplete(Tale tale, boolean update, ServiceException error);
    }

    public interface OnGetUserTalesCompleteListener {
        void onGetUserTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException error);
    }

    public interface OnGetFollowedTalesCompleteListener {
        void onGetFollowedTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException error);
    }

    public interface OnGetRecentTalesCompleteListener {
        void onGetRecentTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException error);
    }

    /**
     * entries sits before error, unlike the other tale listeners, and is 0 on failure.
     */
    public interface OnGetLikedTalesCompleteListener {
        void onGetLikedTalesComplete(ArrayList<Tale> tales, boolean update, int entries, ServiceException error);
    }

    public interface OnGetMoreTalesCompleteListener {
        void onGetMoreTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException error);
    }

    public interface OnGetTalesByTopicCompleteListener {
        void onGetTalesByTopicComplete(ArrayList<Tale> tales, boolean update, ServiceException error);
    }

    /**
     * tales come from Tale.getTalesAndShuffle rather than Tale.getTales.
     */
    public interface OnGetFeaturedTalesCompleteListener {
        void onGetFeaturedTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException error);
    }

    /**
     * today, lastDay and stamp default to empty strings on success and are null on failure, when
     * days is null as well.
     */
    public interface OnGetHomeScreenCompleteListener {
        void onGetHomeScreenComplete(ArrayList<Day> days, String today, String lastDay, String stamp, boolean update, ServiceException error);
    }
}
