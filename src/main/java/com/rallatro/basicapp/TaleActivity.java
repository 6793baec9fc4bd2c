/*
 * Shows one tale full screen, with its author header, text, topic, post time, like and comment
 * counts, and a follow button for the author. onCreate reads the tale from IntentHelper's key
 * store, wires the buttons and calls displayTale; handleLocalBroadcast calls displayTale again
 * when like, comment or picture changes arrive for the same tale. The follow button's label,
 * colour and integer tag are set by getProfile, followUser, onActivityResult and follow_changed
 * broadcasts. Child screens are opened for results; one that returns "created" closes this screen,
 * and finish hands that flag on to the caller.
 */
package com.rallatro.basicapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * mSessionManager and the handleLocalBroadcast hook come from MyActivity, which this activity
 * relies on for the session user and for local broadcasts.
 */
public class TaleActivity extends MyActivity {
    private Tale mTale;
    private TextView mNameTextView, mUserNameTextView, mTaleTextView, mTopicTextView, mPostTimeTextView, mLikesCountTextView, mCommentsCountTextView, mLikedTextView, mIdentifierTextView;
    private LinearLayout mLikeButton, mShareButton, mCommentButton;
    private RelativeLayout mProfileLyt;
    private ImageButton mCloseButton;
    private Button mFollowButton;
    /**
     * Set from a child screen's RESULT_OK data in onActivityResult; when true this activity
     * finishes, and finish() returns RESULT_OK with "created" = true instead of RESULT_CANCELED.
     */
    private boolean hasCreated;
    private CircleImageView mProfileImageView;
    private ImageView mLikeImageView;
    /**
     * Raised by prepareBroadCast so that the next follow_changed broadcast handleLocalBroadcast
     * receives is skipped once instead of re-applied to the button.
     */
    private boolean followUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tale);

        // The tale comes from IntentHelper's key store, not from intent extras. The caller must
        // store it under "tale" before starting this activity; without it (as after the process
        // was recreated) the screen closes.
        mTale = (Tale) IntentHelper.getObjectForKey("tale");
        if (mTale == null) {
            finish();
            return;
        }
        // View tracking is sent only for a tale with an id, wrapped in a one-element list.
        if (mTale.getId() != null) {
            ArrayList<String> taleIds = new ArrayList<>();
            taleIds.add(mTale.getId());
            Utilities.getTHTracker(this).sendTaleView(taleIds, true);

        }
        mNameTextView = (TextView) findViewById(R.id.name_text_view);
        mUserNameTextView = (TextView) findViewById(R.id.username_text_view);
        mPostTimeTextView = (TextView) findViewById(R.id.time_text_view);
        mTaleTextView = (TextView) findViewById(R.id.tale_text_view);
        mTopicTextView = (TextView) findViewById(R.id.topic_text_view);
        mLikedTextView = (TextView) findViewById(R.id.liked_text_view);
        mLikeImageView = (ImageView) findViewById(R.id.like_image_view);
        mLikeButton = (LinearLayout) findViewById(R.id.like_button);
        mLikesCountTextView = (TextView) findViewById(R.id.likes_count_text_view);
        mCommentsCountTextView = (TextView) findViewById(R.id.comments_count_text_view);
        mShareButton = (LinearLayout) findViewById(R.id.share_button);
        mCommentButton = (LinearLayout) findViewById(R.id.comment_button);
        mProfileLyt = (RelativeLayout) findViewById(R.id.profile_lyt);
        mCloseButton = (ImageButton) findViewById(R.id.close_button);
        mFollowButton = (Button) findViewById(R.id.follow_button);
        mIdentifierTextView = (TextView) findViewById(R.id.identifier_text_view);
        mProfileImageView = (CircleImageView) findViewById(R.id.profile_pic);

        // Tapping the author header goes through viewProfile, which either opens the profile or
        // closes this screen.
        mProfileLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewProfile();
            }
        });

        // The id is concatenated as is, so a tale without an id is logged as "Tale: null".
        Utilities.getTracker(this).viewShowed("Tale Full Screen", "Tale: " + mTale.getId());

        // The tale is stored again under "tale" right before starting CommentsActivity, since the
        // key store, not the intent, carries it; this button passes keyboard = true, while the
        // comment count and the showComments path pass false, and all three use request code 118.
        mCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent comment = new Intent(TaleActivity.this, CommentsActivity.class);
                IntentHelper.addObjectForKey(mTale, "tale");
                comment.putExtra("keyboard", true);
                startActivityForResult(comment, 118);
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.getTracker(TaleActivity.this).buttonClicked("Share Tale", "Tale: " + mTale.getId());
                String text;
                // The share wording depends on whether the session user's getIdToLike matches the
                // author; both variants build the same link by formatting deep_link_url with the
                // base62 form of the tale id and passing it through appendUrlForShare, and a
                // screenshot of the tale is attached.
                if (!mSessionManager.getUser().getIdToLike().equals(mTale.getAuthor())) {
                    text = "Found this tale for you on #" + getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(TaleActivity.this, String.format(getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(mTale.getId())));
                } else {
                    text = "Read my tale on #" + getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(TaleActivity.this, String.format(getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(mTale.getId())));
                }
                Utilities.shareViaSocialMedia(TaleActivity.this, text, mTale, Utilities.takeScreenShot(TaleActivity.this, mTale, false));
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Views are filled before the optional comments screen is opened, so this screen is
        // already populated beneath it.
        displayTale();

        // With "showComments" set, the comments screen opens at once, under the same key and
        // request code as the comment button.
        if (getIntent().getBooleanExtra("showComments", false)) {
            Intent comment = new Intent(this, CommentsActivity.class);
            IntentHelper.addObjectForKey(mTale, "tale");
            comment.putExtra("keyboard", false);

            startActivityForResult(comment, 118);
        }

        // Loads the author's profile to decide the follow button's first state; getProfile sets
        // the tag to -1 before the request, so taps are ignored until it answers.
        getProfile(null);
        mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag: -1 busy or already followed, 0 can follow, 1 profile load failed (retry)
                if ((int) mFollowButton.getTag() > -1) {
                    if ((int) mFollowButton.getTag() == 0) {
                        followUser();
                    } else if ((int) mFollowButton.getTag() == 1) {
                        getProfile(null);
                    }
                }
            }
        });
    }


    /**
     * When "sameUser" is set, this screen just closes instead of opening another profile;
     * otherwise the tale is passed as a one-item "tales" list and the author name and username go
     * as extras, under request code 107.
     */
    public void viewProfile() {
        if (!getIntent().getBooleanExtra("sameUser", false)) {
            Intent moreTales = new Intent(this, ProfileActivity.class);
            ArrayList<Tale> tales = new ArrayList<>();
            tales.add(mTale);
            IntentHelper.addObjectForKey(tales, "tales");
            moreTales.putExtra("username", mTale.getAuthor());
            moreTales.putExtra("name", mTale.getAuthorName());
            startActivityForResult(moreTales, 107);
        } else {
            finish();
        }
    }

    /**
     * Safe to call repeatedly: every call rewrites all texts from mTale and re-attaches the like,
     * likes-count, comments-count and topic listeners, which is how broadcasts refresh the screen.
     */
    private void displayTale() {
        if (mTale != null) {
            mTaleTextView.setText(mTale.getTale());
            mTopicTextView.setText("#" + mTale.getTopic());
            // The display name falls back to the capitalised username only when the author name is
            // null or exactly empty; a name of only spaces still counts as present here.
            boolean hasName = mTale.getAuthorName() != null && !mTale.getAuthorName().equals("");
            if (hasName) {
                mNameTextView.setText(mTale.getAuthorName());
            } else {
                mNameTextView.setText(Utilities.capitalizeByWord(mTale.getAuthor()));
            }
            mUserNameTextView.setText("@" + mTale.getAuthor());

            // The initial letter uses a trimmed check, so author name "" with username "jdoe"
            // shows name "Jdoe" (per capitalizeByWord) and initial "J"; with both blank the
            // initial is empty.
            String title = mTale.getAuthorName();
            if (title == null || title.trim().equals("")) {
                title = mTale.getAuthor();
            }
            if (title == null || title.trim().equals("")) {
                mIdentifierTextView.setText("");
            } else {
                mIdentifierTextView.setText(title.substring(0, 1).toUpperCase());
            }
            // The initial is shown first and the picture stays hidden until the image load reports
            // success; on failure the initial remains.
            mIdentifierTextView.setVisibility(View.VISIBLE);
            mProfileImageView.setVisibility(View.INVISIBLE);
            Utilities.displayImage(this, "https://media.app.example/user/" + mTale.getAuthor() + ".jpg", mProfileImageView, new Utilities.OnLoadingCompleteListener() {
                @Override
                public void onLoadingCompleted(boolean success) {
                    if (success) {
                        mIdentifierTextView.setVisibility(View.INVISIBLE);
                        mProfileImageView.setVisibility(View.VISIBLE);
                    }
                }
            });


            // Label and icon follow the liked flag; likeIt does the work, and the new state comes
            // back through the like_changed broadcast.
            if (mTale.getUserLikedStatus()) {
                mLikedTextView.setText("Liked");
                mLikeImageView.setImageResource(R.drawable.liked_ico_white);
            } else {
                mLikedTextView.setText("Like");
                mLikeImageView.setImageResource(R.drawable.like_ico_white);
            }
            // For 3 likes and 5 comments the two views read "3 Likes ," and " 5 Comments",
            // together forming one line.
            mLikesCountTextView.setText(mTale.getLikes() + " Likes ,");
            mCommentsCountTextView.setText(" " + mTale.getCommentsCount() + " Comments");

            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTale.likeIt(TaleActivity.this);
                }
            });

            mLikesCountTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The liked-users list opens only when there is at least one like; the tale is
                    // stored under "likedTale" rather than "tale", with request code 115.
                    if (mTale.getLikes() > 0) {
                        Intent intent = new Intent(TaleActivity.this, UsersActivity.class);
                        intent.putExtra("type", UsersActivity.VIEW_LIKED_USERS);
                        IntentHelper.addObjectForKey(mTale, "likedTale");
                        startActivityForResult(intent, 115);
                    }
                }
            });

            mCommentsCountTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent comment = new Intent(TaleActivity.this, CommentsActivity.class);
                    IntentHelper.addObjectForKey(mTale, "tale");
                    comment.putExtra("keyboard", false);
                    startActivityForResult(comment, 118);

                }
            });

            // The created time is parsed with ISO_FORMAT and re-rendered with TALE_DETAIL_FORMAT.
            mPostTimeTextView.setText(Utilities.convertToString(Utilities.convertToDate(mTale.getCreatedTime(), Utilities.ISO_FORMAT), Utilities.TALE_DETAIL_FORMAT));

            mTopicTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With "fromTopic" set, tapping the topic returns to the topic screen instead
                    // of stacking another one.
                    if (!getIntent().getBooleanExtra("fromTopic", false)) {
                        moreTalesByTopic();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Opens the tale's topic list seeded with this tale as a one-item "tales" list, under request
     * code 103.
     */
    private void moreTalesByTopic() {
        Intent moreTales = new Intent(this, MoreTalesActivity.class);
        ArrayList<Tale> tales = new ArrayList<>();
        tales.add(mTale);
        IntentHelper.addObjectForKey(tales, "tales");
        moreTales.putExtra("topic", mTale.getTopic());
        startActivityForResult(moreTales, 103);
    }

    /**
     * Runs only when the viewer is not the author; otherwise the button is hidden. The request
     * sets LOADING with tag -1, then the reply sets FOLLOWED with -1, + FOLLOW with 0, or RETRY
     * with 1 on error, and the listener, when given, is called only on success with the followed
     * flag.
     */
    private void getProfile(final OnProfileReceiveListener listener) {
        if (!mSessionManager.getUsername().equals(mTale.getAuthor())) {
            mFollowButton.setVisibility(View.VISIBLE);
            mFollowButton.setText("LOADING");
            mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_medium_gray_color));
            mFollowButton.setTag(-1);

            DataManager.getProfile(TaleActivity.this, mTale.getAuthor(), new DataManager.OnGetProfileCompleteListener() {
                @Override
                public void onGetProfileComplete(final User user, boolean shouldRefresh, ServiceException e) {
                    if (e == null) {
                        if (user.getUserFollowed()) {
                            mFollowButton.setText("FOLLOWED");
                            mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_gray_color));
                            mFollowButton.setTag(-1);
                        } else {
                            mFollowButton.setText("+ FOLLOW");
                            mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
                            mFollowButton.setTag(0);
                        }

                        // When the loaded profile is the session user's own, the cached name and
                        // tales count in the session are refreshed from it.
                        if (mTale.getAuthor().equals(mSessionManager.getUsername())) {
                            mSessionManager.setName(user.getName());
                            mSessionManager.setTalesCount(user.getTalesCount());
                        }
                        if (listener != null) {
                            listener.onProfileReceiveComplete(user.getUserFollowed());
                        }
                    } else {
                        mFollowButton.setText("RETRY");
                        mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_orange_color));
                        mFollowButton.setTag(1);
                    }
                }
            });

        } else {
            mFollowButton.setVisibility(View.GONE);
        }
    }

    /**
     * A logged-in user sees FOLLOWING with tag -1 while the request runs; success sets FOLLOWED
     * and broadcasts the change, failure restores + FOLLOW with tag 0. A logged-out user is sent
     * to login with from = 110 under request code 104, and onActivityResult resumes the follow.
     */
    public void followUser() {
        if (mSessionManager.getUser().getLoggedIn()) {
            Utilities.getTracker(this).buttonClicked("Follow", mTale.getAuthor());
            mFollowButton.setText("FOLLOWING");
            mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_medium_gray_color));
            mFollowButton.setTag(-1);
            DataManager.followUser(this, mTale.getAuthor(), true, new DataManager.OnFollowUserCompleteListener() {
                @Override
                public void onFollowUserComplete(boolean done, boolean shouldRefresh, ServiceException e) {
                    if (done) {
                        mFollowButton.setText("FOLLOWED");
                        mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_gray_color));
                        mFollowButton.setTag(-1);
                        prepareBroadCast(mTale.getAuthor(), true);
                    } else {
                        mFollowButton.setText("+ FOLLOW");
                        mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
                        mFollowButton.setTag(0);
                    }
                }
            });
        } else {
            Intent data = new Intent(this, LoginActivity.class);
            data.putExtra("from", 110);
            data.putExtra("title", "to follow");
            startActivityForResult(data, 104);
        }
    }

    /**
     * Marks the broadcast as self-sent before sending; extras "fwe" and "fwd" carry the username
     * and the new followed state.
     */
    private void prepareBroadCast(String userName, boolean status) {
        followUpdated = true;
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "follow_changed");
        intent.putExtra("fwe", userName);
        intent.putExtra("fwd", status);
        sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home acts like back, and the item is still passed to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled results from any child are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Comments, topic list, profile and liked-users screens share one rule: if they
                // report "created", this screen finishes too.
                case 118:
                case 103:
                case 107:
                case 115:
                    hasCreated = data.getBooleanExtra("created", false);
                    if (hasCreated) {
                        finish();
                    }
                    break;
                case 104:
                    // After login, from = 101 continues to postTaleClicked, and from = 110 reloads
                    // the profile first so the follow is not repeated: a user who tapped + FOLLOW
                    // while logged out comes back, getProfile reports followedStatus false, and
                    // followUser now runs as logged in.
                    if (data.getIntExtra("from", 0) == 101) {
                        postTaleClicked();
                    } else if (data.getIntExtra("from", 0) == 110) {
                        OnProfileReceiveListener listener = new OnProfileReceiveListener() {
                            @Override
                            public void onProfileReceiveComplete(boolean followedStatus) {
                                if (!followedStatus) {
                                    followUser();
                                } else {
                                    mFollowButton.setText("FOLLOWED");
                                    mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_gray_color));
                                    mFollowButton.setTag(-1);
                                }
                            }
                        };
                        getProfile(listener);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void handleLocalBroadcast(Intent data) {
        super.handleLocalBroadcast(data);
        // A like change applies only to the tale with the same id; the count, liked flag and
        // isLiking flag are copied from the extras and the screen redrawn, and a missing count is
        // read as -1.
        if (data.getStringExtra("type").equals("like_changed")) {
            String id = data.getStringExtra("tid");
            int likes = data.getIntExtra("lks", -1);
            boolean liked = data.getBooleanExtra("lkd", false);
            boolean liking = data.getBooleanExtra("lkg", false);
            if (mTale != null && mTale.getId() != null && mTale.getId().equals(id)) {
                mTale.setLikes(likes);
                mTale.setUserLiked(liked);
                mTale.isLiking = liking;
                displayTale();
            }
        } else if (data.getStringExtra("type").equals("comments_changed")) {
            String id = data.getStringExtra("tid");
            int comments = data.getIntExtra("cms", -1);
            // A comment count of -1 means the extra was absent, and nothing is changed.
            if (comments != -1) {
                if (mTale != null && mTale.getId() != null && mTale.getId().equals(id)) {
                    mTale.setComments(comments);
                    displayTale();
                }
            }
        } else if (data.getStringExtra("type").equals("dp_changed")) {
            // A profile picture change redraws everything so the author image is loaded again.
            displayTale();
        } else if (data.getStringExtra("type").equals("follow_changed")) {
            // The first follow_changed after this activity's own follow is skipped and clears the
            // flag; any other one updates the button only when it names this tale's author.
            if (followUpdated) {
                followUpdated = false;
            } else {
                String userName = data.getStringExtra("fwe");
                boolean followed = data.getBooleanExtra("fwd", false);
                if (userName.equals(mTale.getAuthor())) {
                    if (followed) {
                        mFollowButton.setText("FOLLOWED");
                        mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_gray_color));
                        mFollowButton.setTag(-1);
                    } else {
                        mFollowButton.setText("+ FOLLOW");
                        mFollowButton.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
                        mFollowButton.setTag(0);
                    }
                }
            }
        }
    }

    /**
     * The result is set just before finishing: RESULT_CANCELED with no data normally, or RESULT_OK
     * with "created" = true after a child reported a creation.
     */
    @Override
    public void finish() {
        if (!hasCreated) {
            setResult(RESULT_CANCELED, null);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("created", hasCreated);
            setResult(RESULT_OK, returnIntent);
        }
        super.finish();
    }

    /**
     * Callback used by getProfile, only after a successful load, to report whether the viewer
     * already follows the author.
     */
    private interface OnProfileReceiveListener {
        void onProfileReceiveComplete(boolean followedStatus);
    }
}
