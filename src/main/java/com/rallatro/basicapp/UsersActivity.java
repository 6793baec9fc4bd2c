/*
 * Lists users in one of four modes picked by the "type" extra: search results, followers or
 * following of the "un" user, or likers of a tale passed through IntentHelper. callService sends
 * the request for the current mode, asking for users from offset timesOfReload * SEARCH_COUNT.
 * Each callback drops usernames already shown, appends the rest, advances the page counter and
 * lets the adapter offer more rows when canLoadMore holds. Follow changes arrive as broadcasts and
 * either update one row or reload from page zero; one change this screen sent itself is skipped
 * through followUpdated. Results from child screens can finish this one with a "created" flag.
 */
package com.rallatro.basicapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rallatro.basicapp.adapters.UserAdapter;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import java.util.ArrayList;

public class UsersActivity extends MyActivity {

    /**
     * Values of the "type" extra that pick the mode; a missing extra means VIEW_FOLLOWERS.
     */
    public static int VIEW_FOLLOWERS = 101;
    public static int SEARCH_USERS = 102;
    public static int VIEW_LIKED_USERS = 103;
    public static int VIEW_FOLLOWING = 104;
    /**
     * Page size used for every request offset and for the page-fill check in canLoadMore.
     */
    private final static int SEARCH_COUNT = 10;

    private ListView mUsersListView;

    private int usersType;

    private UserAdapter mUserAdapter;
    /**
     * Usernames shown so far, used to drop a user who comes again in a later page.
     */
    private ArrayList<String> mUsernames;
    private int timesOfReload = 0;
    private String mQuery;
    private String mUsername;
    /**
     * mSearching is true while a request runs; listEnded is set when the last response was empty.
     * Either one stops canLoadMore.
     */
    private boolean mSearching, listEnded;
    /**
     * skippedUsers counts dropped repeats, and mOthers sums the others count from likers
     * responses. Both are added in canLoadMore so the received total lines up with the page size.
     */
    private int skippedUsers, mOthers = 0;

    private RelativeLayout mPostButton;
    private Tale mTaleLiked;
    /**
     * followUpdated marks a follow broadcast sent by this screen so handleLocalBroadcast skips it
     * once; hasCreated is passed back by finish().
     */
    private boolean followUpdated = false, hasCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set content view
        setContentView(R.layout.activity_likers);

        // retrieve extras
        usersType = getIntent().getIntExtra("type", VIEW_FOLLOWERS);
        mUsersListView = (ListView) findViewById(R.id.likes_list_view);
        mPostButton = (RelativeLayout) findViewById(R.id.post_tale_button);
        mUsername = getIntent().getStringExtra("un");
        if (usersType == SEARCH_USERS) {
            mQuery = getIntent().getStringExtra("q");
            getSupportActionBar().setTitle("Search results \"" + mQuery + "\"");
            Utilities.getTracker(this).viewShowed("Search Results",
                    "Query: " + mQuery);
            mUserAdapter = new UserAdapter(this, true);
        } else if (usersType == VIEW_FOLLOWERS) {
            getSupportActionBar().setTitle("Followers");
            Utilities.getTracker(this).viewShowed("Followers", mUsername);
            mUserAdapter = new UserAdapter(this, false);
        } else if (usersType == VIEW_LIKED_USERS) {
            // Likes mode needs the tale stored under "likedTale"; its topic is also read by the
            // post button's click.
            mTaleLiked = (Tale) IntentHelper.getObjectForKey("likedTale");
            getSupportActionBar().setTitle("#" + mTaleLiked.getTopic() + " - Likes");
            Utilities.getTracker(this).viewShowed("Likes", "#" + mTaleLiked.getTopic());
            mUserAdapter = new UserAdapter(this, false);
        } else {
            getSupportActionBar().setTitle("Following");
            Utilities.getTracker(this).viewShowed("Following", mUsername);
            mUserAdapter = new UserAdapter(this, false);
        }
        mUsersListView.setAdapter(mUserAdapter);

