/*
 * Shows recent comments as a paged list, fetched fifteen at a time from DataManager and added to a
 * CommentsAdapter. getThreads runs in three cases: the first load in onCreate, a swipe refresh
 * that resets the page counter to zero, and scrolling that stops on the last row when canLoadMore
 * allows it. Each response drops ids already shown and advances the page counter only when it
 * brought rows. On the first page it also clears the old list and stores the first comment's time
 * in the session. Tapping a comment opens its tale for a result, and a "created" result closes
 * this screen too, passing the flag back.
 */
package com.rallatro.basicapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.rallatro.basicapp.adapters.CommentsAdapter;
import com.rallatro.basicapp.models.Comment;
import com.rallatro.basicapp.models.Tale;

import java.util.ArrayList;

public class ThreadsActivity extends MyActivity {

    /**
     * Set from the tale screen's result; finish() turns it into RESULT_OK with a "created" extra.
     */
    private boolean hasCreated;
    private ListView mThreadsListView;

    private CommentsAdapter mThreadsAdapter;
    /**
     * Ids of every comment shown since the last first-page load, used to drop a comment that comes
     * again in a later page.
     */
    private ArrayList<String> mThreadsIds;
    /**
     * True from the request until its callback, so refresh and scroll loading are ignored in
     * between.
     */
    private boolean mThreadsLoading;
    /**
     * Number of pages that brought rows; times 15 it gives the next offset, so after two pages the
     * next request starts at 30.
     */
    private int timesOfReload = 0;
    /**
     * Count of dropped repeats, added back in canLoadMore so the total received still lines up
     * with the page size.
     */
    private int skippedThreads;
    private String mNoItemsMessage = "nothing to display";
    private ProgressDialog mProgressDialog;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set content view
        setContentView(R.layout.activity_threads);

