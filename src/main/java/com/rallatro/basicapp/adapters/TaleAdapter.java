/*
 * Backs a scrolling list of tales. It keeps a flat list of Row records, each with a view type, a
 * section identity and content (a Tale, a Day or a message string), and getView turns them into
 * row views. Host activities fill and prune the list through the add, reset and set methods, and
 * each of these ends with notifyDataSetChanged so the list redraws. One status row (loading, error
 * or no-items) is tracked in notifyRow, and notifyCompleted removes it before a new one is shown.
 * Featured tales live in a separate pager adapter shown inside the featured row, and like, comment
 * and follow updates go to both adapters.
 */
package com.rallatro.basicapp.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatro.basicapp.CommentsActivity;
import com.rallatro.basicapp.DataManager;
import com.rallatro.basicapp.IntentHelper;
import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.MoreTalesActivity;
import com.rallatro.basicapp.ProfileActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.ServiceException;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.ShareActivity;
import com.rallatro.basicapp.TaleActivity;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.fragments.HomeFragment;
import com.rallatro.basicapp.models.Day;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;
import com.rallatro.basicapp.views.WrapContentHeightViewPager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Rows sit in one ArrayList in display order, and every position in getItem and getView indexes
 * straight into it. Any insert shifts every later row, and any position captured earlier goes
 * stale.
 */
public class TaleAdapter extends BaseAdapter {
    /**
     * These are view type codes returned by getItemViewType. ListView needs them to run from 0 up
     * to getViewTypeCount() - 1, so a new type must take the next number and MAX_VIEW_TYPES must
     * grow with it.
     */
    private static final int VIEW_TYPE_FEATURED = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_DEFAULT = 2;
    private static final int VIEW_TYPE_MY_TALES = 3;
    private static final int VIEW_TYPE_FOLLOWED_TALES = 4;
    private static final int VIEW_TYPE_RECENT_TALES = 5;
    private static final int VIEW_TYPE_LOAD_MORE = 6;
    private static final int VIEW_TYPE_CREATING = 7;
    private static final int VIEW_TYPE_LOAD_MORE_DAYS = 8;
    private static final int VIEW_TYPE_LOADING = 9;
    private static final int VIEW_TYPE_ERROR = 10;
    private static final int VIEW_TYPE_NO_RECENT_TALES = 11;
    private static final int VIEW_TYPE_NO_ITEMS = 12;

    /**
     * Thirteen types, 0 through 12. ListView keeps one recycled-view pool per type and cannot
     * handle a type at or above this count.
     */
    private static final int MAX_VIEW_TYPES = 13;

    /**
     * Identity codes group rows so the reset methods can remove them in bulk. A row that never
     * sets one keeps the int default 0, which matches none of these. Such rows survive resetDays,
     * resetMyTales and resetFollowedTales, and only resetList drops them.
     */
    private static final int IDENTITY_TYPE_FEATURED = 100;
    private static final int IDENTITY_TYPE_DAY = 101;
    private static final int IDENTITY_TYPE_MY_TALE = 102;
    private static final int IDENTITY_TYPE_PROFILE = 103;
    private static final int IDENTITY_TYPE_FOLLOWED_TALES = 104;

    /**
     * Pager adapter for the featured carousel. The featured row binds it into its ViewPager, and
     * like, comment, follow, loading and end-of-list updates are forwarded to it.
     */
    public TalePagerAdapter mPagerAdapter;
    private SessionManager mSessionManager;
    private Context mContext;
    /**
     * All rows in display order. getCount, getItem and getView read it by position.
     */
    private ArrayList<Row> mRows;
    /**
     * Only cleared in resetList here. Its size is part of the index where top-placed status rows
     * are inserted.
     */
    private ArrayList<Tale> mFeaturedTales;
    /**
     * Ids of tales already shown as my tales or followed tales. Both lists share it, so a tale
     * appears at most once across them. resetList clears it, and the two section resets remove the
     * ids of the rows they drop.
     */
    private ArrayList<String> mMyTaleIds;
    /**
     * The current loading, error or no-items row, or null. notifyCompleted removes it before any
     * new status row is added, so at most one tracked status row is in the list at a time.
     */
    private Row notifyRow = null;
    private LayoutInflater mInflater;
    /**
     * Offset added to the featured count when a status row is inserted at the top. The constructor
     * sets it to 0.
     */
    private int loaderPosition;

    /**
     * The context must be an Activity. Click handlers cast mContext to Activity to start
     * activities for a result, and the cast throws ClassCastException otherwise.
     */
    public TaleAdapter(Context ctx) {
        mContext = ctx;
        loaderPosition = 0;
        mSessionManager = new SessionManager(ctx);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFeaturedTales = new ArrayList<Tale>();
        mRows = new ArrayList<Row>();
        mMyTaleIds = new ArrayList<String>();

        mPagerAdapter = new TalePagerAdapter(ctx);
    }

