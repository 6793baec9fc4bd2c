/*
 * Lists tales for either one day or one topic, chosen by whether a Day object was handed over
 * through IntentHelper, and pages more in from DataManager ten at a time. onCreate seeds the
 * adapter with the handed-over tales and may start the first fetch. The scroll listener asks for
 * later pages, and onResume restarts paging when the session's like id changes. Both fetch
 * callbacks share the page counter, the seen-id list and the skip counter, and the first
 * successful page replaces the seeded tales. Result codes from posting and login decide whether
 * the activity closes, and with what created flag.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallatro.basicapp.adapters.TaleAdapter;
import com.rallatro.basicapp.fragments.HomeFragment;
import com.rallatro.basicapp.models.Day;
import com.rallatro.basicapp.models.Tale;

import java.util.ArrayList;

public class MoreTalesActivity extends MyActivity
{

    private ListView        mTalesListView;
    private TextView        mNoItemsTextView;
    private TaleAdapter     mTaleAdapter;
    private ArrayList<Tale> mTales;
    /**
     * True while a request is out; the scroll listener checks it so a second page is not requested
     * before the first returns.
     */
    private boolean         mTalesLoading = false;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Selects topic paging (getTalesForTopic) over day paging (getMoreTales); set once in
     * onCreate.
     */
    private boolean isTopic = false;
    private String  mTopic  = "";
    private RelativeLayout          mPostButton;
    /**
     * Ids of tales added from fetched pages, used to drop repeats; tales seeded in onCreate are
     * never put in it.
     */
    private ArrayList<String> mTaleIds;
    /**
     * Count of successful pages. The request offset is this times ten, and zero marks the next
     * response as the first page, which clears the list.
     */
    private int               timesOfReload;
    /**
     * Set when a child screen reports a created tale; finish() passes it back to the caller.
     */
    private boolean           hasCreated;
    private String mTimeStamp;
    /**
     * Fetched tales dropped as repeats; added to mTaleIds.size() so the sum still counts every
     * tale the server returned.
     */
    private int     skippedTales;
    /**
     * Like id captured at creation; onResume compares it with the session's current one.
     */
    private String  mLikerId;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_home);

        mLikerId = mSessionManager.getUser().getIdToLike();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0f);

        mPostButton = (RelativeLayout) findViewById(R.id.post_tale_button);
        mNoItemsTextView = (TextView) findViewById(R.id.no_item_text);
        mTalesListView = (ListView) findViewById(R.id.tales_list_view);
        mTaleAdapter = new TaleAdapter(this);
        mTalesListView.setAdapter(mTaleAdapter);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.tale_hunt_theme_color),
                getResources().getColor(R.color.holo_orange_light),
                getResources().getColor(R.color.holo_purple),
                getResources().getColor(R.color.tale_hunt_orange_color));

        mRefreshLayout.setEnabled(false);

        mTaleIds = new ArrayList<>();

        timesOfReload = 0;
        skippedTales = 0;

        // A Day stored under "day" selects day mode, titled by its date; without one, the topic
        // extra and a tale list stored under "tales" select topic mode.
        Day day = (Day) IntentHelper.getObjectForKey("day");
        if (day != null)
        {
            Utilities.getTracker(this).viewShowed("More Tales", "Day: " + day.getTimeStamp());
            mTimeStamp = day.getTimeStamp();
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tale_hunt_theme_color)));
            getSupportActionBar().setTitle("Tales: " + Utilities.displayDate(mTimeStamp, HomeFragment.DATE_TODAY));
            mTales = new ArrayList<>(day.getTales());
            isTopic = false;
        }
        else
        {
            mTopic = getIntent().getStringExtra("topic");
            mTales = (ArrayList<Tale>) IntentHelper.getObjectForKey("tales");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tale_hunt_theme_color)));
            getSupportActionBar().setTitle("#" + mTopic);
            isTopic = true;
        }

        // Either source can leave the list null, so an empty list lets the size checks below run.
        if (mTales == null)
        {
            mTales = new ArrayList<>();
        }

        mTaleAdapter.addNormalTales(mTales);

        // Day mode fetches only when at least five tales were handed over, e.g. a day with 3 tales
        // shows just those 3 and never pages; topic mode always fetches.
        if (mTales.size() >= 5 || isTopic)
        {
            getTales();
        }

        mPostButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Utilities.getTracker(MoreTalesActivity.this).buttonClicked("POST A NEW TALE", "from more tales");
                postTaleClicked();
            }
        });

        mTalesListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public int currentFirstVisibleItem;
            public int currentVisibleItemCount;
            public int currentScrollState;
            public int totalItemsCount;

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState)
            {
                // Only a state change runs the check, so loading starts when the list settles at
                // its end, not on every scroll frame.
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            // Loads the next page once the list rests at its end and the last page came back full
            private void isScrollCompleted()
            {
                if (currentVisibleItemCount + currentFirstVisibleItem == totalItemsCount)
                {
                    if (currentScrollState == SCROLL_STATE_IDLE)
                    {
                        if (!mTalesLoading)
                        {
                            // The sum is every tale returned so far; a multiple of ten means each
                            // page came back full, so more may exist. E.g. two full pages with 3
                            // repeats give 17 + 3 = 20, so load; a second page of 7 with 3 repeats
                            // gives 14 + 3 = 17, so stop.
                            if ((mTaleIds.size() + skippedTales) % 10 == 0 && (mTales.size() >= 5 || isTopic))
                            {
                                getTales();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
            {
                // Only records positions; the end-of-list check runs from onScrollStateChanged.
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItemsCount = totalItemCount;
            }
        });

    }

    @Override
    protected void onResume()
    {
        // When the like id changed while away, paging restarts at offset 0 and the first response
        // replaces the whole list.
        if (!mLikerId.equals(mSessionManager.getUser().getIdToLike()))
        {
            mLikerId = mSessionManager.getUser().getIdToLike();
            timesOfReload = 0;
            skippedTales = 0;
            mTaleIds.clear();
            getTales();
        }
        super.onResume();
    }

    @Override
    protected void handleLocalBroadcast(final Intent intent)
    {
        super.handleLocalBroadcast(intent);
        // Arrives through the base class receiver for "local_broadcast"; each type patches rows in
        // the adapter instead of refetching.
        if (intent.getStringExtra("type").equals("like_changed"))
        {

            String taleId = intent.getStringExtra("tid");
            // A missing count arrives as -1 and is still passed on, unlike the comment count
            // below.
            int likes = intent.getIntExtra("lks", -1);
            boolean liked = intent.getBooleanExtra("lkd", false);
            boolean liking = intent.getBooleanExtra("lkg", false);

            mTaleAdapter.updateLikes(taleId, likes, liked, liking);

        }
        else if (intent.getStringExtra("type").equals("comments_changed"))
        {
            String taleId = intent.getStringExtra("tid");
            int comments = intent.getIntExtra("cms", -1);

            // Skips the update when the count extra is absent.
            if (comments != -1)
                mTaleAdapter.updateComments(taleId, comments);
        }
        else if (intent.getStringExtra("type").equals("dp_changed"))
        {
            mTaleAdapter.notifyDataSetChanged();
        }
    }

    public boolean isTopicWise()
    {
        return isTopic;
    }

    /**
     * Both endpoints share the same paging state, so switching mode mid-session is not supported
     * here.
     */
    private void getTales()
    {
        if (!isTopic)
        {
            getMoreTales();
        }
        else
        {
            getTalesForTopic();
        }
    }

    private void getTalesForTopic()
    {
        mTalesLoading = true;
        // The second flag is true for every page after the first.
        mTaleAdapter.setLoading(true, timesOfReload != 0, "Fetching More Tales...");
        // Offset is pages done times ten, e.g. the third request starts at 20.
        DataManager.getTalesByTopic(this, mSessionManager.getUser().getIdToLike(), timesOfReload * 10, mTopic, new DataManager.OnGetTalesByTopicCompleteListener()
        {
            @Override
            public void onGetTalesByTopicComplete(final ArrayList<Tale> tales, final boolean update, final ServiceException ex)
            {
                mTalesLoading = false;
                mTaleAdapter.setLoading(false, false, "");
                if (ex == null)
                {
                    // The first page, also after a reset in onResume, replaces seeded or stale
                    // rows and forgets seen ids.
                    if (timesOfReload == 0)
                    {
                        mTaleAdapter.resetList();
                        mTaleIds.clear();
                    }
                    ArrayList<Tale> newTales = new ArrayList<>();
                    for (Tale tale : tales)
                    {
                        // Repeats are dropped but counted in skippedTales so the full-page check
                        // stays correct.
                        if (mTaleIds.indexOf(tale.getId()) == -1)
                        {
                            newTales.add(tale);
                            mTaleIds.add(tale.getId());
                        }
                        else
                        {
                            skippedTales++;
                        }
                    }
                    mTaleAdapter.addNormalTales(newTales);
                    // Counted only on success, so a failed page is retried at the same offset.
                    timesOfReload++;
                }
                else
                {
                    mTaleAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    private void getMoreTales()
    {
        // Same flow as getTalesForTopic but keyed by the day's timestamp; keep both callbacks in
        // step since they share timesOfReload, mTaleIds and skippedTales.
        mTalesLoading = true;
        mTaleAdapter.setLoading(true, timesOfReload != 0, "Fetching More Tales...");
        DataManager.getMoreTales(this, mSessionManager.getUser().getIdToLike(), timesOfReload * 10, mTimeStamp, new DataManager.OnGetMoreTalesCompleteListener()
        {

            @Override
            public void onGetMoreTalesComplete(final ArrayList<Tale> tales, final boolean update, final ServiceException ex)
            {
                mTalesLoading = false;
                mTaleAdapter.setLoading(false, false, "");
                if (ex == null)
                {
                    if (timesOfReload == 0)
                    {
                        mTaleAdapter.resetList();
                        mTaleIds.clear();
                    }

                    ArrayList<Tale> newTales = new ArrayList<>();
                    for (Tale tale : tales)
                    {
                        if (mTaleIds.indexOf(tale.getId()) == -1)
                        {
                            newTales.add(tale);
                            mTaleIds.add(tale.getId());
                        }
                        else
                        {
                            skippedTales++;
                        }
                    }
                    mTaleAdapter.addNormalTales(newTales);
                    timesOfReload++;
                }
                else
                {
                    mTaleAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {

        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only successful results act; a cancelled child leaves this screen open.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {

                // 101 is the PostActivity request started from MyActivity; a posted tale closes
                // this list and reports creation.
                case 101:
                {
                    this.hasCreated = true;
                    finish();
                }
                break;

                case 102:
                case 103:
                case 107:
                {
                    // Child screens returning a true "created" flag close this one too, passing
                    // the flag up.
                    hasCreated = data.getBooleanExtra("created", false);
                    if (hasCreated) finish();
                }
                break;

                case 104:
                {
                    // 104 is the login started by postTaleClicked with from = 101; after logging
                    // in, the post flow is resumed.
                    if (data.getIntExtra("from", 0) == 101)
                    {
                        postTaleClicked();
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish()
    {
        // The caller gets RESULT_OK with created = true only after a tale was made; otherwise a
        // plain cancel.
        if (!hasCreated)
            setResult(Activity.RESULT_CANCELED, null);
        else
        {
            Intent data = new Intent();
            data.putExtra("created", hasCreated);
            setResult(Activity.RESULT_OK, data);
        }
        super.finish();
    }

    public void retryServices()
    {
        // Clears the error row, then retries the failed page, since timesOfReload did not advance
        // on failure.
        mTaleAdapter.setHasError(false, false);
        getTales();
    }
}