        // initialize action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        // Paging state is reset before the first request, which starts at offset zero.
        mUsernames = new ArrayList<String>();
        listEnded = false;
        timesOfReload = 0;
        skippedUsers = 0;
        mSearching = true;
        callService();

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String description = "";
                // The description only labels the tracker event; the click goes on to
                // postTaleClicked in every mode.
                if (usersType == SEARCH_USERS) {
                    description = "From search results: " + mQuery;
                } else if (usersType == VIEW_FOLLOWERS) {
                    description = "From followers view";
                } else if (usersType == VIEW_FOLLOWING) {
                    description = "From following view";
                } else if (usersType == VIEW_LIKED_USERS) {
                    description = "From likes - #" + mTaleLiked.getTopic();
                }
                Utilities.getTracker(UsersActivity.this).buttonClicked("POST A NEW TALE",
                        description);
                postTaleClicked();
            }
        });
    }

    @Override
    protected void handleLocalBroadcast(Intent intent) {
        // Every broadcast that reaches this method must carry a "type" extra, since equals is
        // called on it directly.
        if (intent.getStringExtra("type").equals("dp_changed")) {
            mUserAdapter.notifyDataSetChanged();
        } else if (intent.getStringExtra("type").equals("follow_changed")) {
            // A follow change sent by prepareBroadCast from this screen is skipped once, and the
            // flag is cleared so the next change is handled.
            if(followUpdated) {
                followUpdated = false;
            } else {
                String followee = intent.getStringExtra("fwe");
                boolean status = intent.getBooleanExtra("fwd", false);
                // Likes mode only updates the changed user's row in place.
                if(usersType == VIEW_LIKED_USERS) {
                    mUserAdapter.updateFollowStatus(followee, status);
                } else if (usersType == VIEW_FOLLOWERS) {
                    // When the change concerns the user whose followers are listed, the whole list
                    // reloads from page zero; otherwise only that user's row is updated.
                    if (mUsername.equals(followee)) {
                        timesOfReload = 0;
                        callService();
                    } else
                        mUserAdapter.updateFollowStatus(followee, status);
                } else if (usersType == VIEW_FOLLOWING) {
                    // Following mode reloads when the list belongs to the session's user and
                    // otherwise only updates the row.
                    if (mUsername.equals(mSessionManager.getUsername())) {
                        timesOfReload = 0;
                        callService();
                    } else
                        mUserAdapter.updateFollowStatus(followee, status);
                }
            }
        }
    }

    /**
     * Routes by usersType; any value other than the three checked falls through to following.
     */
    private void callService() {
        if (usersType == SEARCH_USERS) {
            getSuggestions();
        } else if (usersType == VIEW_FOLLOWERS) {
            getFollowers();
        } else if (usersType == VIEW_LIKED_USERS) {
            getLikedUsers();
        } else {
            getFollowing();
        }
    }

    /**
     * Likers responses also carry an others count, which is summed into mOthers, passed to
     * addUsers and counted in canLoadMore.
     */
    private void getLikedUsers() {
        mSearching = true;
        mUserAdapter.setLoading(true, timesOfReload != 0, "Please wait...");
        DataManager.getLikers(this, mTaleLiked.getId(), timesOfReload * SEARCH_COUNT,
                new DataManager.OnGetLikersCompleteListener() {
            @Override
            public void onGetLikersComplete(ArrayList<User> users, int others, boolean update,
                                            ServiceException ex) {
                mSearching = false;
                mUserAdapter.setLoading(false, false, "");
                if (ex == null) {
                    // An empty page marks the list as ended, which keeps canLoadMore false.
                    listEnded = (users.size() == 0);
                    // Page zero replaces the list: rows, seen names, skip count and the others
                    // total are reset before this page is added.
                    if (timesOfReload == 0) {
                        mUserAdapter.resetList();
                        mUsernames.clear();
                        skippedUsers = 0;
                        mOthers = 0;
                    }
                    ArrayList<User> newLikes = new ArrayList<User>();
                    for (User user : users) {
                        if (mUsernames.indexOf(user.getUserName()) == -1) {
                            newLikes.add(user);
                            mUsernames.add(user.getUserName());
                        } else skippedUsers++;
                    }
                    mOthers = mOthers + others;
                    mUserAdapter.addUsers(newLikes, mOthers);
                    // The counter advances even after an empty page; listEnded then stops further
                    // loading.
                    timesOfReload++;
                    // More is offered only when the received total fills whole pages; for example,
                    // 8 new users, 2 skipped and no others give 10 % 10 == 0.
                    if(canLoadMore()) {
                        mUserAdapter.setLoadMore();
                    }
                    if(mUserAdapter.getCount() == 0)
                        mUserAdapter.setNoItems(true);
                } else {
                    mUserAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    private void getFollowers() {
        mSearching = true;
        mUserAdapter.setLoading(true, timesOfReload != 0, "Please wait...");
        DataManager.getFollowers(this, mUsername, timesOfReload * SEARCH_COUNT,
                new DataManager.OnGetFollowersCompleteListener() {
            @Override
            public void onGetFollowersComplete(ArrayList<User> users, boolean update,
                                               ServiceException ex) {
                mSearching = false;
                mUserAdapter.setLoading(false, false, "");
                if (ex == null) {
                    listEnded = (users.size() == 0);
                    ArrayList<User> newUsers = new ArrayList<User>();
                    if(timesOfReload == 0) {
                        mUserAdapter.resetList();
                        mUsernames.clear();
                        skippedUsers = 0;
                        mOthers = 0;
                    }
                    for (User user : users) {
                        if (mUsernames.indexOf(user.getUserName()) == -1) {
                            newUsers.add(user);
                            mUsernames.add(user.getUserName());
                        } else skippedUsers++;
                    }
                    // Followers responses carry no others count, so 0 is passed.
                    mUserAdapter.addUsers(newUsers, 0);
                    timesOfReload++;
                    if(canLoadMore())
                        mUserAdapter.setLoadMore();
                    if(mUserAdapter.getCount() == 0)
                        mUserAdapter.setNoItems(true);
                } else {
                    mUserAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    private void getFollowing() {
        mSearching = true;
        mUserAdapter.setLoading(true, timesOfReload != 0, "Please wait...");
        DataManager.getFollowing(this, mUsername, timesOfReload * SEARCH_COUNT,
                new DataManager.OnGetFollowingCompleteListener() {
            @Override
            public void onGetFollowingComplete(ArrayList<User> users, boolean update,
                                               ServiceException ex) {
                mSearching = false;
                mUserAdapter.setLoading(false, false, "");
                if (ex == null) {
                    // Same flow as the followers callback, with the following list of mUsername.
                    listEnded = (users.size() == 0);
                    if(timesOfReload == 0) {
                        mUserAdapter.resetList();
                        mUsernames.clear();
                        skippedUsers = 0;
                        mOthers = 0;
                    }
                    ArrayList<User> newUsers = new ArrayList<User>();
                    for (User user : users) {
                        if (mUsernames.indexOf(user.getUserName()) == -1) {
                            newUsers.add(user);
                            mUsernames.add(user.getUserName());
                        } else skippedUsers++;
                    }
                    mUserAdapter.addUsers(newUsers, 0);
                    timesOfReload++;
                    if(canLoadMore())
                        mUserAdapter.setLoadMore();
                    if(mUserAdapter.getCount() == 0)
                        mUserAdapter.setNoItems(true);
                } else {
                    mUserAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 always finishes with hasCreated set. Request 104 starts the post flow again
        // when its result carries "from" equal to 101. Request 107 finishes only if the result
        // says created.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    hasCreated = true;
                    finish();
                    break;
                case 104:
                    if (data.getIntExtra("from", 0) == 101)
                        postTaleClicked();
                    break;
                case 107:
                    hasCreated = data.getBooleanExtra("created", false);
                    if(hasCreated)
                        finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Callers see RESULT_CANCELED with no data unless a tale was created from here.
        if(!hasCreated) {
            setResult(RESULT_CANCELED, null);
        } else {
            Intent data = new Intent();
            data.putExtra("created", hasCreated);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    /**
     * True only when the received total fills whole pages of SEARCH_COUNT, no request runs and the
     * last page was not empty. For example, 18 shown plus 2 skipped is 20, so another page is
     * allowed, while 17 shown stops it. With nothing received yet, 0 % 10 is 0.
     */
    private boolean canLoadMore() {
        return (((mUsernames.size() + mOthers + skippedUsers) % SEARCH_COUNT) == 0 &&
                !mSearching && !listEnded);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the home case the item still goes to the superclass, whose return value is used.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void getSuggestions() {
        mSearching = true;
        mUserAdapter.setLoading(true, timesOfReload != 0, "Please wait...");
        // The page size is passed here along with the offset.
        DataManager.getSuggestions(this, mQuery, SEARCH_COUNT, timesOfReload * SEARCH_COUNT,
                new DataManager.OnGetSuggestionsCompleteListener() {
            @Override
            public void onGetSuggestionsComplete(ArrayList<User> users, boolean update,
                                                 ServiceException ex) {
                mSearching = false;
                mUserAdapter.setLoading(false, false, "");
                if (ex == null) {
                    listEnded = (users.size() == 0);
                    // This callback has no page-zero reset, so search rows are only appended and
                    // names already shown keep being dropped.
                    ArrayList<User> newUsers = new ArrayList<User>();
                    for (User user : users) {
                        if (mUsernames.indexOf(user.getUserName()) == -1) {
                            newUsers.add(user);
                            mUsernames.add(user.getUserName());
                        } else skippedUsers++;
                    }
                    mUserAdapter.addUsers(newUsers, 0);
                    timesOfReload++;
                    if(canLoadMore())
                        mUserAdapter.setLoadMore();
                    if(mUserAdapter.getCount() == 0)
                        mUserAdapter.setNoItems(true);
                } else {
                    mUserAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    /**
     * Clears the error state and repeats the request for the current page, which only moves after
     * a success.
     */
    public void retryServices() {
        mUserAdapter.setHasError(false, false);
        callService();
    }

    /**
     * Does the same as retryServices: clears the error state and requests the page at the current
     * offset.
     */
    public void loadMore() {
        mUserAdapter.setHasError(false, false);
        callService();
    }

    /**
     * Sends the change with the "type", "fwe" and "fwd" extras that handleLocalBroadcast reads.
     * followUpdated is set first so this screen skips its own broadcast once.
     */
    public void prepareBroadCast(String followee, boolean status) {
        followUpdated = true;
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "follow_changed");
        intent.putExtra("fwe", followee);
        intent.putExtra("fwd", status);
        sendBroadcast(intent);
    }
}
