/*
 * Lists the logged-in user's own tales in pages of ten. A new page is appended each time the list
 * is scrolled to its bottom and left idle. Tales cached in SessionManager are shown first.
 * getMyTales then fetches from DataManager at offset timesOfReload * 10, drops ids it has already
 * seen and counts them in skippedTales. The scroll listener and the fetch callback share the
 * loading flag, the ended flag, the reload counter and the id list, and these decide whether
 * another page is requested. A user who is not logged in is sent to LoginActivity instead.
 */
package com.rallatro.basicapp.fragments;

import android.app.Activity;
import android.content.Intent;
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

import com.rallatro.basicapp.DataManager;
import com.rallatro.basicapp.IntentHelper;
import com.rallatro.basicapp.LoginActivity;
import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.ServiceException;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.adapters.TaleAdapter;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import java.util.ArrayList;

public class MyTalesFragment extends MyFragment {

    private RelativeLayout mPostButton;

    /**
     * Ids of every tale added from the server, used to drop duplicates across pages.
     */
    private ArrayList<String> mTaleIds;

    private TaleAdapter mTaleAdapter;

    private TextView mNoItemsTextView;

    private ListView mTalesListView;

    /**
     * Number of successful fetches so far; it sets the next offset and decides whether the
     * adapter's list is reset.
     */
    private int timesOfReload = 0;

    /**
     * Count of tales the server returned that were already in mTaleIds. It is added to the id
     * count so the multiple-of-ten check still sees full pages.
     */
    private int skippedTales = 0;

    /**
     * True while a request is in flight, which stops the scroll listener from starting a second
     * one.
     */
    private boolean mMyTalesLoading = false;

    /**
     * Set when a page comes back empty, so reaching the end of the list asks for no more.
     */
    private boolean mTalesEnded = false;

    private SwipeRefreshLayout mRefreshLayout;

