/*
 * Models one tale read from server JSON with short keys, together with the current user's liked
 * and follow state for it. The static factories turn a JSON array of tales into Tale objects,
 * using arrays of liked tale ids and followed usernames, and report the ids seen to a tracker; one
 * of them also shuffles the result. createIt and likeIt send this tale to DataManager and wait for
 * a callback, each guarded by its own busy flag. likeIt changes the like count at once and
 * broadcasts a "like_changed" intent both before and after the server replies, undoing the change
 * if the server reports failure.
 */
package com.rallatro.basicapp.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallatro.basicapp.DataManager;
import com.rallatro.basicapp.ServiceException;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class Tale {
    private String _taleId;
    private String _author;
    private String _tale;
    private String _topic;
    private String _authorName;
    private int _likes;
    private int _comments;
    private String _createdTime;
    private boolean userLiked = false;
    private String _sugName;
    private String _sugUsername;
    /**
     * Starts as FOLLOW; only getTalesAndShuffle sets it, from the list of followed usernames.
     */
    public FollowStatus followStatus = FollowStatus.FOLLOW;

    public enum FollowStatus {
        FOLLOW,
        FOLLOWED,
        WAIT
    }

    /**
     * Short JSON keys read by the JSON constructor; they must match the keys in the server
     * payload.
     */
    private static final String kId = "_id";
    private static final String kUserName = "un";
    private static final String kTale = "tl";
    private static final String kTopic = "tp";
    private static final String kName = "nm";
    private static final String kLikes = "lk";
    private static final String kComments = "cm";
    private static final String kCreatedTime = "ct";
    private static final String kSugUsername = "su";
    private static final String kSugName = "sn";

    public Tale(JsonObject jobj) {
        // For every field, a missing key or a JSON null gives "" or 0. A value of another shape,
        // such as an object, makes the Gson getAs call throw out of the constructor.
        _taleId = jobj.has(kId) && !jobj.get(kId).isJsonNull() ? jobj.get(kId).getAsString() : "";
        _author = jobj.has(kUserName) && !jobj.get(kUserName).isJsonNull() ? jobj.get(kUserName).getAsString() : "";
        _tale = jobj.has(kTale) && !jobj.get(kTale).isJsonNull() ? jobj.get(kTale).getAsString() : "";
        _topic = jobj.has(kTopic) && !jobj.get(kTopic).isJsonNull() ? jobj.get(kTopic).getAsString() : "";
        _authorName = jobj.has(kName) && !jobj.get(kName).isJsonNull() ? jobj.get(kName).getAsString() : "";
        _likes = jobj.has(kLikes) && !jobj.get(kLikes).isJsonNull() ? jobj.get(kLikes).getAsInt() : 0;
        _comments = jobj.has(kComments) && !jobj.get(kComments).isJsonNull() ? jobj.get(kComments).getAsInt() : 0;
        _createdTime = jobj.has(kCreatedTime) && !jobj.get(kCreatedTime).isJsonNull() ? jobj.get(kCreatedTime).getAsString() : "";
        _sugName = jobj.has(kSugName) && !jobj.get(kSugName).isJsonNull() ? jobj.get(kSugName).getAsString() : "";
        _sugUsername = jobj.has(kSugUsername) && !jobj.get(kSugUsername).isJsonNull() ? jobj.get(kSugUsername).getAsString() : "";

    }

    /**
     * Used for a tale written locally: comment count is 0 and the created time and suggestion
     * fields stay null, not "", until they are set or createIt succeeds.
     */
    public Tale(String taleId, String author, String authorName, String tale, String topic) {
        _taleId = taleId;
        _author = author;
        _authorName = authorName;
        _tale = tale;
        _topic = topic;
        _likes = 0;
    }

    public String getCreatedTime() { return _createdTime; }

    public String getAuthorName() { return _authorName; }

    public String getId() { return _taleId; }

    public String getAuthor() { return _author; }

    public String getTale() { return _tale; }

    public String getTopic() { return _topic; }

    public int getCommentsCount() {
        return _comments;
    }

    public String getSugUsername() { return _sugUsername; }

    public String getSugName() { return _sugName; }

    public int getLikes() { return _likes; }

    public boolean getUserLikedStatus() { return userLiked; }

    /* Setters */
    public void setAuthor(String author) { _author = author; }

    public void setTale(String tale) {
        _tale = tale;
    }

    public void setAuthorName(String name) { _authorName = name; }

    public void setSugUsername(String username) { _sugUsername = username; }

    public void setSugName(String name) { _sugName = name; }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }

    public void setLikes(int likes) {
        _likes = likes;
    }

    public void setComments(int count) {
        _comments = count;
    }

    /**
     * Marks each tale as liked if its id appears in likedTales. With tale ids a, b, c and liked
     * ids [b], only b gets userLiked true. An element that fails to parse is logged and skipped,
     * so the result can be shorter than the input. The context must be an Activity, because the
     * tracker call casts it.
     */
    public static ArrayList<Tale> getTales(Context context, JsonArray tales, JsonArray likedTales) {
        ArrayList<String> sLikedIds = new ArrayList<String>();
        ArrayList<String> sTIds = new ArrayList<String>();
        for (JsonElement element: likedTales) {
            sLikedIds.add(element.getAsString());
        }
        ArrayList<Tale> talesArray = new ArrayList<Tale>();
        for (JsonElement element: tales) {
            try {
                JsonObject obj = element.getAsJsonObject();
                Tale tale = new Tale(obj);
                sTIds.add(tale.getId());
                int index = sLikedIds.indexOf(tale._taleId);
                tale.userLiked = index != -1;
                talesArray.add(tale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The view report is sent only when at least one tale was parsed.
        if (sTIds.size() > 0) {
            Utilities.getTHTracker((Activity)context).sendTaleView(sTIds, false);
        }
        return talesArray;
    }

    /**
     * Works like getTales but also sets followStatus from fwdUsers, which may be null. It has no
     * per-element catch, so one malformed tale makes the whole call throw. likedTales must not be
     * null, because it is iterated directly.
     */
    public static ArrayList<Tale> getTalesAndShuffle(Context context, JsonArray tales, JsonArray likedTales, JsonArray fwdUsers) {
        ArrayList<String> sLikedIds = new ArrayList<String>();
        ArrayList<String> sTIds = new ArrayList<String>();
        ArrayList<String> fwdUsersArray = new ArrayList<String>();
        for (JsonElement element: likedTales) {
            sLikedIds.add(element.getAsString());
        }
        if (fwdUsers != null) {
            for (JsonElement element: fwdUsers) {
                fwdUsersArray.add(element.getAsString());
            }
        }
        ArrayList<Tale> talesArray = new ArrayList<Tale>();
        for (JsonElement element: tales) {
            JsonObject obj = element.getAsJsonObject();
            Tale tale = new Tale(obj);
            sTIds.add(tale.getId());
            int index = sLikedIds.indexOf(tale._taleId);
            tale.userLiked = index != -1;
            // Compares the author's username with the followed usernames; any author not in the
            // list is reset to FOLLOW.
            int followIndex = fwdUsersArray.indexOf(tale._author);
            if (followIndex != -1) {
                tale.followStatus = Tale.FollowStatus.FOLLOWED;
            } else {
                tale.followStatus = FollowStatus.FOLLOW;
            }
            talesArray.add(tale);
        }
        if (sTIds.size() > 0) {
            Utilities.getTHTracker((Activity)context).sendTaleView(sTIds, false);
        }
        // The shuffle runs after the ids are collected, so the tracker gets the server's order
        // while the caller gets a random order.
        Collections.shuffle(talesArray);
        return talesArray;
    }

    public OnCreate onCreateListener;
    /**
     * Set by createIt and never cleared by its callback, so further createIt calls do nothing
     * until enableCreating is called.
     */
    private boolean isCreating = false;
    public void enableCreating() {
        this.isCreating = false;
    }

    public interface OnCreate {
        public void onCreateCompleted(boolean success);
    }

    /**
     * Sends the tale's fields to DataManager at most once per enableCreating cycle.
     */
    public void createIt(final Context context) {
        if (!isCreating) {
            isCreating = true;
            DataManager.createTale(context, _tale, _topic, _author, _authorName, _sugUsername, _sugName, new DataManager.OnCreateTaleCompleteListener() {
                @Override
                public void onCreateTaleComplete(Tale tale, boolean update, ServiceException e) {
                    boolean success = false;
                    if (e == null) {
                        success = true;
                    }
                    if (success) {
                        // The callback gets a separate Tale, so the id and time the server
                        // assigned are copied into this instance.
                        Tale.this._taleId = tale._taleId;
                        Tale.this._createdTime = tale._createdTime;
                        ArrayList<Suggestion> suggestions = Suggestion.getSuggestions(context);
                        // Removing through the iterator avoids a ConcurrentModificationException.
                        // Every stored suggestion with the same topic is dropped, and the
                        // shortened list is saved back.
                        for (Iterator<Suggestion> itr = suggestions.iterator(); itr.hasNext();) {
                            Suggestion suggestion = itr.next();
                            if (suggestion.getTopic().equals(Tale.this._topic)) {
                                itr.remove();
                            }
                        }
                        Suggestion.setSuggestions(context, suggestions);
                    }
                    // The listener is told the outcome whether the call succeeded or failed; if no
                    // listener is set, the result is not reported.
                    if (Tale.this.onCreateListener != null) {
                        Tale.this.onCreateListener.onCreateCompleted(success);
                    }
                }
            });
        }
    }

    /**
     * True from the moment a like request is sent until its callback runs.
     */
    public boolean isLiking = false;
    public void likeIt(final Context context) {
        if (!isLiking) {
            isLiking = true;
            // The state before the tap is kept for the undo. A liked tale with 10 likes becomes
            // unliked with 9 at once, and goes back to liked with 10 if the server fails.
            final boolean isLiked = userLiked;
            userLiked = !userLiked;
            _likes = _likes + (isLiked? -1 : 1);
            sendBroadCast(context);
            SessionManager sessionManager = new SessionManager(context);
            // The session user's username is sent, or its device id when it has no username.
            DataManager.likeTale(context, isLiked, sessionManager.getUser().getIdToLike(), getId(), new DataManager.OnLikeTaleCompleteListener() {
                @Override
                public void onLikeTaleComplete(boolean success, boolean update, ServiceException e) {
                    isLiking = false;
                    if (!success) {
                        // Undo the optimistic like change
                        userLiked = !userLiked;
                        // Reverses the earlier step: if the tale was not liked before, 1 was
                        // added, so 1 is subtracted now.
                        _likes = _likes + (!isLiked? -1 : 1);
                    }
                    // Sent on success and on failure so that receivers see lkg false and the final
                    // like state.
                    sendBroadCast(context);
                }});
        } else {
            // A tap while a request is still pending changes nothing and only shows a toast.
            Toast.makeText(context, "Please wait...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends this tale's id, like count, liked flag and pending flag through Context.sendBroadcast
     * with the "local_broadcast" action.
     */
    private void sendBroadCast(Context context) {
        Intent in = new Intent("local_broadcast");
        in.putExtra("type", "like_changed");
        in.putExtra("tid", _taleId);
        in.putExtra("lks", _likes);
        in.putExtra("lkd", userLiked);
        in.putExtra("lkg", isLiking);
        context.sendBroadcast(in);
    }
}