    /**
     * Drops every row of a day block (header, tales, view-all or empty message) plus the day-level
     * Load More row, which is matched by type because it has no identity. Other sections stay in
     * place.
     */
    public void resetDays() {
        Iterator<Row> iterator = mRows.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (row.identity == IDENTITY_TYPE_DAY || row.type == VIEW_TYPE_LOAD_MORE_DAYS) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes my-tale rows and frees their ids in mMyTaleIds, so a later addMyTales can add the
     * same tales again.
     */
    public void resetMyTales() {
        Iterator<Row> iterator = mRows.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (row.identity == IDENTITY_TYPE_MY_TALE) {
                Tale tale = (Tale) row.content;
                // remove(Object) drops only the first equal entry. Each id enters the list once,
                // through addMyTales, addFollowedTales or a completed creation.
                if (mMyTaleIds.indexOf(tale.getId()) != -1) {
                    mMyTaleIds.remove(tale.getId());
                }
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes followed-tale rows, including the notice from addFollowNotifier, which shares this
     * identity. Only Tale content frees an id, because the notice holds a String.
     */
    public void resetFollowedTales() {
        Iterator<Row> iterator = mRows.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (row.identity == IDENTITY_TYPE_FOLLOWED_TALES) {
                if (row.content instanceof Tale) {
                    Tale tale = (Tale) row.content;
                    if (mMyTaleIds.indexOf(tale.getId()) != -1) {
                        mMyTaleIds.remove(tale.getId());
                    }
                }
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a tappable notice whose wording depends on whether the user follows nobody (noTales
     * true) or only has a quiet feed. In getView, tapping it asks MainActivity to switch to recent
     * tales.
     */
    public void addFollowNotifier(boolean noTales) {
        Row row = new Row();
        row.type = VIEW_TYPE_NO_RECENT_TALES;
        row.identity = IDENTITY_TYPE_FOLLOWED_TALES;
        if (noTales) {
            row.content = "It seems you haven't followed any writers, follow writers to view their stories in your feed, or tap here to view recent tales.";
        } else {
            row.content = "Your feed seems to be less active, follow more writers to view their stories in your feed, or tap here to view recent tales.";
        }
        // Inserting at 0 puts the notice above any featured row already present.
        // resetFollowedTales later removes it together with the followed tales.
        mRows.add(0, row);
        notifyDataSetChanged();
    }

    /**
     * Appends the signed-in user's tales. Each one is stamped with the session's username and
     * display name, so these rows always show the session identity.
     */
    public void addMyTales(ArrayList<Tale> tales) {
        for (Tale tale : tales) {
            // The stamping happens before the duplicate check, so a tale that is skipped as
            // already shown is still changed in place.
            tale.setAuthor(mSessionManager.getUsername());
            tale.setAuthorName(mSessionManager.getName());
            // A tale whose id is already listed, as a my tale or a followed tale, is skipped. For
            // example, adding tales with ids A, B, A yields two rows.
            if (mMyTaleIds.indexOf(tale.getId()) == -1) {
                Row row = new Row();
                row.type = VIEW_TYPE_MY_TALES;
                row.identity = IDENTITY_TYPE_MY_TALE;
                row.content = tale;
                mMyTaleIds.add(tale.getId());
                mRows.add(row);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends followed writers' tales and skips any id already shown. Because the id list is
     * shared, a tale already present as a my tale is not repeated here.
     */
    public void addFollowedTales(ArrayList<Tale> tales) {
        for (Tale tale : tales) {
            if (mMyTaleIds.indexOf(tale.getId()) == -1) {
                Row row = new Row();
                row.type = VIEW_TYPE_FOLLOWED_TALES;
                row.identity = IDENTITY_TYPE_FOLLOWED_TALES;
                row.content = tale;
                mMyTaleIds.add(tale.getId());
                mRows.add(row);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends plain tale rows with no identity. None of the section resets remove them; resetList
     * does.
     */
    public void addNormalTales(ArrayList<Tale> tales) {
        for (Tale tale : tales) {
            Row row = new Row();
            row.type = VIEW_TYPE_DEFAULT;
            row.content = tale;
            mRows.add(row);
        }
        notifyDataSetChanged();
    }

    /**
     * Works like addNormalTales, but the rows get the recent-tales type. That type always shows
     * elapsed time and binds author and topic taps.
     */
    public void addRecentTales(ArrayList<Tale> tales) {
        for (Tale tale : tales) {
            Row row = new Row();
            row.type = VIEW_TYPE_RECENT_TALES;
            row.content = tale;
            mRows.add(row);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the featured carousel row at the top. The row has no content, because getView binds it
     * to mPagerAdapter and getTitle recognises it by type.
     */
    public void addFeatured() {
        Row row = new Row();
        row.type = VIEW_TYPE_FEATURED;
        row.identity = IDENTITY_TYPE_FEATURED;
        mRows.add(0, row);
        notifyDataSetChanged();
    }

    /**
     * Applies a like result to every copy of the tale: bare tale rows, tales nested inside Day
     * rows, and the featured pager. isLiking is stored on the tale exactly as given.
     */
    public void updateLikes(String taleId, int likes, boolean liked, boolean isLiking) {
        for (Row row : mRows) {
            if (row.content instanceof Tale) {
                Tale tale = (Tale) row.content;
                // Matching is by id, so separate Tale objects that share an id are all updated.
                if (tale.getId().equals(taleId)) {
                    tale.setLikes(likes);
                    tale.setUserLiked(liked);
                    tale.isLiking = isLiking;
                }
            } else if (row.content instanceof Day) {
                for (Tale tale : ((Day) row.content).getTales()) {
                    if (tale.getId().equals(taleId)) {
                        tale.setLikes(likes);
                        tale.setUserLiked(liked);
                        tale.isLiking = isLiking;
                    }
                }
            }
        }
        mPagerAdapter.updateLikes(taleId, likes, liked, isLiking);
        notifyDataSetChanged();
    }

    /**
     * Puts a pending tale at the top as a creating row. Binding that row in getView starts
     * creation, and a successful result turns it into a my-tale row.
     */
    public void createTale(Tale tale) {
        Row row = new Row();
        row.type = VIEW_TYPE_CREATING;
        row.content = tale;
        mRows.add(0, row);
        notifyDataSetChanged();
    }

    /**
     * Appends one block per day: a header, one row per tale, then either a "No Tales on …" message
     * for an empty day or a view-all row. A day with 3 tales adds 5 rows, and an empty day adds 2.
     * All block rows carry the day identity, so resetDays drops them together.
     */
    public void addDays(ArrayList<Day> days, boolean loadMore) {
        for (Day day : days) {
            Row row = new Row();
            row.type = VIEW_TYPE_HEADER;
            row.identity = IDENTITY_TYPE_DAY;
            row.content = day;
            mRows.add(row);

            for (Tale tale : day.getTales()) {
                Row row_ = new Row();
                row_.type = VIEW_TYPE_DEFAULT;
                row_.identity = IDENTITY_TYPE_DAY;
                row_.content = tale;
                mRows.add(row_);
            }
            // An empty day gets a message instead of the view-all row, so a view-all row always
            // points at a day that has tales.
            if (day.getTales().size() == 0) {
                Row row_ = new Row();
                row_.type = VIEW_TYPE_NO_ITEMS;
                row_.identity = IDENTITY_TYPE_DAY;
                row_.content = "No Tales on " + Utilities.displayDate(day.getTimeStamp(), HomeFragment.DATE_TODAY);
                mRows.add(row_);
            } else {
                Row row_ = new Row();
                row_.type = VIEW_TYPE_LOAD_MORE;
                row_.identity = IDENTITY_TYPE_DAY;
                row_.content = day;
                mRows.add(row_);
            }
        }

        // Runs after all the blocks, so the Load More row ends up last.
        setLoadMoreDays(loadMore);
        notifyDataSetChanged();
    }

    /**
     * When more days exist, this clears the tracked status row (for example a bottom spinner) and
     * appends a Load More row. That row is not tracked, so only resetDays, setLoading at the
     * bottom or resetList remove it.
     */
    private void setLoadMoreDays(boolean loadMore) {
        if (loadMore) {
            notifyCompleted();
            Row row = new Row();
            row.type = VIEW_TYPE_LOAD_MORE_DAYS;
            row.content = "Load More";
            mRows.add(row);
            notifyDataSetChanged();
        }
    }

    /**
     * With error true, replaces the current status row with a retry row; with error false it only
     * clears the status row. bottom appends the row; otherwise it goes in at index
     * mFeaturedTales.size() + loaderPosition.
     */
    public void setHasError(boolean error, boolean bottom) {
        notifyCompleted();
        if (error) {
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_ERROR;
            if (bottom) {
                mRows.add(notifyRow);
            } else {
                // With no featured tales and loaderPosition 0 this is index 0, above every row.
                // The index must not exceed mRows.size(), or ArrayList.add throws
                // IndexOutOfBoundsException.
                mRows.add(mFeaturedTales.size() + loaderPosition, notifyRow);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Shows a spinner row with the info text and replaces any current status row; loading false
     * only clears it. At the bottom, every Load More days row is removed first, so the spinner
     * takes its place at the end.
     */
    public void setLoading(boolean loading, boolean bottom, String info) {
        notifyCompleted();
        if (loading) {
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_LOADING;
            notifyRow.content = info;
            if (bottom) {
                if (mRows != null) {
                    Iterator<Row> iterator = mRows.iterator();
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        if (row.type == VIEW_TYPE_LOAD_MORE_DAYS) {
                            iterator.remove();
                        }
                    }
                }
                mRows.add(notifyRow);
            } else {
                mRows.add(mFeaturedTales.size() + loaderPosition, notifyRow);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a message row that is not stored in notifyRow. notifyCompleted therefore leaves it
     * alone, and of the resets only resetList removes it.
     */
    public void setNoItems(String message) {
        notifyCompleted();
        Row row = new Row();
        row.type = VIEW_TYPE_NO_ITEMS;
        row.content = message;
        mRows.add(row);
        notifyDataSetChanged();
    }

    /**
     * The tracked variant: the message becomes the status row, so the next setLoading,
     * setHasError, setNoItems or notifyCompleted removes it. With visible false it only clears the
     * status row.
     */
    public void setNoItems(boolean visible, String message) {
        notifyCompleted();
        if (visible) {
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_NO_ITEMS;
            notifyRow.content = message;
            mRows.add(notifyRow);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the tracked status row if it is still in the list and forgets it. With nothing
     * tracked it only triggers a redraw.
     */
    public void notifyCompleted() {
        // The indexOf guard covers a status row that resetList or another removal already dropped.
        if (notifyRow != null && mRows.indexOf(notifyRow) != -1) {
            mRows.remove(notifyRow);
        }
        notifyDataSetChanged();
        notifyRow = null;
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows are inserted or removed above.
        return position;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The Row's type doubles as the ListView view type. That is why a recycled convertView
        // always comes from a row of the same type.
        Row row = (Row) getItem(position);
        return row.type;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPES;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is handed back only for the same view type, so its ViewHolder
        // already holds this type's child views. Fields that belong to other types stay null.
        final int type = getItemViewType(position);
        ViewHolder holder;
        // First pass: inflate the layout for this type and cache its child views in a ViewHolder
        // stored as the view's tag. Later passes read the tag and skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case VIEW_TYPE_HEADER: {
                    convertView = mInflater.inflate(R.layout.header_day, null);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text);
                }
                break;

                case VIEW_TYPE_NO_RECENT_TALES: {
                    convertView = mInflater.inflate(R.layout.row_no_recent_items, null);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.notify_text);
                }
                break;

                case VIEW_TYPE_FEATURED: {
                    convertView = mInflater.inflate(R.layout.row_featured, null);
                    holder.viewPager = (WrapContentHeightViewPager) convertView.findViewById(R.id.tales_pager);
                }
                break;

                // Load-more and no-items rows share the last-cell layout but remain separate view
                // types. Their text colour is set on every bind below.
                case VIEW_TYPE_LOAD_MORE:
                case VIEW_TYPE_NO_ITEMS: {
                    convertView = mInflater.inflate(R.layout.row_last_cell, null);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text);
                }
                break;

                // The day-level Load More row uses the same layout under its own type.
                case VIEW_TYPE_LOAD_MORE_DAYS: {
                    convertView = mInflater.inflate(R.layout.row_last_cell, null);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text);
                }
                break;

                // The error row caches no child views; only the click on the whole row is bound.
                case VIEW_TYPE_ERROR: {
                    convertView = mInflater.inflate(R.layout.row_error, null);
                }
                break;

                case VIEW_TYPE_LOADING: {
                    convertView = mInflater.inflate(R.layout.row_loading, null);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.loading_text);
                }
                break;

                // Followed tales use their own layout, which adds an author-name line and a
                // tappable author area.
                case VIEW_TYPE_FOLLOWED_TALES: {
                    convertView = mInflater.inflate(R.layout.row_followed_tale, null);
                    holder.taleTextView = (TextView) convertView.findViewById(R.id.tale_text_view);
                    holder.authorTextView = (TextView) convertView.findViewById(R.id.author_text_view);
                    holder.likeTextView = (TextView) convertView.findViewById(R.id.likes_count_text_view);
                    holder.topicTextView = (TextView) convertView.findViewById(R.id.topic_text_view);
                    holder.countsTextView = (TextView) convertView.findViewById(R.id.counts_text_view);
                    holder.timeSinceTextView = (TextView) convertView.findViewById(R.id.time_since_text_view);
                    holder.likeIndicationTextView = (TextView) convertView.findViewById(R.id.like_indication_text_view);
                    holder.likeImageView = (ImageView) convertView.findViewById(R.id.like_image_view);
                    holder.likeButton = (LinearLayout) convertView.findViewById(R.id.like_button);
                    holder.shareButton = (LinearLayout) convertView.findViewById(R.id.share_button);
                    holder.identifierTextView = (TextView) convertView.findViewById(R.id.identifier_text_view);
                    holder.authorNameTextView = (TextView) convertView.findViewById(R.id.author_name_text_view);
                    holder.authorLayout = (LinearLayout) convertView.findViewById(R.id.author_lyt);
                    holder.commentButton = (LinearLayout) convertView.findViewById(R.id.comment_button);
                    holder.actionButtons = (LinearLayout) convertView.findViewById(R.id.action_buttons_layout);
                    holder.profileImageView = (CircleImageView) convertView.findViewById(R.id.profile_pic);
                }
                break;

                // Default and my-tale rows use the single-tale layout, as do the recent and
                // creating cases below. All of them cache the same children, including the retry,
                // delete and progress views that only creating rows show.
                case VIEW_TYPE_DEFAULT:
                case VIEW_TYPE_MY_TALES: {
                    convertView = mInflater.inflate(R.layout.row_single_tale, null);
                    holder.taleTextView = (TextView) convertView.findViewById(R.id.tale_text_view);
                    holder.authorTextView = (TextView) convertView.findViewById(R.id.author_text_view);
                    holder.likeTextView = (TextView) convertView.findViewById(R.id.likes_count_text_view);
                    holder.topicTextView = (TextView) convertView.findViewById(R.id.topic_text_view);
                    holder.countsTextView = (TextView) convertView.findViewById(R.id.counts_text_view);
                    holder.timeSinceTextView = (TextView) convertView.findViewById(R.id.time_since_text_view);
                    holder.likeIndicationTextView = (TextView) convertView.findViewById(R.id.like_indication_text_view);
                    holder.likeImageView = (ImageView) convertView.findViewById(R.id.like_image_view);
                    holder.likeButton = (LinearLayout) convertView.findViewById(R.id.like_button);
                    holder.shareButton = (LinearLayout) convertView.findViewById(R.id.share_button);
                    holder.retryButton = (LinearLayout) convertView.findViewById(R.id.retry_button);
                    holder.deleteButton = (LinearLayout) convertView.findViewById(R.id.delete_button);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                    holder.identifierTextView = (TextView) convertView.findViewById(R.id.identifier_text_view);
                    holder.commentButton = (LinearLayout) convertView.findViewById(R.id.comment_button);
                    holder.actionButtons = (LinearLayout) convertView.findViewById(R.id.action_buttons_layout);
                    holder.profileImageView = (CircleImageView) convertView.findViewById(R.id.profile_pic);
                }
                break;

                case VIEW_TYPE_RECENT_TALES: {
                    convertView = mInflater.inflate(R.layout.row_single_tale, null);
                    holder.taleTextView = (TextView) convertView.findViewById(R.id.tale_text_view);
                    holder.authorTextView = (TextView) convertView.findViewById(R.id.author_text_view);
                    holder.likeTextView = (TextView) convertView.findViewById(R.id.likes_count_text_view);
                    holder.topicTextView = (TextView) convertView.findViewById(R.id.topic_text_view);
                    holder.countsTextView = (TextView) convertView.findViewById(R.id.counts_text_view);
                    holder.timeSinceTextView = (TextView) convertView.findViewById(R.id.time_since_text_view);
                    holder.likeIndicationTextView = (TextView) convertView.findViewById(R.id.like_indication_text_view);
                    holder.likeImageView = (ImageView) convertView.findViewById(R.id.like_image_view);
                    holder.likeButton = (LinearLayout) convertView.findViewById(R.id.like_button);
                    holder.shareButton = (LinearLayout) convertView.findViewById(R.id.share_button);
                    holder.retryButton = (LinearLayout) convertView.findViewById(R.id.retry_button);
                    holder.deleteButton = (LinearLayout) convertView.findViewById(R.id.delete_button);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                    holder.identifierTextView = (TextView) convertView.findViewById(R.id.identifier_text_view);
                    holder.commentButton = (LinearLayout) convertView.findViewById(R.id.comment_button);
                    holder.actionButtons = (LinearLayout) convertView.findViewById(R.id.action_buttons_layout);
                    holder.profileImageView = (CircleImageView) convertView.findViewById(R.id.profile_pic);
                }
                break;

                case VIEW_TYPE_CREATING: {
                    convertView = mInflater.inflate(R.layout.row_single_tale, null);
                    holder.taleTextView = (TextView) convertView.findViewById(R.id.tale_text_view);
                    holder.authorTextView = (TextView) convertView.findViewById(R.id.author_text_view);
                    holder.likeTextView = (TextView) convertView.findViewById(R.id.likes_count_text_view);
                    holder.topicTextView = (TextView) convertView.findViewById(R.id.topic_text_view);
                    holder.countsTextView = (TextView) convertView.findViewById(R.id.counts_text_view);
                    holder.timeSinceTextView = (TextView) convertView.findViewById(R.id.time_since_text_view);
                    holder.likeIndicationTextView = (TextView) convertView.findViewById(R.id.like_indication_text_view);
                    holder.likeImageView = (ImageView) convertView.findViewById(R.id.like_image_view);
                    holder.likeButton = (LinearLayout) convertView.findViewById(R.id.like_button);
                    holder.shareButton = (LinearLayout) convertView.findViewById(R.id.share_button);
                    holder.retryButton = (LinearLayout) convertView.findViewById(R.id.retry_button);
                    holder.deleteButton = (LinearLayout) convertView.findViewById(R.id.delete_button);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                    holder.identifierTextView = (TextView) convertView.findViewById(R.id.identifier_text_view);
                    holder.commentButton = (LinearLayout) convertView.findViewById(R.id.comment_button);
                    holder.actionButtons = (LinearLayout) convertView.findViewById(R.id.action_buttons_layout);
                    holder.profileImageView = (CircleImageView) convertView.findViewById(R.id.profile_pic);
                }
                break;

                // Fallback for any other type: it inflates the tale layout but caches nothing. The
                // bind switch below must not touch holder fields for such a type.
                default:
                    convertView = mInflater.inflate(R.layout.row_single_tale, null);

                    break;
            }
            // The tag carries the holder to later recycled binds of this view.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }



        // Bind pass: text, visibility and listeners are set on every call, because a recycled view
        // still holds the previous row's values and listeners.
        final Row row = (Row) getItem(position);
        switch (type) {
            case VIEW_TYPE_HEADER: {
                // The header reads "Top Tales: " followed by the day's date, formatted against
                // HomeFragment.DATE_TODAY.
                holder.titleTextView.setText("Top Tales: " + Utilities.displayDate(((Day) row.content).getTimeStamp(), HomeFragment.DATE_TODAY));
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a day with tales opens the full list; tapping an empty day's header
                        // does nothing.
                        if (((Day) row.content).getTales().size() > 0) {
                            Utilities.getTracker((Activity) mContext).buttonClicked("Day Header", "Day: " + ((Day) row.content).getTimeStamp());
                            Intent moreTales = new Intent(mContext, MoreTalesActivity.class);
                            // The Day is handed over through IntentHelper under the key "day"
                            // rather than as an intent extra.
                            IntentHelper.addObjectForKey(row.content, "day");
                            moreTales.putExtra("from", 103);
                            ((Activity)mContext).startActivityForResult(moreTales, 103);
                        }
                    }
                });
            }
            break;

            case VIEW_TYPE_NO_RECENT_TALES: {
                // The content is the message chosen in addFollowNotifier.
                holder.titleTextView.setText((String) row.content);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).changeToRecent();
                        }
                    }
                });
            }
            break;

            case VIEW_TYPE_NO_ITEMS: {
                holder.titleTextView.setText((String) row.content);
                holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_gray_color));
                // The empty listener makes the row respond to taps without doing anything.
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            break;

            // A tale still being created. Counts keep their space but are hidden, and elapsed time
            // and action buttons are removed. row.failedCreating decides whether a spinner or the
            // retry and delete buttons show.
            case VIEW_TYPE_CREATING: {
                final Tale tale = (Tale) row.content;
                holder.taleTextView.setText(tale.getTale());
                holder.authorTextView.setText("@" + tale.getAuthor());
                holder.topicTextView.setText("#" + tale.getTopic());
                holder.likeTextView.setText("" + tale.getLikes());
                holder.countsTextView.setVisibility(View.INVISIBLE);
                holder.countsTextView.setText(tale.getLikes() + " Likes, " + tale.getCommentsCount() + " Comments");
                holder.timeSinceTextView.setVisibility(View.GONE);
                // The initial falls back from display name to username. A blank name with username
                // "writer" shows "W", and if both are null or blank the initial is empty.
                String identifier = tale.getAuthorName();
                if (identifier == null || identifier.trim().equals("")) {
                    identifier = tale.getAuthor();
                }
                if (identifier != null && !identifier.trim().equals("")) {
                    holder.identifierTextView.setText(identifier.substring(0, 1).toUpperCase());
                } else {
                    holder.identifierTextView.setText("");
                }
                // The initial stays visible until the profile image loads; only a successful load
                // swaps it for the picture.
                holder.identifierTextView.setVisibility(View.VISIBLE);
                holder.profileImageView.setVisibility(View.INVISIBLE);
                // Copied to a final local so the anonymous callbacks can update this row's views
                // later.
                final ViewHolder finalHolder = holder;
                Utilities.displayImage(mContext, "https://profile-images.example/user/" + tale.getAuthor() + ".jpg", holder.profileImageView, new Utilities.OnLoadingCompleteListener() {
                    @Override
                    public void onLoadingCompleted(boolean success) {
                        if (success) {
                            finalHolder.identifierTextView.setVisibility(View.INVISIBLE);
                            finalHolder.profileImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                holder.likeImageView.setImageResource(tale.getUserLikedStatus() ? R.drawable.tale_ico_liked : R.drawable.tale_ico_like);
                holder.likeIndicationTextView.setText(tale.getUserLikedStatus() ? "Liked" : "Like");
                holder.authorTextView.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                holder.actionButtons.setVisibility(View.GONE);
                holder.retryButton.setVisibility(row.failedCreating ? View.VISIBLE : View.GONE);
                holder.deleteButton.setVisibility(row.failedCreating ? View.VISIBLE : View.GONE);
                holder.progressBar.setVisibility(row.failedCreating ? View.GONE : View.VISIBLE);
                holder.progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.tale_hunt_theme_color), PorterDuff.Mode.SRC_IN);
                ((Tale) row.content).onCreateListener = new Tale.OnCreate() {
                    // Each bind replaces the tale's create listener with one tied to this row and
                    // holder, and the createIt call below runs again.
                    @Override
                    public void onCreateCompleted(boolean created) {
                        // On success the row becomes a my-tale row, unless that id is already
                        // listed, in which case this placeholder is removed. In both cases the
                        // stored tale count rises by one, MainActivity refreshes its profile, and
                        // the share screen opens for the new tale.
                        if (created) {
                            if (mMyTaleIds.indexOf(((Tale) row.content).getId()) == -1) {
                                mMyTaleIds.add(((Tale) row.content).getId());
                                // Changing the type in place makes the next getView bind this as a
                                // my-tale row. Its identity stays 0, so resetMyTales does not
                                // match it.
                                row.type = VIEW_TYPE_MY_TALES;
                            } else {
                                mRows.remove(row);
                            }
                            mSessionManager.setTalesCount(mSessionManager.getTalesCount() + 1);
                            if (mContext instanceof MainActivity) {
                                ((MainActivity) mContext).displayProfile();
                            }
                            notifyDataSetChanged();

                            Intent shareIntent = new Intent(mContext, ShareActivity.class);
                            IntentHelper.addObjectForKey(tale, "tl");
                            ((Activity) mContext).startActivityForResult(shareIntent, 111);
                        } else {
                            // On failure the flag is set and this holder is updated directly,
                            // showing retry and delete in place of the spinner.
                            row.failedCreating = true;
                            finalHolder.retryButton.setVisibility(row.failedCreating ? View.VISIBLE : View.GONE);
                            finalHolder.deleteButton.setVisibility(row.failedCreating ? View.VISIBLE : View.GONE);
                            finalHolder.progressBar.setVisibility(row.failedCreating ? View.GONE : View.VISIBLE);
                        }
                    }

                };
                // Each bind of a creating row calls createIt with the current context.
                tale.createIt(mContext);
                // Retry clears the failure flag and redraws so the spinner returns, then
                // re-enables the tale and calls createIt again.
                holder.retryButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Retry", "Creating tale again");
                        row.failedCreating = false;
                        notifyDataSetChanged();
                        tale.enableCreating();
                        tale.createIt(mContext);
                    }
                });
                // Delete only drops the placeholder from the list and makes no server call. The
                // host then re-checks whether to show its empty state.
                holder.deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Delete Tale", "Creating tale failed");
                        mRows.remove(row);
                        notifyDataSetChanged();

                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).changeNoItemsVisible();
                        }
                    }
                });
            }
            break;