        // initialize action bar
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mThreadsListView = (ListView) findViewById(R.id.threads_list_view);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        getSupportActionBar().setTitle("Recent Comments");
        mRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.tale_hunt_theme_color),
                getResources().getColor(R.color.holo_orange_light),
                getResources().getColor(R.color.holo_purple),
                getResources().getColor(R.color.tale_hunt_orange_color));

        mThreadsIds = new ArrayList<>();
        // The adapter starts with no rows; each response adds to it.
        mThreadsAdapter = new CommentsAdapter(this, null);
        mThreadsListView.setAdapter(mThreadsAdapter);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running request only hides the spinner and leaves that request
                // to finish.
                if (!mThreadsLoading) {
                    // Resetting to page 0 makes the next response clear the list, the seen ids and
                    // the skipped count.
                    timesOfReload = 0;
                    mThreadsAdapter.setHasError(false, false);
                    getThreads();
                } else mRefreshLayout.setRefreshing(false);
            }
        });

        mThreadsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last values from onScroll, read when the scroll state changes.
            public int currentScrollState, currentFirstVisibleItem, currentVisibleItemCount, totalItemsCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            // Loads the next page when the last row is visible and scrolling has stopped; with
            // rows 10 to 14 of 15 visible, 10 + 5 == 15 passes.
            private void isScrollCompleted() {
                if ((this.currentVisibleItemCount + this.currentFirstVisibleItem) == this.totalItemsCount &&
                        currentScrollState == SCROLL_STATE_IDLE) {
                    if (canLoadMore())
                        getThreads();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                totalItemsCount = totalItemCount;
            }
        });

        getThreads();
    }

    private void getThreads() {
        // Set before the request so further triggers are ignored until the callback clears it.
        mThreadsLoading = true;
        // The second flag tells the adapter whether this load is a later page rather than the
        // first.
        mThreadsAdapter.setLoading(true, timesOfReload != 0, "Please wait...");
        DataManager.getThreads(this, timesOfReload * 15,
                new DataManager.OnGetThreadsCompleteListener() {
            @Override
            public void onGetThreadsComplete(ArrayList<Comment> comments, boolean update, ServiceException ex) {
                // Done before the result check so the spinner and loading state clear on success
                // and on error alike.
                mRefreshLayout.setRefreshing(false);
                mThreadsLoading = false;
                mThreadsAdapter.setLoading(false, false, "");
                if (ex == null) {
                    // On the first page the old rows, ids and skipped count are dropped before the
                    // new ones are added.
                    if(timesOfReload == 0) {
                        mThreadsAdapter.resetList();
                        mThreadsIds.clear();
                        skippedThreads = 0;
                    }
                    ArrayList<Comment> newComments = new ArrayList<>();
                    for (Comment comment : comments) {
                        // Only the first comment of the first page sets the session's comment time
                        // and zeroes its new count.
                        if (timesOfReload == 0 && comments.indexOf(comment) == 0) {
                            mSessionManager.setCommentsTimeStamp(comment.getCreatedTime());
                            mSessionManager.setNewCount(0);
                        }
                        // Linear search over all ids seen; a repeat is counted in skippedThreads
                        // instead of shown.
                        if (mThreadsIds.indexOf(comment.getCommentId()) == -1) {
                            newComments.add(comment);
                            mThreadsIds.add(comment.getCommentId());
                        } else skippedThreads++;
                    }
                    mThreadsAdapter.addThreads(newComments);
                    // An empty page leaves the counter alone, so the next request asks for the
                    // same offset again.
                    if(comments.size() > 0)
                        timesOfReload++;
                    // Set from the adapter's whole count, so the empty message shows only when no
                    // rows remain at all.
                    mThreadsAdapter.setNoItems(mThreadsAdapter.getCount() == 0 , mNoItemsMessage);
                } else {
                    // The second argument tells the adapter whether the failure came on a later
                    // page.
                    mThreadsAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    /**
     * Clears the error state and repeats the request for the current page offset.
     */
    public void retryServices() {
        mThreadsAdapter.setHasError(false, false);
        getThreads();
    }

    /**
     * Allows another page only when the rows received, kept plus skipped, fill whole pages of 15
     * and nothing is loading. For example, 30 received allows it, while 37 means the last page was
     * short. With nothing received yet, 0 % 15 is 0, so it returns true.
     */
    private boolean canLoadMore() {
        return (((mThreadsIds.size()+skippedThreads) % 15) == 0 && !mThreadsLoading);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            eventConsumed = true;
        } else eventConsumed = super.onOptionsItemSelected(item);
        return eventConsumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 102, the tale screen started by openTalePage, is handled; a created flag
        // from it closes this screen as well.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 102:
                    hasCreated = data.getBooleanExtra("created", false);
                    if(hasCreated)
                        finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void openTalePage(final Comment comment) {
        // The tale is fetched on first use and kept on the comment, so later taps open it at once;
        // the dialog is not cancelable until the fetch returns.
        if(comment.tale == null) {
            showProgressDialog("Loading tale...");
            DataManager.getTale(this, comment.getTaleId(), mSessionManager.getUser().getIdToLike(),
                    new DataManager.OnGetTaleCompleteListener() {
                        @Override
                        public void onGetTaleComplete(Tale tale, boolean update, ServiceException ex) {
                            hideProgressDialog();
                            // On failure the dialog closes and nothing opens.
                            if (ex == null) {
                                Intent taleIntent = new Intent(ThreadsActivity.this, TaleActivity.class);
                                // The tale is handed over through IntentHelper under the key
                                // "tale", not as an intent extra.
                                IntentHelper.addObjectForKey(tale, "tale");
                                comment.tale = tale;
                                taleIntent.putExtra("showComments", true);
                                startActivityForResult(taleIntent, 102);
                            }
                        }
                    });
        } else {
            Intent taleIntent = new Intent(this, TaleActivity.class);
            IntentHelper.addObjectForKey(comment.tale, "tale");
            taleIntent.putExtra("showComments", true);
            startActivityForResult(taleIntent, 102);
        }

    }

    @Override
    public void finish() {
        // Callers see RESULT_CANCELED with no data unless a tale was created from this screen.
        if(!hasCreated) {
            setResult(RESULT_CANCELED, null);
        } else {
            Intent data = new Intent();
            data.putExtra("created", hasCreated);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    private void showProgressDialog(String message) {
        // One dialog is created on first use and reused for later messages.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

}
