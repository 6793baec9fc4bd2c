/*
 * Holds one comment on a tale, parsed from a JSON object with short keys. createIt creates the
 * comment optimistically. It first raises the tale's comment count, broadcasts the change and
 * tells the listener. It then calls DataManager.createComment, and the callback either copies the
 * server's copy into this object or marks it failed and undoes the count change. The isCreating
 * flag keeps a second call from starting while a request is pending.
 */
package com.rallatro.basicapp.models;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.rallatro.basicapp.DataManager;
import com.rallatro.basicapp.ServiceException;

public class Comment {
    // Fields
    private String commentId;
    private String author;
    private String comment;
    private String name;
    private String username;
    private String taleId;
    private String repliedTo;
    private String repliedToCommentId;
    private String createdTime;

    // Key Strings
    private final String kId = "_id";
    private final String kUserName = "un";
    private final String kComment = "cm";
    private final String kAuthor = "au";
    private final String kCreatedTime = "ct";
    private final String kName = "nm";
    private final String kTaleId = "tid";
    private final String kRepliedTo = "rto";
    private final String kRepliedToCommentId = "rcid";

    public Tale tale;
    /**
     * Passed to DataManager.createComment with the other fields; it is not part of the parsed
     * JSON.
     */
    public String topic;
    /**
     * isFailed is true after the last createIt failed; isCreating is true from the start of
     * createIt until its callback runs.
     */
    public boolean isFailed;
    public boolean isCreating;
    /**
     * Called twice per createIt: after the optimistic count change and again after the server
     * result.
     */
    public OnUpdate onUpdateListener;
    public interface OnUpdate {
        public void onUpdateRequired();
    }

    public Comment() {
    }

    public Comment(JsonObject obj) {
        // An absent or JSON-null key becomes "", so parsed comments never hold null fields; the
        // empty constructor leaves them null.
        this.commentId = obj.has(kId) && !obj.get(kId).isJsonNull()? obj.get(kId).getAsString() : "";
        this.comment = obj.has(kComment) && !obj.get(kComment).isJsonNull() ? obj.get(kComment).getAsString() : "";
        this.author = obj.has(kAuthor) && !obj.get(kAuthor).isJsonNull()? obj.get(kAuthor).getAsString() : "";
        this.createdTime = obj.has(kCreatedTime) && !obj.get(kCreatedTime).isJsonNull() ? obj.get(kCreatedTime).getAsString() : "";
        this.name = obj.has(kName) && !obj.get(kName).isJsonNull() ? obj.get(kName).getAsString() : "";
        this.username = obj.has(kUserName) && !obj.get(kUserName).isJsonNull() ? obj.get(kUserName).getAsString() : "";
        this.taleId = obj.has(kTaleId) && !obj.get(kTaleId).isJsonNull() ? obj.get(kTaleId).getAsString() : "";
        this.repliedTo = obj.has(kRepliedTo) && !obj.get(kRepliedTo).isJsonNull() ? obj.get(kRepliedTo).getAsString() : "";
        this.repliedToCommentId = obj.has(kRepliedToCommentId) && !obj.get(kRepliedToCommentId).isJsonNull() ? obj.get(kRepliedToCommentId).getAsString() : "";
    }

    public String getCommentId() {
        return this.commentId;
    }
    public String getAuthor() {
        return this.author;
    }
    public String getComment() {
        return this.comment;
    }
    public String getName() {
        return this.name;
    }
    public String getUsername() {
        return this.username;
    }
    public String getTaleId() {
        return this.taleId;
    }
    public String getRepliedTo() {
        return this.repliedTo;
    }
    public String getRepliedToCommentId() {
        return this.repliedToCommentId;
    }
    public String getCreatedTime() {
        return this.createdTime;
    }

    public void setCommentId(String _commentId) {
        this.commentId = _commentId;
    }
    public void setComment(String _comment) {
        this.comment = _comment;
    }
    public void setAuthor(String _author) {
        this.author = _author;
    }
    public void setCreatedTime(String _createdTime) { this.createdTime = _createdTime; }
    public void setName(String _name) { this.name = _name; }
    public void setUsername(String _username) { this.username = _username; }
    public void setTaleId(String _taleId) { this.taleId = _taleId; }
    public void setRepliedTo(String _repliedTo) { this.repliedTo = _repliedTo; }
    public void setRepliedToCommentId(String _repliedToCommentId) { this.repliedToCommentId = _repliedToCommentId; }


    public void createIt(final Context context, final Tale tale) {
        // Calls made while a request is pending are ignored, so the count goes up only once per
        // pending creation.
        if (!this.isCreating) {
            this.isFailed = false;
            this.isCreating = true;
            // Optimistic count, for example 4 to 5, broadcast at once; a failure sets it back to 4
            // and broadcasts again.
            tale.setComments(tale.getCommentsCount() + 1);
            sendBroadCast(context, tale);

            if (this.onUpdateListener != null) {
                this.onUpdateListener.onUpdateRequired();
            }

            DataManager.createComment(context, this.comment, this.author, this.username, this.name, this.taleId, this.topic, this.repliedTo, this.repliedToCommentId, new DataManager.OnCreateCommentCompleteListener() {
                @Override
                public void onCreateCommentComplete(Comment comment, boolean success, ServiceException e) {
                    // Success is decided only by the exception being null; the success argument is
                    // not read.
                    boolean hasSuccess = (e == null);
                    Comment.this.isCreating = false;
                    if (hasSuccess) {
                        // Copying in place updates every holder of this same object.
                        Comment.this.copyComment(comment);
                    } else {
                        Comment.this.isFailed = true;
                        tale.setComments(tale.getCommentsCount() - 1);
                        sendBroadCast(context, tale);
                    }
                    if (Comment.this.onUpdateListener != null) {
                        Comment.this.onUpdateListener.onUpdateRequired();
                    }
                }
            });
        }
    }

    /**
     * Copies the nine data fields only; tale, topic, the flags and the listener stay as they are.
     */
    public void copyComment(Comment comment) {
        this.commentId = comment.commentId;
        this.comment = comment.comment;
        this.taleId = comment.taleId;
        this.username = comment.username;
        this.name = comment.name;
        this.author = comment.author;
        this.repliedTo = comment.repliedTo;
        this.repliedToCommentId = comment.repliedToCommentId;
        this.createdTime = comment.createdTime;
    }

    private void sendBroadCast(Context context, Tale tale) {
        // Carries the tale id and the current count so receivers can update their display of that
        // tale's comments.
        Intent i = new Intent("local_broadcast");
        i.putExtra("type", "comments_changed");
        i.putExtra("tid", this.taleId);
        i.putExtra("cms", tale.getCommentsCount());
        context.sendBroadcast(i);
    }
}