            // The featured row hosts the shared pager adapter. The page index is kept in that
            // adapter, so a rebound or recycled row returns to the page the user left.
            case VIEW_TYPE_FEATURED: {
                holder.viewPager.setAdapter(mPagerAdapter);
                holder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Saved here and read back by setCurrentItem below on the next bind.
                        mPagerAdapter.currentPosition = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                holder.viewPager.setCurrentItem(mPagerAdapter.currentPosition);
            }
            break;

            // Followed-tale row: full counts, elapsed time, author name, and like, share, comment,
            // author and topic actions.
            case VIEW_TYPE_FOLLOWED_TALES: {
                final Tale tale = (Tale) row.content;
                holder.taleTextView.setText(tale.getTale());
                holder.authorTextView.setText("@" + tale.getAuthor());
                holder.topicTextView.setText("#" + tale.getTopic());
                holder.likeTextView.setText("" + tale.getLikes());
                holder.countsTextView.setVisibility(View.VISIBLE);
                holder.countsTextView.setText(tale.getLikes() + " Likes, " + tale.getCommentsCount() + " Comments");
                holder.timeSinceTextView.setText(Utilities.timeSince(tale.getCreatedTime()));
                String identifier = tale.getAuthorName();
                if (identifier == null || identifier.trim().equals("")) {
                    identifier = tale.getAuthor();
                }
                if (identifier != null && !identifier.trim().equals("")) {
                    holder.identifierTextView.setText(identifier.substring(0, 1).toUpperCase());
                } else {
                    holder.identifierTextView.setText("");
                }
                holder.identifierTextView.setVisibility(View.VISIBLE);
                holder.profileImageView.setVisibility(View.INVISIBLE);
                final ViewHolder finalHolder = holder;
                Utilities.displayImage(mContext, "https://profile-images.example/user/" + tale.getAuthor() + ".jpg", holder.profileImageView, new Utilities.OnLoadingCompleteListener() {
                    @Override
                    public void onLoadingCompleted(boolean success) {
                        if (success) {
                            finalHolder.identifierTextView.setVisibility(View.INVISIBLE);
                            finalHolder.profileImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The name line uses the same name-or-username fallback as the initial,
                // capitalised word by word.
                holder.authorNameTextView.setText(Utilities.capitalizeByWord(identifier));
                holder.likeImageView.setImageResource(tale.getUserLikedStatus() ? R.drawable.tale_ico_liked : R.drawable.tale_ico_like);
                holder.likeIndicationTextView.setText(tale.getUserLikedStatus() ? "Liked" : "Like");
                // Tapping the row opens the tale detail; the tale object goes through IntentHelper
                // under "tale".
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent taleIntent = new Intent(mContext, TaleActivity.class);
                        IntentHelper.addObjectForKey(row.content, "tale");
                        ((Activity) mContext).startActivityForResult(taleIntent, 102);
                    }
                });
                // Logs whether the tale was liked before the tap, then lets the tale toggle its
                // own like.
                holder.likeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Like", "Tale: " + tale.getId() + ", " + (tale.getUserLikedStatus() ? "Liked" : "Not Liked"));
                        tale.likeIt(mContext);
                    }
                });
                holder.shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Share Tale", "Tale: " + tale.getId());
                        String shareBody;
                        // The wording depends on whether the session user's like id equals the
                        // tale's author. Other writers' tales say "Found this tale for you", and
                        // the user's own say "Read my tale". Both append a deep link made by
                        // formatting deep_link_url with the tale id in base 62.
                        if (!mSessionManager.getUser().getIdToLike().equals(tale.getAuthor())) {
                            shareBody = "Found this tale for you on #" + mContext.getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                        } else {
                            shareBody = "Read my tale on #" + mContext.getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                        }



                        // Shares the text together with a screenshot of the tale.
                        Utilities.shareViaSocialMedia(mContext, shareBody, tale, Utilities.takeScreenShot(mContext, tale, false));
                    }
                });
                holder.commentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens comments with the keyboard flag set to true.
                        Intent commentIntent = new Intent(mContext, CommentsActivity.class);
                        IntentHelper.addObjectForKey(tale, "tale");
                        commentIntent.putExtra("keyboard", true);
                        ((Activity) mContext).startActivityForResult(commentIntent, 118);
                    }
                });
                // Opens the author's profile, seeded with every tale by that author already in
                // this list.
                holder.authorLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Author clicked", "Author: " + tale.getAuthor());
                        Intent moreTales = new Intent(mContext, ProfileActivity.class);
                        IntentHelper.addObjectForKey(getTalesForAuthor(tale.getAuthor()), "tales");
                        moreTales.putExtra("username", tale.getAuthor());
                        moreTales.putExtra("name", tale.getAuthorName());
                        ((Activity) mContext).startActivityForResult(moreTales, 107);
                    }
                });
                // A topic tap opens the topic list, starting from this tale.
                holder.topicTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moreTalesByTopic(tale);
                    }
                });
            }
            break;

            // The user's own tale: bound like a followed row, but the @author line is hidden and a
            // long press offers copy, edit and delete.
            case VIEW_TYPE_MY_TALES: {
                final Tale tale = (Tale) row.content;
                holder.taleTextView.setText(tale.getTale());
                holder.authorTextView.setText("@" + tale.getAuthor());
                holder.topicTextView.setText("#" + tale.getTopic());
                holder.likeTextView.setText("" + tale.getLikes());
                holder.countsTextView.setVisibility(View.VISIBLE);
                holder.countsTextView.setText(tale.getLikes() + " Likes, " + tale.getCommentsCount() + " Comments");
                holder.timeSinceTextView.setVisibility(View.VISIBLE);
                holder.timeSinceTextView.setText(Utilities.timeSince(tale.getCreatedTime()));

                String identifier = tale.getAuthorName();
                if (identifier == null || identifier.trim().equals("")) {
                    identifier = tale.getAuthor();
                }
                if (identifier != null && !identifier.trim().equals("")) {
                    holder.identifierTextView.setText(identifier.substring(0, 1).toUpperCase());
                } else {
                    holder.identifierTextView.setText("");
                }
                holder.identifierTextView.setVisibility(View.VISIBLE);
                holder.profileImageView.setVisibility(View.INVISIBLE);
                final ViewHolder finalHolder = holder;
                Utilities.displayImage(mContext, "https://profile-images.example/user/" + tale.getAuthor() + ".jpg", holder.profileImageView, new Utilities.OnLoadingCompleteListener() {
                    @Override
                    public void onLoadingCompleted(boolean success) {
                        if (success) {
                            finalHolder.identifierTextView.setVisibility(View.INVISIBLE);
                            finalHolder.profileImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                holder.likeImageView.setImageResource(tale.getUserLikedStatus() ? R.drawable.tale_ico_liked : R.drawable.tale_ico_like);
                holder.likeIndicationTextView.setText(tale.getUserLikedStatus() ? "Liked" : "Like");
                // The @author line keeps its space but is not shown.
                holder.authorTextView.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent taleIntent = new Intent(mContext, TaleActivity.class);
                        IntentHelper.addObjectForKey(row.content, "tale");
                        ((Activity) mContext).startActivityForResult(taleIntent, 102);
                    }
                });
                // Creation controls are hidden on every bind, so a my-tale row never shows the
                // retry, delete or spinner views that the shared layout contains.
                holder.progressBar.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.likeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Like", "Tale: " + tale.getId() + ", " + (tale.getUserLikedStatus() ? "Liked" : "Not Liked"));
                        tale.likeIt(mContext);
                    }
                });
                // The long press shows the menu only when the session user is logged in. It
                // returns true in every case, so the press is consumed.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final User user = mSessionManager.getUser();
                        if (user.getLoggedIn()) {
                            Utilities.getTracker((Activity) mContext).trackEvent("Long Press to delete", "Tale: " + tale.getId());
                            CharSequence options[] = new CharSequence[] {"Copy Tale", "Edit", "Delete"};

                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("");
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Option 0 copies the tale text to the clipboard as plain text
                                    // labelled "Copied Tale".
                                    if (which == 0) {
                                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Copied Tale", tale.getTale());
                                        clipboard.setPrimaryClip(clip);
                                    } else if (which == 1) {
                                        // Edit hands the row's tale to MainActivity; under any
                                        // other host nothing happens.
                                        Tale tale = (Tale) row.content;
                                        if (mContext instanceof MainActivity) {
                                            ((MainActivity) mContext).editTale(tale);
                                        }
                                    } else if (which == 2) {
                                        // The row is found by identity, since rows may have been
                                        // added or removed since it was bound.
                                        final int index = mRows.indexOf(row);
                                        mRows.remove(row);
                                        notifyDataSetChanged();

                                        // Deletion is sent with the session username. The row is
                                        // already gone locally, so the callback only has to
                                        // restore it or confirm.
                                        DataManager.deleteTale(mContext, tale.getId(), user.getUserName(), new DataManager.OnDeleteTaleCompleteListener() {
                                            @Override
                                            public void onDeleteTaleComplete(boolean success, boolean wasLive, ServiceException error) {
                                                if (error != null) {
                                                    // On a server error the row is put back where it was,
                                                    // or last if the list shrank meanwhile; a row the list
                                                    // had already dropped stays out.
                                                    if (index != -1) {
                                                        mRows.add(Math.min(index, mRows.size()), row);
                                                    }
                                                    notifyDataSetChanged();
                                                }else{
                                                    // On success the stored tale count drops by one, the
                                                    // profile header refreshes, the event is logged, the
                                                    // empty state is re-checked and a toast confirms.
                                                    mSessionManager.setTalesCount(mSessionManager.getTalesCount() - 1);
                                                    if (mContext instanceof MainActivity) {
                                                        ((MainActivity) mContext).displayProfile();
                                                    }
                                                    Utilities.getTracker((Activity) mContext).trackEvent("Deleted", "Tale: " + tale.getId());

                                                    if (mContext instanceof MainActivity) {
                                                        ((MainActivity) mContext).changeNoItemsVisible();
                                                    }
                                                    Toast.makeText(mContext, "Deleted!", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            builder.show();
                        }
                        return true;
                    }
                });
                // The user's own tales always use the "Read my tale" wording.
                holder.shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Share Tale", "Tale: " + tale.getId());
                        String shareBody = "Read my tale on #" + mContext.getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                        Utilities.shareViaSocialMedia(mContext, shareBody, tale, Utilities.takeScreenShot(mContext, tale, false));
                    }
                });
                holder.commentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent commentIntent = new Intent(mContext, CommentsActivity.class);
                        IntentHelper.addObjectForKey(tale, "tale");
                        commentIntent.putExtra("keyboard", true);
                        ((Activity) mContext).startActivityForResult(commentIntent, 118);
                    }
                });
                holder.topicTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moreTalesByTopic(tale);
                    }
                });
            }
            break;

            // Recent-tale row: it always shows elapsed time, and the @author line opens the
            // profile. Topic taps are bound unless the host is a topic-filtered MoreTalesActivity.
            case VIEW_TYPE_RECENT_TALES: {
                final Tale tale = (Tale) row.content;
                holder.taleTextView.setText(tale.getTale());
                holder.authorTextView.setText("@" + tale.getAuthor());
                holder.topicTextView.setText("#" + tale.getTopic());
                holder.likeTextView.setText("" + tale.getLikes());
                holder.countsTextView.setVisibility(View.VISIBLE);
                holder.countsTextView.setText(tale.getLikes() + " Likes, " + tale.getCommentsCount() + " Comments");

                // Both branches show the elapsed time.
                if (mContext instanceof MainActivity) {
                    holder.timeSinceTextView.setVisibility(View.VISIBLE);
                    holder.timeSinceTextView.setText(Utilities.timeSince(tale.getCreatedTime()));
                } else {
                    holder.timeSinceTextView.setVisibility(View.VISIBLE);
                    holder.timeSinceTextView.setText(Utilities.timeSince(tale.getCreatedTime()));
                }

                String identifier = tale.getAuthorName();
                if (identifier == null || identifier.trim().equals("")) {
                    identifier = tale.getAuthor();
                }
                if (identifier != null && !identifier.trim().equals("")) {
                    holder.identifierTextView.setText(identifier.substring(0, 1).toUpperCase());
                } else {
                    holder.identifierTextView.setText("");
                }
                holder.identifierTextView.setVisibility(View.VISIBLE);
                holder.profileImageView.setVisibility(View.INVISIBLE);
                final ViewHolder finalHolder = holder;
                Utilities.displayImage(mContext, "https://profile-images.example/user/" + tale.getAuthor() + ".jpg", holder.profileImageView, new Utilities.OnLoadingCompleteListener() {
                    @Override
                    public void onLoadingCompleted(boolean success) {
                        if (success) {
                            finalHolder.identifierTextView.setVisibility(View.INVISIBLE);
                            finalHolder.profileImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                holder.likeImageView.setImageResource(tale.getUserLikedStatus() ? R.drawable.tale_ico_liked : R.drawable.tale_ico_like);
                holder.likeIndicationTextView.setText(tale.getUserLikedStatus() ? "Liked" : "Like");
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent taleIntent = new Intent(mContext, TaleActivity.class);
                        IntentHelper.addObjectForKey(row.content, "tale");
                        Activity activity = ((Activity) mContext);
                        // Inside MoreTalesActivity, the detail screen is told whether the list is
                        // filtered by topic.
                        if (mContext instanceof MoreTalesActivity) {
                            taleIntent.putExtra("fromTopic", ((MoreTalesActivity) mContext).isTopicWise());
                        }
                        activity.startActivityForResult(taleIntent, 102);
                    }
                });
                holder.progressBar.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.likeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Like", "Tale: " + tale.getId() + ", " + (tale.getUserLikedStatus() ? "Liked" : "Not Liked"));
                        tale.likeIt(mContext);
                    }
                });
                holder.shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Share Tale", "Tale: " + tale.getId());
                        String shareBody;
                        if (!mSessionManager.getUser().getIdToLike().equals(tale.getAuthor())) {
                            shareBody = "Found this tale for you on #" + mContext.getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                        } else {
                            shareBody = "Read my tale on #" + mContext.getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                        }
                        Utilities.shareViaSocialMedia(mContext, shareBody, tale, Utilities.takeScreenShot(mContext, tale, false));
                    }
                });
                holder.commentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent commentIntent = new Intent(mContext, CommentsActivity.class);
                        IntentHelper.addObjectForKey(tale, "tale");
                        commentIntent.putExtra("keyboard", true);
                        ((Activity) mContext).startActivityForResult(commentIntent, 118);
                    }
                });
                holder.authorTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Author clicked", "Author: " + tale.getAuthor());
                        Intent moreTales = new Intent(mContext, ProfileActivity.class);
                        IntentHelper.addObjectForKey(getTalesForAuthor(tale.getAuthor()), "tales");
                        moreTales.putExtra("username", tale.getAuthor());
                        moreTales.putExtra("name", tale.getAuthorName());
                        ((Activity) mContext).startActivityForResult(moreTales, 107);
                    }
                });
                // In a topic-filtered MoreTalesActivity, this bind sets no topic listener.
                if (mContext instanceof MoreTalesActivity) {
                    if (!((MoreTalesActivity) mContext).isTopicWise()) {
                        holder.topicTextView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moreTalesByTopic(tale);
                            }
                        });
                    }
                } else {
                    holder.topicTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moreTalesByTopic(tale);
                        }
                    });
                }
            }
            break;

            // Default tale row, used by addNormalTales and by tales inside day blocks. Its
            // bindings match recent rows except for the elapsed time.
            case VIEW_TYPE_DEFAULT: {
                final Tale tale = (Tale) row.content;
                holder.taleTextView.setText(tale.getTale());
                holder.authorTextView.setText("@" + tale.getAuthor());
                holder.topicTextView.setText("#" + tale.getTopic());
                holder.likeTextView.setText("" + tale.getLikes());
                holder.countsTextView.setVisibility(View.VISIBLE);
                holder.countsTextView.setText(tale.getLikes() + " Likes, " + tale.getCommentsCount() + " Comments");

                // Under MainActivity these rows hide the elapsed time, because type is
                // VIEW_TYPE_DEFAULT in this case. Any other host shows it.
                if (mContext instanceof MainActivity) {
                    if (type == VIEW_TYPE_RECENT_TALES) {
                        holder.timeSinceTextView.setVisibility(View.VISIBLE);
                        holder.timeSinceTextView.setText(Utilities.timeSince(tale.getCreatedTime()));
                    } else {
                        holder.timeSinceTextView.setVisibility(View.GONE);
                    }
                } else {
                    holder.timeSinceTextView.setVisibility(View.VISIBLE);
                    holder.timeSinceTextView.setText(Utilities.timeSince(tale.getCreatedTime()));
                }

                String identifier = tale.getAuthorName();
                if (identifier == null || identifier.trim().equals("")) {
                    identifier = tale.getAuthor();
                }
                if (identifier != null && !identifier.trim().equals("")) {
                    holder.identifierTextView.setText(identifier.substring(0, 1).toUpperCase());
                } else {
                    holder.identifierTextView.setText("");
                }
                holder.identifierTextView.setVisibility(View.VISIBLE);
                holder.profileImageView.setVisibility(View.INVISIBLE);
                final ViewHolder finalHolder = holder;
                Utilities.displayImage(mContext, "https://profile-images.example/user/" + tale.getAuthor() + ".jpg", holder.profileImageView, new Utilities.OnLoadingCompleteListener() {
                    @Override
                    public void onLoadingCompleted(boolean success) {
                        if (success) {
                            finalHolder.identifierTextView.setVisibility(View.INVISIBLE);
                            finalHolder.profileImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                holder.likeImageView.setImageResource(tale.getUserLikedStatus() ? R.drawable.tale_ico_liked : R.drawable.tale_ico_like);
                holder.likeIndicationTextView.setText(tale.getUserLikedStatus() ? "Liked" : "Like");
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent taleIntent = new Intent(mContext, TaleActivity.class);
                        IntentHelper.addObjectForKey(row.content, "tale");
                        Activity activity = ((Activity) mContext);
                        if (mContext instanceof MoreTalesActivity) {
                            taleIntent.putExtra("fromTopic", ((MoreTalesActivity) mContext).isTopicWise());
                        }
                        activity.startActivityForResult(taleIntent, 102);
                    }
                });
                holder.progressBar.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.likeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Like", "Tale: " + tale.getId() + ", " + (tale.getUserLikedStatus() ? "Liked" : "Not Liked"));
                        tale.likeIt(mContext);
                    }
                });
                holder.shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Share Tale", "Tale: " + tale.getId());
                        String shareBody;
                        if (!mSessionManager.getUser().getIdToLike().equals(tale.getAuthor())) {
                            shareBody = "Found this tale for you on #" + mContext.getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                        } else {
                            shareBody = "Read my tale on #" + mContext.getResources().getString(R.string.app_name) + ".\n" + Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                        }
                        Utilities.shareViaSocialMedia(mContext, shareBody, tale, Utilities.takeScreenShot(mContext, tale, false));
                    }
                });
                holder.commentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent commentIntent = new Intent(mContext, CommentsActivity.class);
                        IntentHelper.addObjectForKey(tale, "tale");
                        commentIntent.putExtra("keyboard", true);
                        ((Activity) mContext).startActivityForResult(commentIntent, 118);
                    }
                });
                holder.authorTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Author clicked", "Author: " + tale.getAuthor());
                        Intent moreTales = new Intent(mContext, ProfileActivity.class);
                        IntentHelper.addObjectForKey(getTalesForAuthor(tale.getAuthor()), "tales");
                        moreTales.putExtra("username", tale.getAuthor());
                        moreTales.putExtra("name", tale.getAuthorName());
                        ((Activity) mContext).startActivityForResult(moreTales, 107);
                    }
                });
                if (mContext instanceof MoreTalesActivity) {
                    if (!((MoreTalesActivity) mContext).isTopicWise()) {
                        holder.topicTextView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moreTalesByTopic(tale);
                            }
                        });
                    }
                } else {
                    holder.topicTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moreTalesByTopic(tale);
                        }
                    });
                }
            }
            break;

            // Day-level Load More row: its text is in the theme colour, and tapping asks
            // MainActivity to fetch more days.
            case VIEW_TYPE_LOAD_MORE_DAYS: {
                holder.titleTextView.setText((String) row.content);
                holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_theme_color));
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).loadMoreDays();
                        }
                    }
                });
            }
            break;

            // View-all row for one day: it shows the date and opens MoreTalesActivity with that
            // Day, the same as tapping its header.
            case VIEW_TYPE_LOAD_MORE: {
                holder.titleTextView.setText("View All Tales on " + Utilities.displayDate(((Day) row.content).getTimeStamp(), HomeFragment.DATE_TODAY));
                holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_theme_color));
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("View All Tales", "Day: " + ((Day) row.content).getTimeStamp());
                        Intent moreTales = new Intent(mContext, MoreTalesActivity.class);
                        IntentHelper.addObjectForKey(row.content, "day");
                        moreTales.putExtra("from", 103);
                        ((Activity)mContext).startActivityForResult(moreTales, 103);
                    }
                });
            }
            break;

            // Spinner row: the text comes from setLoading's info, and the spinner is tinted with
            // the theme colour.
            case VIEW_TYPE_LOADING: {
                holder.titleTextView.setText((String) row.content);
                holder.progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.tale_hunt_theme_color), PorterDuff.Mode.SRC_IN);
            }
            break;

            // Retry row: calls retryServices on MainActivity, MoreTalesActivity or
            // ProfileActivity, whichever hosts the list. Under any other context the tap only
            // logs.
            case VIEW_TYPE_ERROR: {
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Retry Row", "Retrying failed webservices");
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).retryServices();
                        } else if (mContext instanceof MoreTalesActivity) {
                            ((MoreTalesActivity) mContext).retryServices();
                        } else if (mContext instanceof ProfileActivity) {
                            ((ProfileActivity) mContext).retryServices();
                        }
                    }
                });
            }
            break;
        }
        return convertView;
    }

    /**
     * Sets the featured pager's loading flag and redraws both adapters.
     */
    public void updateLoading(boolean loading) {
        mPagerAdapter.isLoading = loading;
        mPagerAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    /**
     * Sets the pager's end-of-list flag and redraws both adapters.
     */
    public void updateListEnded(boolean listEnded) {
        mPagerAdapter.listEnded = listEnded;
        mPagerAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    /**
     * Featured tales go to the pager adapter with the clear flag passed through; this adapter only
     * redraws.
     */
    public void updateFeaturedTales(ArrayList<Tale> tales, boolean clear) {
        mPagerAdapter.addTales(tales, clear);
        notifyDataSetChanged();
    }

    /**
     * Collects Tale rows whose author equals username, in list order. Day rows are not opened, but
     * every day tale also has its own row from addDays. Rows by a, b, a holding two distinct tales
     * by a give a two-tale list.
     */
    public ArrayList<Tale> getTalesForAuthor(String username) {
        ArrayList<Tale> tales = new ArrayList<Tale>();
        for (Row row : mRows) {
            if (row.content instanceof Tale) {
                Tale tale = (Tale) row.content;
                if (tale.getAuthor().equals(username)) {
                    // indexOf uses equals, so a tale that appears in several rows is added once.
                    if (tales.indexOf(tale) == -1) {
                        tales.add(tale);
                    }
                }
            }
        }
        return tales;
    }

    /**
     * Opens MoreTalesActivity for the tale's topic, passing a one-tale list under "tales" and the
     * topic as an extra.
     */
    private void moreTalesByTopic(Tale tale) {
        Intent moreIntent = new Intent(mContext, MoreTalesActivity.class);
        ArrayList<Tale> tales = new ArrayList<Tale>();
        tales.add(tale);
        IntentHelper.addObjectForKey(tales, "tales");
        moreIntent.putExtra("topic", tale.getTopic());
        ((Activity) mContext).startActivityForResult(moreIntent, 103);
    }

    /**
     * Clears the featured and id lists, then drops every row that lacks the profile identity. That
     * includes featured, day, status and untagged rows.
     */
    public void resetList() {
        mFeaturedTales.clear();
        mMyTaleIds.clear();
        if (mRows != null) {
            Iterator<Row> iterator = mRows.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                if (row.identity != IDENTITY_TYPE_PROFILE) {
                    iterator.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Public route to the same profile launch that the author taps use, seeded from tales in this
     * list.
     */
    public void viewProfile(String author, String name) {
        Intent moreTales = new Intent(mContext, ProfileActivity.class);
        IntentHelper.addObjectForKey(getTalesForAuthor(author), "tales");
        moreTales.putExtra("username", author);
        moreTales.putExtra("name", name);
        ((Activity) mContext).startActivityForResult(moreTales, 107);
    }

    /**
     * Returns "Today's Pick" when the given position holds the featured row, and "Top Tales"
     * otherwise. The position must be within getCount.
     */
    public String getTitle(int firstVisibleItem) {
        Row row = (Row) getItem(firstVisibleItem);
        String title;
        if (row.type == VIEW_TYPE_FEATURED) {
            title = "Today's Pick";
        } else {
            title = "Top Tales";
        }
        return title;
    }

    /**
     * Same walk as updateLikes: sets the comment count on every matching tale, nested or not, and
     * in the pager.
     */
    public void updateComments(String taleId, int comments) {
        for (Row row : mRows) {
            if (row.content instanceof Tale) {
                Tale tale = (Tale) row.content;
                if (tale.getId().equals(taleId)) {
                    tale.setComments(comments);
                }
            } else if (row.content instanceof Day) {
                for (Tale tale : ((Day) row.content).getTales()) {
                    if (tale.getId().equals(taleId)) {
                        tale.setComments(comments);
                    }
                }
            }
        }
        mPagerAdapter.updateComments(taleId, comments);
        notifyDataSetChanged();
    }

    /**
     * Follow state is updated only in the pager; list rows are just redrawn.
     */
    public void updateFollowed(String username, boolean followed) {
        mPagerAdapter.updateFollowed(username, followed);
        notifyDataSetChanged();
    }

    /**
     * Cached child views for one inflated row. Only the fields for that row's type are filled; the
     * rest stay null.
     */
    public static class ViewHolder {
        public TextView taleTextView;
        public TextView authorTextView;
        public TextView likeTextView;
        public TextView topicTextView;
        public TextView timeSinceTextView;
        public TextView likeIndicationTextView;
        public ImageView likeImageView;
        public LinearLayout likeButton;
        public LinearLayout shareButton;
        public TextView titleTextView;
        public TextView countsTextView;
        public LinearLayout retryButton;
        public LinearLayout deleteButton;
        public ProgressBar progressBar;
        public WrapContentHeightViewPager viewPager;
        public TextView identifierTextView;
        public TextView authorNameTextView;
        public LinearLayout authorLayout;
        public LinearLayout commentButton;
        public LinearLayout actionButtons;
        public CircleImageView profileImageView;
    }

    /**
     * One list entry. type picks the layout and binding; identity marks the section for the reset
     * methods and is 0 when unset. content is a Tale, a Day, a String or nothing, depending on
     * type. failedCreating is used only by creating rows.
     */
    private static class Row {
        public int type, identity;
        public Object content;
        public boolean failedCreating;
    }
}