    private SessionManager mSessionManager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_home, null);
        mSessionManager = new SessionManager(getParentActivity());
        getParentActivity().getSupportActionBar().setTitle("My Tales");
        Utilities.getTracker(getParentActivity()).viewShowed("My Tales", "User: " + mSessionManager.getUsername());
        mTaleIds = new ArrayList<>();
        this.mPostButton = (RelativeLayout) convertView.findViewById(R.id.post_tale_button);
        this.mTalesListView = (ListView) convertView.findViewById(R.id.tales_list_view);
        this.mNoItemsTextView = (TextView) convertView.findViewById(R.id.no_item_text);
        this.mTaleAdapter = new TaleAdapter(this.getParentActivity());
        mTalesListView.setAdapter(this.mTaleAdapter);

        this.mRefreshLayout = (SwipeRefreshLayout) convertView.findViewById(R.id.swipe_refresh_layout);
        this.mRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.tale_hunt_theme_color),
                getResources().getColor(R.color.holo_orange_light),
                getResources().getColor(R.color.holo_purple),
                getResources().getColor(R.color.tale_hunt_orange_color)
        );
        // The refresh layout is only given colours; swipe-to-refresh stays disabled.
        this.mRefreshLayout.setEnabled(false);

        // Tales kept by the session are shown first, so the list has content while the first
        // request runs.
        ArrayList<Tale> allTales = this.mSessionManager.getMyTales(getActivity());
        if (allTales != null && allTales.size() > 0) {
            this.mTaleAdapter.addMyTales(allTales);
        }

        this.mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.getTracker(getParentActivity()).buttonClicked("POST A NEW TALE", "From my tales");
                getParentActivity().postTaleClicked();
            }
        });


        // The paging state is reset each time the view is created, so a recreated view starts
        // again at offset 0.
        timesOfReload = 0;
        skippedTales = 0;
        mTalesEnded = false;
        getMyTales();

        mTalesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItemsCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            // Runs when the scroll state changes, using the values stored by onScroll. The end is
            // reached when the first visible index plus the visible count equals the total.
            // Example: first visible 12 plus 8 visible equals 20 items.
            private void isScrollCompleted() {
                if(((this.currentFirstVisibleItem + this.currentVisibleItemCount) == this.totalItemsCount) && (this.currentScrollState == SCROLL_STATE_IDLE)) {
                    // A further page is asked for only when the loaded count plus skipped tales is
                    // a multiple of 10, as a short last page means there is nothing more. Example:
                    // 20 ids plus 0 skipped gives 20 % 10 == 0, so it loads; 17 gives 7, so it
                    // stops. An empty list also passes this check; after an empty page nothing more
                    // is asked for.
                    if((mTaleIds.size() + skippedTales) % 10 == 0 && !mMyTalesLoading && !mTalesEnded) {
                        // Clears any error row before asking for the next page.
                        mTaleAdapter.setHasError(false, false);
                        getMyTales();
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

    @Override
    public void onResume() {
        // Picks up a tale posted elsewhere and handed over through IntentHelper under "new_tale",
        // before the fragment resumes.
        this.createNewTaleIfAny();
        super.onResume();
    }

    public void refresh() {
        this.mTaleAdapter.notifyDataSetChanged();
    }

    public void updateLikes(String taleId, int likes, boolean liked, boolean isLiking) {
        this.mTaleAdapter.updateLikes(taleId, likes, liked, isLiking);
    }

    public void createNewTaleIfAny() {
        // The adapter is null until onCreateView has run, so nothing is added before then.
        if (this.mTaleAdapter != null) {
            Tale tale = (Tale) IntentHelper.getObjectForKey("new_tale");
            if (tale != null) {
                this.mTaleAdapter.createTale(tale);
                changeNoItemsVisibility();
            }
        }
    }

    public void changeNoItemsVisibility() {
        // Skips the update when the fragment is not attached, because the resources are read
        // through getActivity.
        if(isAdded()) {
            if(this.mSessionManager == null) {
                this.mSessionManager = new SessionManager(getActivity());
            }
            // The welcome text is prefixed only while the session's welcome status is false.
            this.mNoItemsTextView.setText(
                    (mSessionManager.getWelcomeUserStatus() ? "" : (getActivity().getResources().getString(R.string.welcome_text) + " "))
                            + getActivity().getResources().getString(R.string.no_tales_in_my_tales)
            );
            // The message is shown only when the adapter holds no items.
            this.mNoItemsTextView.setVisibility(mTaleAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void getMyTales() {
        final User user = mSessionManager.getUser();
        if(user.getLoggedIn()) {
            mMyTalesLoading = true;
            changeNoItemsVisibility();

            // The second argument tells the adapter whether this is a later page rather than the
            // first load.
            mTaleAdapter.setLoading(true, timesOfReload != 0, "Fetching My Tales...");
            // The offset grows by ten with each successful fetch: the first call asks from 0, the
            // third from 20.
            DataManager.getUserTales(
                    this.getParentActivity(),
                    user.getUserName(),
                    timesOfReload * 10,
                    new DataManager.OnGetUserTalesCompleteListener() {
                        @Override
                        public void onGetUserTalesComplete(ArrayList<Tale> tales, boolean update, ServiceException ex) {
                            mMyTalesLoading = false;
                            mTaleAdapter.setLoading(false, false, "");
                            if(ex == null) {
                                // The first successful fetch replaces the cached tales shown at
                                // start instead of appending to them.
                                if(timesOfReload == 0) {
                                    mTaleAdapter.resetMyTales();
                                }
                                ArrayList<Tale> newTales = new ArrayList<>();
                                for(Tale tale : tales) {
                                    if(mTaleIds.indexOf(tale.getId()) == -1) {
                                        // Tales from the server get the current user's name as
                                        // author, since they were fetched for that user.
                                        tale.setAuthor(user.getUserName());
                                        newTales.add(tale);
                                        mTaleIds.add(tale.getId());
                                    } else {
                                        skippedTales++;
                                    }
                                }
                                mTaleAdapter.addMyTales(newTales);
                                // An empty page marks the list as ended; a non-empty page clears
                                // the flag again.
                                mTalesEnded = tales.size() == 0;
                                // The counter moves only on success, so after a failure a retry
                                // asks again at the same offset.
                                timesOfReload++;
                                changeNoItemsVisibility();
                            } else {
                                // On failure the counter and ids are left unchanged, and the
                                // adapter shows an error, told whether it was a later page.
                                mTaleAdapter.setHasError(true, timesOfReload != 0);
                            }

                        }
                    }
            );

        } else {
            // A user who is not logged in gets LoginActivity, started for a result through the
            // parent activity. The extras say where the request came from and what the login is
            // for.
            Intent data = new Intent(getParentActivity(), LoginActivity.class);
            data.putExtra("from", 105);
            data.putExtra("title", "to view your tales");
            this.getParentActivity().startActivityForResult(data, 104);
        }
    }

    public MainActivity getParentActivity() {
        // The host activity is cast to MainActivity, whose action bar and postTaleClicked this
        // fragment uses.
        return (MainActivity) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        MainActivity.PREVIOUS_SECTION_TITLE = "My Tales";
        super.onAttach(activity);
    }

    public void retryServices() {
        // Clears the error state and repeats the fetch at the current offset.
        mTaleAdapter.setHasError(false, false);
        getMyTales();
    }

    public ArrayList<Tale> getTalesForAuthor(String username) {
        // Returns an empty list until the view, and with it the adapter, exists.
        return mTaleAdapter != null ?
                mTaleAdapter.getTalesForAuthor(username)
                : new ArrayList<Tale>();
    }

    public void updateComments(String taleId, int comments) {
        this.mTaleAdapter.updateComments(taleId, comments);
    }
}
