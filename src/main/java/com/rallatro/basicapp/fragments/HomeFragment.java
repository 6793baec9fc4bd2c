/*
 * Shows three switchable tale lists (top, followed and recent), each with its own ListView,
 * TaleAdapter and swipe-refresh layout, and only one layout visible at a time. Each segment loads
 * the first time it is shown; top and followed first display tales cached in SessionManager, then
 * request fresh data from DataManager. Followed, recent and featured tales page by a counter sent
 * as counter times 10. The home feed pages by a server cursor and a day count. Scrolling to the
 * bottom requests the next page, and each reply resets the list on page one, drops duplicate ids
 * and sets an end flag. The chosen segment is saved in onPause and restored when the view is
 * rebuilt, and onResume reloads the data when the liking user id has changed.
 */
package com.rallatro.basicapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallatro.basicapp.AppRater;
import com.rallatro.basicapp.DataManager;
import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.ServiceException;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.adapters.TaleAdapter;
import com.rallatro.basicapp.models.Day;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;
import com.rallatro.basicapp.views.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HomeFragment extends MyFragment {

    /**
     * Pull-to-refresh container of the top-tales list; the followed and recent containers below
     * are shown or hidden with it so that exactly one segment is visible.
     */
    private MySwipeRefreshLayout mRefreshLayout;
    private SwipeRefreshLayout mFollowedRefreshLayout;
    private SwipeRefreshLayout mRecentRefreshLayout;

    private RelativeLayout mPostButton;
    private ListView mTalesListView;
    private ListView mFollowedTalesListView;
    private ListView mRecentTalesListView;

    /**
     * One adapter per segment; mTaleAdapter carries both the featured section and the day-grouped
     * home feed, so its loading and error state is shared by two requests.
     */
    private TaleAdapter mTaleAdapter;
    private TaleAdapter mFollowedTalesAdapter;
    private TaleAdapter mRecentTalesAdapter;

    /**
     * Ids already shown per segment, used to drop repeats across pages; cleared whenever a first
     * page arrives.
     */
    private ArrayList<String> mFollowedTaleIds;
    private ArrayList<String> mRecentTaleIds;

    /**
     * Liking id taken when the view is created; onResume compares it with the current user's id to
     * detect a switch of user and reload.
     */
    private String mLikerId;
    private SessionManager mSessionManager;

    /**
     * A cursor equal to this marks "no page yet": the next home reply replaces all days, and
     * loading or error rows are shown as full-list rather than appended.
     */
    public static final String INITIAL_TIME_STAMP = "0";
    /**
     * Featured and home run in parallel and share the refresh spinner; the finished flags let
     * whichever reply comes second stop it, and the failed flags drive retries.
     */
    private boolean mFeaturedFailed = false;
    private boolean mHomeFailed = false;
    private boolean mFeaturedFinished = false;
    private boolean mHomeFinished = false;
    /**
     * Cursor returned with each successful home page and sent with the next request.
     */
    private String mTimeStamp = INITIAL_TIME_STAMP;
    /**
     * Last day reported by the server; paging stops once the cursor falls before it.
     */
    private String mLastDay = null;

    /**
     * Saved in onPause and read in onCreateView, so it only carries a segment across a view
     * rebuild of this same instance; on a new instance it is 0 and the login state picks the
     * segment.
     */
    private int mSelectedSegmentId;
    private int mPreviousSegmentId;

    /**
     * Overwritten with the today value of every successful home reply; being static, it is
     * readable without a fragment reference.
     */
    public static String DATE_TODAY = null;
    private boolean mFollowedTalesLoading = false;
    /**
     * Days asked for per home page; only the top-tales scroll listener changes it, so it keeps its
     * last value across refreshes.
     */
    private int mDays = 2;
    /**
     * Followed page counter: 0 means the next reply is page one, the request offset is this times
     * 10, and it grows only on success.
     */
    private int timesOfReload = 0;
    /**
     * Duplicates dropped from followed replies; added to the id count so the multiple-of-10 check
     * counts every tale received. Example: two pages of 10 with 3 repeats give 17 ids plus 3
     * skipped, so 20, which allows another request.
     */
    private int skippedTales = 0;
    // Set when a followed or recent page comes back empty, so reaching the end asks for no more.
    private boolean followedTalesEnded = false;

    /**
     * Set on first display of a segment so its initial load runs once per view; all three are
     * cleared in onCreateView.
     */
    private boolean followedTalesEnabled = false;
    private boolean mRecentTalesLoading = false;
    private int timesOfReloadForRecent = 0;
    private int skippedTalesForRecent = 0;
    private boolean recentTalesEnded = false;
    /**
     * Featured page counter, used like timesOfReload; 0 makes the next reply replace the featured
     * tales.
     */
    private int timesOfReloadForFeatured = 0;
    private boolean recentTalesEnabled = false;
    private boolean topTalesEnabled = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View convertView = inflater.inflate(R.layout.fragment_home, null);


        // Passes the saved segment id to the activity before the views are built; on first
        // creation it is 0.
        getParentActivity().setTopTalesChecked(mPreviousSegmentId);

        // The adapters and lists are recreated below, so every counter, end flag and cursor must
        // start over; stale values would treat the first replies as later pages.
        followedTalesEnabled = false;
        topTalesEnabled = false;
        recentTalesEnabled = false;
        timesOfReload = 0;
        skippedTales = 0;
        followedTalesEnded = false;
        mFollowedTalesLoading = false;

        timesOfReloadForRecent = 0;
        skippedTalesForRecent = 0;
        recentTalesEnded = false;
        timesOfReloadForFeatured = 0;
        mRecentTalesLoading = false;
        mTimeStamp = INITIAL_TIME_STAMP;
        mHomeFailed = false;
        mFeaturedFailed = false;

        // The liking id captured here is the baseline for the change check in onResume.
        mSessionManager = new SessionManager(getParentActivity());
        mLikerId = mSessionManager.getUser().getIdToLike();

        mPostButton = (RelativeLayout) convertView.findViewById(R.id.post_tale_button);

        mTalesListView = (ListView) convertView.findViewById(R.id.tales_list_view);
        mTaleAdapter = new TaleAdapter(getParentActivity());
        // The top adapter gets its featured section before it is attached to the list.
        mTaleAdapter.addFeatured();
        mTalesListView.setAdapter(mTaleAdapter);

        mFollowedTalesListView = (ListView) convertView.findViewById(R.id.followed_tales_list_view);
        mFollowedTalesAdapter = new TaleAdapter(getParentActivity());
        mFollowedTalesListView.setAdapter(mFollowedTalesAdapter);

        mRecentTalesListView = (ListView) convertView.findViewById(R.id.recent_tales_list_view);
        mRecentTalesAdapter = new TaleAdapter(getParentActivity());
        mRecentTalesListView.setAdapter(mRecentTalesAdapter);

        // Fresh id lists to match the fresh adapters; the duplicate filter would otherwise hide
        // tales that are no longer shown.
        mFollowedTaleIds = new ArrayList<>();
        mRecentTaleIds = new ArrayList<>();

        mRefreshLayout = (MySwipeRefreshLayout) convertView.findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.tale_hunt_theme_color),
                getResources().getColor(R.color.holo_orange_light), getResources().getColor(R.color.holo_purple),
                getResources().getColor(R.color.tale_hunt_orange_color));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // A pull only acts when neither top request is in flight and the home feed has not
                // failed; a failed feed is retried through retryServices or a bottom scroll
                // instead. Resetting the cursor and featured counter makes both replies replace
                // the current content.
                if (mFeaturedFinished && mHomeFinished && !mHomeFailed) {

                    mTimeStamp = INITIAL_TIME_STAMP;
                    timesOfReloadForFeatured = 0;
                    mTaleAdapter.setHasError(false, false);
                    getFeaturedTales();
                    getHomeScreen();
                } else {
                    // Without this the spinner would keep turning, since no request will end it.
                    mRefreshLayout.setRefreshing(false);
                }
            }
        });

        mFollowedRefreshLayout = (SwipeRefreshLayout) convertView.findViewById(R.id.followed_swipe_refresh_layout);
        mFollowedRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.tale_hunt_theme_color),
                getResources().getColor(R.color.holo_orange_light), getResources().getColor(R.color.holo_purple),
                getResources().getColor(R.color.tale_hunt_orange_color));
        mFollowedRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Ignored while a followed request is in flight, with the spinner stopped at once;
                // otherwise resetting the page counter mid-request would make the reply be
                // treated as page one and clear the list.
                if (!mFollowedTalesLoading) {
                    timesOfReload = 0;
                    getFollowedTales();
                } else {
                    mFollowedRefreshLayout.setRefreshing(false);
                }
            }
        });

        mRecentRefreshLayout = (SwipeRefreshLayout) convertView.findViewById(R.id.recent_swipe_refresh_layout);
        mRecentRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.tale_hunt_theme_color),
                getResources().getColor(R.color.holo_orange_light), getResources().getColor(R.color.holo_purple),
                getResources().getColor(R.color.tale_hunt_orange_color));
        mRecentRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if (!mRecentTalesLoading) {
                    timesOfReloadForRecent = 0;
                    getRecentTales();
                } else {
                    mRecentRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The tap is logged and then handled by the activity.
        mPostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utilities.getTracker(getParentActivity()).buttonClicked("POST A NEW TALE", "from Top Tales");
                getParentActivity().postTaleClicked();
            }
        });

        // A saved segment is restored without logging a view; otherwise logged-in users start on
        // followed tales and others on top tales. Here followed tales are shown directly, not
        // through the login path used by segmentedChanged.
        if (mPreviousSegmentId == R.id.top_tales_button) {
            mSelectedSegmentId = mPreviousSegmentId;
            showTopTales();
        } else if (mPreviousSegmentId == R.id.followed_tales_button) {
            mSelectedSegmentId = mPreviousSegmentId;
            showFollowedTales();
        } else if (mPreviousSegmentId == R.id.recent_tales_button) {
            mSelectedSegmentId = mPreviousSegmentId;
            showRecentTales();
        } else {

            if (mSessionManager.getUser().getLoggedIn()) {
                Utilities.getTracker(getParentActivity()).viewShowed("Followed Tales", "");
                mSelectedSegmentId = R.id.followed_tales_button;
                showFollowedTales();
            } else {
                Utilities.getTracker(getParentActivity()).viewShowed("Top Tales", "");
                mSelectedSegmentId = R.id.top_tales_button;
                showTopTales();
            }
        }

        // onScroll records the visible window and onScrollStateChanged tests it once scrolling
        // stops. Example: 25 items, first visible 19 and 6 visible gives 19 + 6 = 25, so the list
        // is at its end.
        mTalesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public boolean scrollEnable;
            int totalItemsCount;
            int currentVisibleItemCount;
            public int currentFirstVisibleItem;
            int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                isScrollCompleted();
            }

            private void isScrollCompleted() {
                if (currentVisibleItemCount + currentFirstVisibleItem == totalItemsCount && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Any earlier error row is cleared before asking again.
                    mTaleAdapter.setHasError(false, false);
                    // Paging is allowed by default; it stays allowed when there is no cursor or no
                    // last day yet.
                    scrollEnable = true;

                    // With a cursor and a last day known, the day of the cursor is compared to the
                    // last day to choose how many days to request next: 2 while the cursor is past
                    // the last day, 1 on that same day, and no further paging once the cursor
                    // falls before it. The day of year is compared only within the same year.
                    if (mLastDay != null && !mTimeStamp.equals(INITIAL_TIME_STAMP)) {
                        Date currentTime = Utilities.convertToDate(mTimeStamp, Utilities.ISO_FORMAT);
                        Date endDate = Utilities.convertToDate(mLastDay, Utilities.ISO_FORMAT);

                        // Example: both dates in the same year, last day on day 118: a cursor on
                        // day 120 asks for 2 days, on day 118 for 1 day, and on day 117 paging
                        // stops.
                        Calendar calendar1 = Calendar.getInstance();
                        Calendar calendar2 = Calendar.getInstance();
                        calendar1.setTime(currentTime);
                        calendar2.setTime(endDate);
                        if (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {
                            mDays = 2;
                        } else if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) > calendar2.get(Calendar.DAY_OF_YEAR)) {
                            mDays = 2;
                        } else if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)) {
                            mDays = 1;

                        } else {
                            mDays = 2;
                            scrollEnable = false;
                        }

                    }
                    // The next page is only asked for once the previous home reply has come back,
                    // since both would send the same cursor.
                    if (mHomeFinished && scrollEnable) {

                        Utilities.getTracker(getParentActivity()).buttonClicked("Scrolled down", "time stamp : " + mTimeStamp);
                        getHomeScreen();
                    }
                    // Reaching the end also retries a featured load that failed, but only if none
                    // is in flight.
                    if (mFeaturedFailed && mFeaturedFinished) {
                        getFeaturedTales();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItemsCount = totalItemCount;
            }
        });
        // The same end-of-list detection as the top list, gated by the page-size check, the
        // loading flag and the end flag.
        mFollowedTalesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            int totalItemsCount;
            int currentVisibleItemCount;
            public int currentFirstVisibleItem;
            int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                isScrollCompleted();
            }

            private void isScrollCompleted() {
                if (currentVisibleItemCount + currentFirstVisibleItem == totalItemsCount && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // only a full page of 10 suggests more tales are available
                    if (((mFollowedTaleIds.size() + skippedTales) % 10) == 0 && !mFollowedTalesLoading && !followedTalesEnded) {
                        mFollowedTalesAdapter.setHasError(false, false);

                        getFollowedTales();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItemsCount = totalItemCount;
            }
        });

        mRecentTalesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            int totalItemsCount;
            int currentVisibleItemCount;
            public int currentFirstVisibleItem;
            int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                isScrollCompleted();
            }

            private void isScrollCompleted() {
                if (currentVisibleItemCount + currentFirstVisibleItem == totalItemsCount && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The same rule as the followed list, using the recent counters.
                    if (((mRecentTaleIds.size() + skippedTalesForRecent) % 10) == 0 && !mRecentTalesLoading && !recentTalesEnded) {
                        mRecentTalesAdapter.setHasError(false, false);

                        getRecentTales();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItemsCount = totalItemCount;
            }
        });

        return convertView;
    }

    /**
     * Marks the load as running, shows the adapter's progress row (appended unless on page one)
     * and stops the pull spinner at once, since the adapter shows progress. Tales are asked for by
     * the current user's liking id at offset counter times 10.
     */
    private void getRecentTales() {
        User user = new SessionManager(getActivity()).getUser();
        mRecentTalesLoading = true;
        mRecentTalesAdapter.setLoading(true, timesOfReloadForRecent != 0, "Fetching live tales...");
        mRecentRefreshLayout.setRefreshing(false);
        DataManager.getRecentTales(getParentActivity(), user.getIdToLike(), (timesOfReloadForRecent * 10), new DataManager.OnGetRecentTalesCompleteListener() {

            @Override
            public void onGetRecentTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException ex) {
                // Cleared on success and failure alike, so the next pull or scroll can issue a
                // request.
                mRecentTalesLoading = false;
                mRecentTalesAdapter.setLoading(false, false, "");

                if (ex == null) {

                    // A successful first page replaces everything already shown, including entries
                    // kept from earlier sessions; the id list and the skipped count are cleared
                    // alongside so the duplicate filter and the paging check start afresh.
                    if (timesOfReloadForRecent == 0) {
                        mRecentTalesAdapter.resetList();
                        mRecentTaleIds.clear();
                        skippedTalesForRecent = 0;
                    }
                    // Each tale is checked against all ids seen so far. Example: a page of 10 with
                    // 2 already shown adds 8 tales and raises the skipped count by 2.
                    ArrayList<Tale> newTales = new ArrayList<>();
                    for (Tale tale : tales) {
                        if (mRecentTaleIds.indexOf(tale.getId()) == -1) {
                            newTales.add(tale);
                            mRecentTaleIds.add(tale.getId());
                        } else {
                            skippedTalesForRecent++;
                        }
                    }
                    mRecentTalesAdapter.addRecentTales(newTales);
                    // Judged on the raw reply rather than the filtered list, so a page made only
                    // of repeats does not end paging.
                    recentTalesEnded = tales.size() == 0;
                    mRecentTalesAdapter.setNoItems(mRecentTalesAdapter.getCount() == 0, "No live tales");

                    // Grows only on success, so after a failure a retry asks for the same offset
                    // again.
                    timesOfReloadForRecent++;
                } else {
                    // The second argument shows the error as an appended row when earlier pages
                    // are already on screen.
                    mRecentTalesAdapter.setHasError(true, timesOfReloadForRecent != 0);
                }
            }
        });
    }

    public void segmentedChanged(int buttonId) {

        // Reselecting the current segment does nothing. The followed segment is handed to the
        // activity, which handles login first and receives the previous segment id so
        // it can return there.
        if (buttonId != mSelectedSegmentId) {

            // Cleared on every real segment change.
            if (getActivity() instanceof MainActivity) {

                ((MainActivity) getActivity()).isJustOpened = false;
            }

            switch (buttonId) {

                case R.id.top_tales_button:
                    showTopTales();
                    break;
                case R.id.followed_tales_button:
                    // The activity receives the segment being left so it can go back to it.
                    getParentActivity().loginAndGetFollowedTales(mSelectedSegmentId);
                    break;
                case R.id.recent_tales_button:
                    showRecentTales();
                    break;
            }
            // Recorded for every segment, including followed, before the activity has finished its
            // login step.
            mSelectedSegmentId = buttonId;
        }
    }

    /**
     * Answers whether more days can follow, and the result is passed to addDays. False after a
     * home failure, and also while there is no cursor or no last day. Otherwise true when the
     * cursor is on or after the last day and false when it falls before. Unlike the scroll
     * listener, the same day counts as more.
     */
    private boolean loadMore() {

        boolean load = false;
        if (mHomeFailed) {
            load = false;
        } else if (mLastDay != null && !mTimeStamp.equals(INITIAL_TIME_STAMP)) {
            Date currentTime = Utilities.convertToDate(mTimeStamp, Utilities.ISO_FORMAT);
            Date endDate = Utilities.convertToDate(mLastDay, Utilities.ISO_FORMAT);

            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar1.setTime(currentTime);
            calendar2.setTime(endDate);
            if (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {
                load = true;
            } else if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) > calendar2.get(Calendar.DAY_OF_YEAR)) {
                load = true;
            } else if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)) {
                load = true;

            } else {
                load = false;
            }

        }
        return load;
    }

    /**
     * Clears both flags before requesting. The progress row is appended unless no cursor exists
     * yet, and the request carries the liking id, the day count and the cursor.
     */
    private void getHomeScreen() {
        mHomeFinished = false;
        mHomeFailed = false;

        mTaleAdapter.setLoading(true, !mTimeStamp.equals(INITIAL_TIME_STAMP), "Fetching tales...");
        DataManager.getHomeScreen(getParentActivity(), mSessionManager.getUser().getIdToLike(), mDays, mTimeStamp, new DataManager.OnGetHomeScreenCompleteListener() {

            @Override
            public void onGetHomeScreenComplete(ArrayList<Day> days, String today, String lastDay, String stamp, boolean update, ServiceException e) {
                mHomeFinished = true;

                // The shared progress row and spinner stop only once the featured reply has also
                // arrived; mHomeFinished is already true here, so the featured flag decides.
                if (mHomeFinished && mFeaturedFinished) {
                    mTaleAdapter.setLoading(false, false, "");
                    mRefreshLayout.setRefreshing(false);
                }
                if (e == null) {

                    // Must be tested before the cursor is overwritten below; a page-one reply
                    // replaces all days.
                    if (mTimeStamp.equals(INITIAL_TIME_STAMP)) {

                        mTaleAdapter.resetDays();
                    }
                    // Stored before loadMore is called, because loadMore judges the new cursor
                    // against the new last day.
                    mLastDay = lastDay;
                    mTimeStamp = stamp;
                    DATE_TODAY = today;
                    mTaleAdapter.addDays(days, loadMore());

                } else {

                    // The cursor is left unchanged, so a retry asks for the same page; the failed
                    // flag also blocks pull-to-refresh and loadMore.
                    mHomeFailed = true;
                    mTaleAdapter.setHasError(true, !mTimeStamp.equals(INITIAL_TIME_STAMP));
                }

            }
        });
    }

    /**
     * Restarts followed tales from page one and updates the follow state for that user in the top
     * list. It does not check whether a followed load is already running.
     */
    public void refreshFollowedTales(String user, boolean status) {
        timesOfReload = 0;
        getFollowedTales();
        mTaleAdapter.updateFollowed(user, status);
    }

    /**
     * The first time, cached followed tales are shown at once and page one is requested; its reply
     * clears them through resetFollowedTales. Later calls only switch visibility.
     */
    public void showFollowedTales() {

        if (!followedTalesEnabled) {
            followedTalesEnabled = true;
            ArrayList<Tale> followedTales = mSessionManager.getFollowedTales(getActivity());
            if (followedTales != null && followedTales.size() > 0) {
                mFollowedTalesAdapter.addFollowedTales(followedTales);
            }

            getFollowedTales();
        }
        mRefreshLayout.setVisibility(View.GONE);
        mFollowedRefreshLayout.setVisibility(View.VISIBLE);
        mRecentRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * The first time, cached featured tales and days are shown, with more-days passed as false.
     * Featured and home are then requested in parallel.
     */
    private void showTopTales() {

        if (!topTalesEnabled) {
            topTalesEnabled = true;
            ArrayList<Tale> featured = mSessionManager.getFeatured(getActivity());
            ArrayList<Day> home = mSessionManager.getHome(getActivity());

            if (featured != null && featured.size() > 0) {
                mTaleAdapter.updateFeaturedTales(featured, true);
            }

            if (home != null && home.size() > 0) {
                mTaleAdapter.addDays(home, false);
            }

            getFeaturedTales();
            getHomeScreen();
        }
        mRefreshLayout.setVisibility(View.VISIBLE);
        mFollowedRefreshLayout.setVisibility(View.GONE);
        mRecentRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * Recent tales have no cache, so the first display starts empty until page one returns.
     */
    private void showRecentTales() {

        if (!recentTalesEnabled) {
            recentTalesEnabled = true;
            getRecentTales();
        }
        mRefreshLayout.setVisibility(View.GONE);
        mFollowedRefreshLayout.setVisibility(View.GONE);
        mRecentRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow as getRecentTales, but the request is keyed by user name rather than the liking
     * id.
     */
    private void getFollowedTales() {
        User user = new SessionManager(getActivity()).getUser();
        mFollowedTalesLoading = true;

        mFollowedTalesAdapter.setLoading(true, timesOfReload != 0, "Fetching followed tales...");
        mFollowedRefreshLayout.setRefreshing(false);

        DataManager.getFollowedTales(getParentActivity(), user.getUserName(), (timesOfReload * 10), new DataManager.OnGetFollowedTalesCompleteListener() {

            @Override
            public void onGetFollowedTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException ex) {
                mFollowedTalesLoading = false;
                mFollowedTalesAdapter.setLoading(false, false, "");

                if (ex == null) {

                    if (timesOfReload == 0) {
                        mFollowedTalesAdapter.resetFollowedTales();
                        mFollowedTaleIds.clear();
                        skippedTales = 0;
                    }
                    ArrayList<Tale> newTales = new ArrayList<>();
                    for (Tale tale : tales) {
                        if (mFollowedTaleIds.indexOf(tale.getId()) == -1) {
                            newTales.add(tale);
                            mFollowedTaleIds.add(tale.getId());
                        } else {
                            skippedTales++;
                        }
                    }
                    mFollowedTalesAdapter.addFollowedTales(newTales);
                    // As in the recent flow, judged on the raw reply so that repeats do not end
                    // paging.
                    followedTalesEnded = tales.size() == 0;
                    // On page one, an empty result shows the follow notifier and lets the activity
                    // switch segments. Otherwise the notifier is added with false when the newest
                    // tale fails the isRecentTales check.
                    if (timesOfReload == 0) {
                        if (newTales.size() == 0) {
                            mFollowedTalesAdapter.addFollowNotifier(true);
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).changeSegmentIfNeeded();
                            }
                        } else {
                            Tale tale = newTales.get(0);
                            if (!Utilities.isRecentTales(tale.getCreatedTime())) {
                                mFollowedTalesAdapter.addFollowNotifier(false);
                            }
                        }
                    }

                    timesOfReload++;
                } else {
                    mFollowedTalesAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    /**
     * The full-list progress row is shown only for page one; updateLoading is set around every
     * request, so later pages show the adapter's own indicator instead.
     */
    public void getFeaturedTales() {
        mFeaturedFinished = false;
        mFeaturedFailed = false;
        if (timesOfReloadForFeatured == 0) {
            mTaleAdapter.setLoading(true, false, "Fetching tales...");
        }
        mTaleAdapter.updateLoading(true);
        DataManager.getFeaturedTales(getParentActivity(), mSessionManager.getUser().getIdToLike(), (timesOfReloadForFeatured * 10), new DataManager.OnGetFeaturedTalesCompleteListener() {

            @Override
            public void onGetFeaturedTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException ex) {

                // The prompt appears on any reply flagged as an update until the user presses
                // Cancel; Update does not mark it shown, so it can come back.
                if (update && !mSessionManager.getUpdateShown()) {
                    String title = "Update available!";
                    String message = "An update is available in the store. Please update.";
                    displayUpdateMessage(title, message);
                }
                mFeaturedFinished = true;

                // The same both-finished check as the home callback; mFeaturedFinished is true
                // here, so the home flag decides.
                if (mHomeFinished && mFeaturedFinished) {
                    mTaleAdapter.setLoading(false, false, "");
                    mRefreshLayout.setRefreshing(false);
                }

                mTaleAdapter.updateLoading(false);
                if (ex == null) {
                    // The rating prompt runs only after a successful load while connected.
                    boolean isConnected = Utilities.checkInternetConnection(getParentActivity());
                    if (isConnected) {
                        AppRater.app_launched(getParentActivity());
                    }
                    // On page one, the reply replaces the featured tales instead of being added to
                    // them.
                    mTaleAdapter.updateFeaturedTales(tales, timesOfReloadForFeatured == 0);
                    // A page shorter than the 10 asked for is the last one.
                    mTaleAdapter.updateListEnded(tales.size() < 10);
                    timesOfReloadForFeatured++;
                } else {
                    // The counter is kept, so a retry from retryServices or a bottom scroll asks
                    // for the same page.
                    mFeaturedFailed = true;
                    mTaleAdapter.setHasError(true, false);
                }

            }
        });
    }

    /**
     * A cast of getActivity, so it is null while the fragment is detached and fails if the host is
     * another activity class.
     */
    public MainActivity getParentActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        // The static title is set before the superclass attach runs.
        MainActivity.PREVIOUS_SECTION_TITLE = "Top Tales";
        super.onAttach(activity);
    }

    /**
     * Redraws all three lists, and the featured pager too once the adapter has created it.
     */
    public void refresh() {

        mTaleAdapter.notifyDataSetChanged();
        mFollowedTalesAdapter.notifyDataSetChanged();
        mRecentTalesAdapter.notifyDataSetChanged();

        if (mTaleAdapter.mPagerAdapter != null) {
            mTaleAdapter.mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A tale can appear in more than one segment, so each adapter applies the same like change.
     */
    public void updateLikes(String taleId, int likes, boolean liked, boolean isLiking) {

        mTaleAdapter.updateLikes(taleId, likes, liked, isLiking);

        mFollowedTalesAdapter.updateLikes(taleId, likes, liked, isLiking);

        mRecentTalesAdapter.updateLikes(taleId, likes, liked, isLiking);
    }

    /**
     * Only the visible segment is retried. For top tales, only the failed request or requests are
     * repeated. For followed and recent, the current page counter is reused, so the page that
     * failed is the one asked for, and neither checks the loading flag.
     */
    public void retryServices() {

        if (mSelectedSegmentId == R.id.top_tales_button) {

            mTaleAdapter.setHasError(false, false);
            if (mFeaturedFailed) {
                getFeaturedTales();
            }

            if (mHomeFailed) {
                getHomeScreen();
            }
        } else if (mSelectedSegmentId == R.id.followed_tales_button) {

            mFollowedTalesAdapter.setHasError(false, false);
            getFollowedTales();
        } else {
            mRecentTalesAdapter.setHasError(false, false);
            getRecentTales();
        }
    }

    @Override
    public void onPause() {

        // Saved so a rebuilt view on this same instance reopens the same segment.
        mPreviousSegmentId = mSelectedSegmentId;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A changed liking id means like states may differ, so the activity's segment control is
        // rebuilt and top and recent tales, where already shown, reload from page one. Followed
        // tales are not reloaded here.
        if (!mLikerId.equals(mSessionManager.getUser().getIdToLike())) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).prepareSegmentControl(true, mPreviousSegmentId);
            }
            mLikerId = mSessionManager.getUser().getIdToLike();
            if (topTalesEnabled) {

                mTimeStamp = INITIAL_TIME_STAMP;
                timesOfReloadForFeatured = 0;
                getFeaturedTales();
                getHomeScreen();
            }
            if (recentTalesEnabled) {
                timesOfReloadForRecent = 0;
                getRecentTales();
            }
        }
    }

    /**
     * Guards against calls made before onCreateView has created the adapter.
     */
    public void loadUserProfile(String username, String name) {

        if (mTaleAdapter != null) {
            mTaleAdapter.viewProfile(username, name);
        }
    }

    /**
     * Builds the update prompt, which back and outside taps cannot dismiss. Cancel records that
     * the prompt was shown and cancels the dialog, which fires the cancel listener's log. Update
     * opens the store app's page for this package and falls back to the web store page when no app
     * can handle that link.
     */
    private void displayUpdateMessage(String title, String message) {

        Utilities.getTracker(getParentActivity()).viewShowed("Optional update: ", "");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dialog_message, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getParentActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title).setView(contentView).setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utilities.getTracker(getParentActivity()).buttonClicked("Update", "Responded to the update message");
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getParentActivity().getPackageName()));
                    getParentActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getParentActivity().getPackageName()));

                    getParentActivity().startActivity(intent);
                }
            }

        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                mSessionManager.setUpdateShown(true);
                dialog.cancel();
            }

        }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Utilities.getTracker(getParentActivity()).buttonClicked("Cancel", "Refused to update");
            }
        }).setIcon(R.mipmap.ic_launcher).show();

        // The body is filled in after show through the inflated view it was given.
        TextView textView = (TextView) contentView.findViewById(R.id.body_text);
        textView.setText(message);
        // Framework ids are looked up by name; an unknown name gives 0 and then a null view, hence
        // the null checks before restyling.
        int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = alertDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.tale_hunt_theme_color));
        }
        int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) alertDialog.findViewById(textViewId);
        if (tv != null) {
            tv.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
        }

    }

    /**
     * Returns an empty list when the view has not been created yet.
     */
    public ArrayList<Tale> getTalesForAuthor(String username) {
        return mTaleAdapter != null ? mTaleAdapter.getTalesForAuthor(username) : new ArrayList<>();
    }

    /**
     * Asks for the next home page with the current cursor and day count, without checking whether
     * a home request is still running.
     */
    public void loadMoreDays() {

        getHomeScreen();
    }

    /**
     * Comment counts, like likes, are applied to every segment that may show the tale.
     */
    public void updateComments(String taleId, int comments) {

        mTaleAdapter.updateComments(taleId, comments);
        mFollowedTalesAdapter.updateComments(taleId, comments);
        mRecentTalesAdapter.updateComments(taleId, comments);

    }

    /**
     * Redraws the top list only.
     */
    public void refreshTrending() {
        mTaleAdapter.notifyDataSetChanged();
    }

}
