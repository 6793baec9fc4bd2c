/*
 * Feeds a sticky-header list with a flat list of Row records. The profile row sits at index 0 from
 * construction on, followed by tale rows and at most one status row (loading, error or no-items)
 * tracked in notifyRow. getView inflates one of five layouts by row type, keeps its lookups in a
 * ViewHolder stored as the view tag, and sends taps to the hosting activity after checking its
 * concrete class. The profile row gets a blank header, and every other row shares one
 * segmented-control header whose selection is kept in selectedSegmentId. Callers append tales with
 * addNormalTales and show status through setLoading, setHasError or setNoItems, each of which
 * first calls notifyCompleted to drop the previous status row; resetList clears everything except
 * the profile row.
 */
package com.rallatro.basicapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallatro.basicapp.CommentsActivity;
import com.rallatro.basicapp.IntentHelper;
import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.MoreTalesActivity;
import com.rallatro.basicapp.ProfileActivity;
import com.rallatro.basicapp.ProfilePictureActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.TaleActivity;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Iterator;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Extends BaseAdapter for row views and implements StickyListHeadersAdapter, so the list also
 * asks, through getHeaderView and getHeaderId, which header each position falls under.
 */
public class ProfileAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * These type codes are returned from getItemViewType, so they must stay within 0 to
     * MAX_VIEW_TYPES - 1; view recycling hands back only convert views of the same code.
     */
    private static final int VIEW_TYPE_PROFILE = 0;
    private static final int VIEW_TYPE_TALE = 1;
    private static final int VIEW_TYPE_LOADING = 2;
    private static final int VIEW_TYPE_ERROR = 3;
    private static final int VIEW_TYPE_NO_ITEMS = 4;
    /**
     * Must equal the number of distinct type codes above, because getViewTypeCount returns it; a
     * code at or beyond this value would break recycling.
     */
    private static final int MAX_VIEW_TYPES = 5;

    private Context mContext;
    /**
     * Index 0 always holds the profile row: the constructor adds it first, resetList keeps it, and
     * status rows that are not appended are inserted at index 1.
     */
    private ArrayList<Row> mRows;
    private LayoutInflater mInflater;
    /**
     * Same object as the profile row's content, so setUser copies into it and that row changes in
     * place.
     */
    private User mUser;
    /**
     * Checked segment shared by every header view; starts at the tales button and is overwritten
     * by the header's change listener.
     */
    private int selectedSegmentId;
    /**
     * Used to compare the signed-in user against the shown profile or a tale's author, and to read
     * the logged-in state.
     */
    private SessionManager mSessionManager;
    private boolean isTales = true;

    /**
     * The current status row, or null; notifyCompleted removes it by identity before any new
     * status row is created.
     */
    private Row notifyRow = null;

    /**
     * One holder class serves all row types. Each layout fills only the fields it has, and the
     * others stay null for that view; this works because a recycled view only comes back for its
     * own type.
     */
    class ViewHolder {
        public TextView taleTextView;
        public TextView authorTextView;
        public TextView countsTextView;
        public TextView topicTextView;
        public ImageView likeImageView;
        public TextView timeSinceTextView;
        public TextView likeIndicationTextView;
        public TextView likeTextView;
        public LinearLayout retryButton;
        public LinearLayout deleteButton;
        public LinearLayout commentButton;

        public RelativeLayout updateLayout;

        public TextView nameTextView;
        public TextView usernameTextView;
        public TextView bioTextView;
        public TextView followersTextView;
        public TextView followingTextView;
        public CircleImageView profileImageView;

        public ProgressBar progressBar;
        public LinearLayout actionButtons;
        public LinearLayout shareButton;
        public LinearLayout likeButton;

        public TextView titleTextView;

        public Button followButton;
        public TextView identifierTextView;
        public TextView locationTextView;
        public TextView linkTextView;
        public RelativeLayout linkLayout;
        public RelativeLayout locationLayout;
        public ImageView placeHolderImageView;
        public RelativeLayout profileLyt;
        public LinearLayout retryLyt;
        public Button moreButton;
    }

    /**
     * Tag of segment-header views; blank profile headers carry an Integer tag instead, which is
     * how getHeaderView tells the two kinds of convert view apart.
     */
    class HeaderViewHolder {
        SegmentedGroup segment;
    }

    /**
     * Seeds the list with the profile row that wraps the given user, so getCount is 1 before any
     * tale or status row is added.
     */
    public ProfileAdapter(Context context, User user) {
        mContext = context;
        mUser = user;
        mRows = new ArrayList<>();
        Row row = new Row();
        row.content = mUser;
        row.type = VIEW_TYPE_PROFILE;
        mRows.add(row);
        mInflater = LayoutInflater.from(mContext);
        mSessionManager = new SessionManager(context);
        isTales = true;
        selectedSegmentId = R.id.tales_button;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int i) {
        return mRows.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever a row is inserted at index 1 or
        // removed.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's stored type is the view type, so the layout depends only on what the add
        // methods put in Row.type.
        Row row = (Row) getItem(position);
        return row.type;
    }

    @Override
    public int getViewTypeCount() {
        // Reports all five types even when only some are present, because BaseAdapter needs the
        // full count up front.
        return MAX_VIEW_TYPES;
    }

    /**
     * Inflates and fills a holder when no convert view is given; otherwise it reads the holder
     * back from the tag, then binds by type. Listeners are set again on every bind, so a recycled
     * view does not keep handlers that close over a previous row's tale or user.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        final ViewHolder holder;
        int type = getItemViewType(position);
        if (view == null) {
            holder = new ViewHolder();
            switch (type) {
                case VIEW_TYPE_TALE:
                    // Inflated without a parent, so the layout's root layout parameters are not
                    // applied; the list assigns its own.
                    view = mInflater.inflate(R.layout.row_single_tale, null);

                    holder.taleTextView = (TextView) view.findViewById(R.id.tale_text_view);
                    holder.authorTextView = (TextView) view.findViewById(R.id.author_text_view);
                    holder.likeTextView = (TextView) view.findViewById(R.id.likes_count_text_view);
                    holder.topicTextView = (TextView) view.findViewById(R.id.topic_text_view);
                    holder.likeIndicationTextView = (TextView) view
                            .findViewById(R.id.like_indication_text_view);
                    holder.countsTextView = (TextView) view.findViewById(R.id.counts_text_view);
                    holder.timeSinceTextView = (TextView) view
                            .findViewById(R.id.time_since_text_view);
                    holder.likeImageView = (ImageView) view.findViewById(R.id.like_image_view);

                    holder.likeButton = (LinearLayout) view.findViewById(R.id.like_button);

                    holder.shareButton = (LinearLayout) view.findViewById(R.id.share_button);

                    holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

                    holder.identifierTextView = (TextView) view
                            .findViewById(R.id.identifier_text_view);

                    holder.retryButton = (LinearLayout) view.findViewById(R.id.retry_button);

                    holder.deleteButton = (LinearLayout) view.findViewById(R.id.delete_button);

                    holder.commentButton = (LinearLayout) view.findViewById(R.id.comment_button);

                    holder.actionButtons = (LinearLayout) view
                            .findViewById(R.id.action_buttons_layout);

                    holder.profileImageView = (CircleImageView) view.findViewById(R.id.profile_pic);
                    break;
                case VIEW_TYPE_PROFILE:
                    view = mInflater.inflate(R.layout.row_profile_layout, null);

                    holder.profileLyt = (RelativeLayout) view.findViewById(R.id.profile_layout);

                    holder.placeHolderImageView = (ImageView) view
                            .findViewById(R.id.profile_place_holder);

                    holder.nameTextView = (TextView) view.findViewById(R.id.name_text_view);
                    holder.usernameTextView = (TextView) view.findViewById(R.id.username_text_view);
                    holder.identifierTextView = (TextView) view
                            .findViewById(R.id.identifier_text_view);
                    holder.bioTextView = (TextView) view.findViewById(R.id.bio_text_view);

                    holder.locationLayout = (RelativeLayout) view.findViewById(R.id.location_lyt);
                    holder.linkLayout = (RelativeLayout) view.findViewById(R.id.link_lyt);
                    holder.locationTextView = (TextView) view.findViewById(R.id.location_text);
                    holder.linkTextView = (TextView) view.findViewById(R.id.link_text);

                    holder.followButton = (Button) view.findViewById(R.id.follow_button);
                    holder.moreButton = (Button) view.findViewById(R.id.more_button);
                    holder.followersTextView = (TextView) view
                            .findViewById(R.id.follower_count_text);
                    holder.followingTextView = (TextView) view
                            .findViewById(R.id.following_count_text);

                    holder.retryLyt = (LinearLayout) view.findViewById(R.id.retry_lyt);
                    holder.updateLayout = (RelativeLayout) view.findViewById(R.id.update_lyt);

                    holder.profileImageView = (CircleImageView) view.findViewById(R.id.profile_pic);
                    break;
                case VIEW_TYPE_ERROR:
                    view = mInflater.inflate(R.layout.row_error, null);
                    break;
                case VIEW_TYPE_LOADING:
                    view = mInflater.inflate(R.layout.row_loading, null);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
                    holder.titleTextView = (TextView) view.findViewById(R.id.loading_text);
                    break;
                case VIEW_TYPE_NO_ITEMS:
                    view = mInflater.inflate(R.layout.row_last_cell, null);
                    holder.titleTextView = (TextView) view.findViewById(R.id.title_text);
                    break;
                default:
                    view = mInflater.inflate(R.layout.row_single_tale, null);
                    break;

            }
            // Tagged for every type, including the error row, whose holder stays empty, so the
            // recycle branch can always cast the tag.
            view.setTag(holder);
        } else
            holder = (ViewHolder)view.getTag();

        // Fetched as final so the click listeners below can capture it.
        final Row row = (Row) getItem(position);
        switch (type) {
            case VIEW_TYPE_TALE:
                final Tale tale = (Tale) row.content;

                // Each text and visibility is set on every bind, because a recycled view still
                // carries the values of the tale it showed before.
                holder.taleTextView.setText(tale.getTale());
                holder.authorTextView.setText("@" + tale.getAuthor());
                holder.topicTextView.setText("#" + tale.getTopic());
                holder.likeTextView.setText("" + tale.getLikes());
                holder.countsTextView.setVisibility(View.VISIBLE);
                // Fixed wording with no plural handling; 3 likes and 1 comment read "3 Likes, 1
                // Comments".
                holder.countsTextView.setText(tale.getLikes() + " Likes, " + tale.getCommentsCount()
                        + " Comments");
                holder.timeSinceTextView.setVisibility(View.VISIBLE);
                holder.timeSinceTextView.setText(Utilities.timeSince(tale.getCreatedTime()));
                // Retry and delete buttons are hidden for every tale in this list.
                holder.retryButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);

                // Chooses the letter shown in place of the avatar: the author's display name
                // first, then the author handle if the name is null or blank. For example, a blank
                // name with handle "writer" shows "W", and when both are blank the text is
                // emptied.
                String imageIdentifier = tale.getAuthorName();
                if (imageIdentifier == null || imageIdentifier.trim().equals(""))
                    imageIdentifier = tale.getAuthor();
                if (imageIdentifier == null || imageIdentifier.trim().equals(""))
                    holder.identifierTextView.setText("");
                else
                    holder.identifierTextView.setText(imageIdentifier.substring(0, 1).toUpperCase());
                // Shows the letter and hides the image before each load, so the picture from the
                // view's previous row is not visible while the new one loads; if loading fails,
                // the letter stays.
                holder.identifierTextView.setVisibility(View.VISIBLE);
                holder.profileImageView.setVisibility(View.INVISIBLE);
                // The picture address is built from the author handle. The callback only swaps
                // visibility, and only on success.
                Utilities.displayImage(mContext,
                        "https://media.example/user/" + tale.getAuthor() + ".jpg",
                        holder.profileImageView,
                        new Utilities.OnLoadingCompleteListener() {
                            @Override
                            public void onLoadingCompleted(boolean success) {
                                if (success) {
                                    holder.identifierTextView.setVisibility(View.INVISIBLE);
                                    holder.profileImageView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
                // Icon and label follow the tale's liked flag on each bind; a like tap changes
                // them only once the tale is updated and the row rebound.
                if (tale.getUserLikedStatus()) {
                    holder.likeImageView.setImageResource(R.drawable.tale_ico_liked);
                    holder.likeIndicationTextView.setText("Liked");
                } else {
                    holder.likeImageView.setImageResource(R.drawable.tale_ico_like);
                    holder.likeIndicationTextView.setText("Like");
                }

                // A tap on the row body opens the tale screen. The tale goes through IntentHelper
                // under the key "tale" rather than as an extra, and "sameUser" is added only when
                // the host is a ProfileActivity whose username equals the tale's author.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent taleIntent = new Intent(mContext, TaleActivity.class);

                        IntentHelper.addObjectForKey(row.content, "tale");
                        if (mContext instanceof ProfileActivity) {
                            if ((((ProfileActivity)mContext).getUserName()).equals(tale.getAuthor())) {
                                taleIntent.putExtra("sameUser", true);
                            }
                        }
                        ((Activity) mContext).startActivityForResult(taleIntent, 102);
                    }
                });
                // This view's progress bar is hidden on every bind.
                holder.progressBar.setVisibility(View.GONE);

                // Logs the liked state as it stood before the tap, then hands the toggle to
                // Tale.likeIt. The row shows new counts only after the tale changes and the list
                // rebinds, for example through updateLikes.
                holder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked(
                                "Like",
                                "Tale: " + tale.getId() + ", "
                                        + (tale.getUserLikedStatus()?"Liked":"Not Liked"));
                        tale.likeIt(mContext);
                    }
                });
                // The share text has two wordings, chosen by whether the signed-in user is the
                // author. Both embed the deep link formatted with the tale id in base 62 and
                // passed through appendUrlForShare.
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Share Tale", "Tale: " + tale.getId());

                        String msg = "";
                        // Compares the session user's like identifier with the tale's author
                        // handle to tell whether this is the user's own tale.
                        if (!mSessionManager.getUser().getIdToLike().equals(tale.getAuthor())) {
                            msg = "Found this tale for you on #"
                                    + mContext.getResources().getString(R.string.app_name) + ".\n"
                                    + Utilities.appendUrlForShare(
                                    mContext,
                                    String.format(
                                            mContext.getResources().getString(
                                                    R.string.deep_link_url
                                            ),
                                            Utilities.encodeToBase62(tale.getId())
                                    )
                            );
                        } else {
                            msg = "Read my tale on #"
                                    + mContext.getResources().getString(R.string.app_name) + ".\n"
                                    + Utilities.appendUrlForShare(mContext,
                                    String.format(
                                            mContext.getResources().getString(
                                                    R.string.deep_link_url
                                            ),
                                            Utilities.encodeToBase62(tale.getId())
                                    )
                            );
                        }
                        // Sends the message along with a screenshot of the tale built on the spot.
                        Utilities.shareViaSocialMedia(mContext, msg, tale,
                                Utilities.takeScreenShot(mContext, tale, false)
                        );
                    }
                });
                // Opens the comments screen with the tale handed over through IntentHelper, and
                // with "keyboard" set so that screen can open ready for typing.
                holder.commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent commentIntent = new Intent(mContext, CommentsActivity.class);
                        IntentHelper.addObjectForKey(tale, "tale");
                        commentIntent.putExtra("keyboard", true);
                        ((Activity) mContext).startActivityForResult(commentIntent, 118);

                    }
                });

                // Inside a ProfileActivity, author taps go to its clickedAuthor method; in any
                // other host, a new ProfileActivity is started with the author's username and name
                // as extras.
                if (mContext instanceof ProfileActivity) {
                    holder.authorTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ProfileActivity) mContext).clickedAuthor(tale.getAuthor(),
                                    tale.getAuthorName());
                        }
                    });
                } else {

                    holder.authorTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Utilities.getTracker((Activity) mContext).buttonClicked("Author clicked", "Author: " + tale.getAuthor());

                            Intent moreTales = new Intent(mContext, ProfileActivity.class);
                            moreTales.putExtra("username", tale.getAuthor());
                            moreTales.putExtra("name", tale.getAuthorName());
                            ((Activity) mContext).startActivityForResult(moreTales, 107);
                        }
                    });

                }
                // Topic taps open a list of tales for that topic, seeded with this tale.
                holder.topicTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moreTalesByTopic(tale);
                    }
                });
                break;

            // Loading rows carry their label as a String in content, set by setLoading.
            case VIEW_TYPE_LOADING:

                holder.titleTextView.setText((String) (row.content));
                // Tints the spinner with the theme colour; SRC_IN keeps the drawable's shape and
                // replaces its colour.
                holder.progressBar
                        .getIndeterminateDrawable()
                        .setColorFilter(
                                mContext.getResources().getColor(R.color.tale_hunt_theme_color),
                                PorterDuff.Mode.SRC_IN
                        );
                break;
            // Retry is sent to whichever of the three known host activities holds this adapter; in
            // any other host the tap is logged and nothing else happens.
            case VIEW_TYPE_ERROR:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Retry Row",
                                "Retrying failed webservices");
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).retryServices();
                        } else if (mContext instanceof MoreTalesActivity) {
                            ((MoreTalesActivity) mContext).retryServices();
                        } else if (mContext instanceof ProfileActivity) {
                            ((ProfileActivity) mContext).retryServices();
                        }
                    }
                });
                break;
            case VIEW_TYPE_NO_ITEMS:
                // The label comes from setNoItems and is drawn in the gray colour.
                holder.titleTextView.setText((String) row.content);
                holder.titleTextView.setTextColor(mContext.getResources().getColor(
                        R.color.tale_hunt_gray_color
                )
                );
                // Swallow taps on the last cell
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                break;
            case VIEW_TYPE_PROFILE:
                // The profile row has three states, checked in this order: loading placeholder,
                // retry panel, full profile. isLoading wins when both flags are set.
                User user = (User) row.content;
                if (user.isLoading) {
                    holder.placeHolderImageView.setVisibility(View.VISIBLE);
                    holder.profileLyt.setVisibility(View.GONE);
                    holder.retryLyt.setVisibility(View.GONE);
                    // The placeholder spans the screen width at a 1.8:1 ratio; a 1080-pixel-wide
                    // screen gives 1080 / 1.8 = 600 pixels of height.
                    int width = Utilities.sizeOfScreen(mContext).x;
                    int height = (int) (width / 1.8);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            width, height
                    );
                    holder.placeHolderImageView.setLayoutParams(lp);
                } else if (user.retryFlag) {
                    holder.placeHolderImageView.setVisibility(View.GONE);
                    holder.profileLyt.setVisibility(View.GONE);
                    holder.retryLyt.setVisibility(View.VISIBLE);
                    // Retry here only reaches a ProfileActivity host; other hosts ignore the tap.
                    holder.retryLyt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mContext instanceof ProfileActivity) {
                                ((ProfileActivity) mContext).retryServices();
                            }
                        }
                    });
                } else {

                    holder.placeHolderImageView.setVisibility(View.GONE);
                    holder.profileLyt.setVisibility(View.VISIBLE);
                    holder.retryLyt.setVisibility(View.GONE);
                    // Own profile when the session username equals this user's username. The own
                    // view shows edit prompts for missing fields; another user's profile hides
                    // those rows instead.
                    if (mSessionManager.getUsername().equals(user.getUserName())) {
                        holder.moreButton.setVisibility(View.GONE);
                        // The location row is always visible on the user's own profile, showing
                        // either the location or an "Add Location" prompt that opens profile
                        // editing.
                        if (null != user.getLocation() && !user.getLocation().isEmpty()) {
                            holder.locationLayout.setVisibility(View.VISIBLE);
                            holder.locationTextView.setText(user.getLocation());
                            // Clears any "Add Location" handler left over from an earlier bind of
                            // this view.
                            holder.locationTextView.setOnClickListener(null);
                        } else {
                            holder.locationLayout.setVisibility(View.VISIBLE);
                            holder.locationTextView.setText("Add Location");
                            holder.locationTextView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if (mContext instanceof ProfileActivity) {
                                        ((ProfileActivity) mContext)
                                                .editProfile(102);
                                    }
                                }
                            });
                        }
                        // A real link gets the link colour and opens a browser; without one, a
                        // black "Add Link" prompt opens profile editing.
                        if (null != user.getLink() && !user.getLink().isEmpty()) {
                            holder.linkLayout.setVisibility(View.VISIBLE);
                            holder.linkTextView.setText((user.getLink()));
                            holder.linkTextView
                                    .setTextColor(mContext.getResources().getColor(
                                            R.color.link_color
                                    )
                                    );
                            holder.linkTextView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String url = user.getLink();
                                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                        url = "http://" + url;
                                    }
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url)
                                    );
                                    mContext.startActivity(browserIntent);
                                }
                            });
                        } else {
                            holder.linkLayout.setVisibility(View.VISIBLE);
                            holder.linkTextView.setText("Add Link");
                            // The colour is set in both branches, because a recycled view may
                            // still carry the link colour.
                            holder.linkTextView.setTextColor(Color.BLACK);
                            holder.linkTextView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if (mContext instanceof ProfileActivity) {
                                        ((ProfileActivity) mContext).editProfile(103);
                                    }
                                }
                            });
                        }
                        // True when any of name, email or bio is null or empty; for example, a
                        // filled name and email with an empty bio still shows the prompt.
                        boolean shouldShowUpdateLayout = (null == user.getName()
                                || user.getName().isEmpty()
                                || null == user.getEmail()
                                || user.getEmail().isEmpty()
                                || null == user.getBio() || user.getBio().isEmpty()
                        );

                        holder.updateLayout.setVisibility(shouldShowUpdateLayout ? View.VISIBLE
                                : View.GONE
                        );
                        if (shouldShowUpdateLayout) {
                            holder.updateLayout.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if (mContext instanceof ProfileActivity) {
                                        ((ProfileActivity) mContext)
                                                .editProfile(104);
                                    }
                                }
                            });

                        }

                        // On the user's own profile the follow button becomes "Edit Profile".
                        // editProfile receives its own number from each entry point in this
                        // branch.
                        holder.followButton.setText("Edit Profile");
                        holder.followButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if (mContext instanceof ProfileActivity) {
                                    ((ProfileActivity) mContext).editProfile(101);
                                }
                            }
                        });
                    } else {

                        // On another user's profile, the more button appears only when the session
                        // user is logged in.
                        if (mSessionManager.getUser().getLoggedIn()) {
                            holder.moreButton.setVisibility(View.VISIBLE);
                            holder.moreButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (mContext instanceof ProfileActivity) {
                                        ((ProfileActivity) mContext).moreButtonPressed();
                                    }
                                }
                            });
                        } else {
                            holder.moreButton.setVisibility(View.GONE);
                        }
                        // The update prompt is never shown on another user's profile.
                        holder.updateLayout.setVisibility(View.GONE);
                        if (null != user.getLocation() && !user.getLocation().isEmpty()) {
                            holder.locationLayout.setVisibility(View.VISIBLE);
                            holder.locationTextView.setText(user.getLocation());
                        } else {
                            holder.locationLayout.setVisibility(View.GONE);
                        }
                        if (null != user.getLink() && !user.getLink().isEmpty()) {
                            holder.linkLayout.setVisibility(View.VISIBLE);
                            holder.linkTextView.setText((user.getLink()));
                            holder.linkTextView
                                    .setTextColor(mContext.getResources().getColor(
                                            R.color.link_color
                                    )
                                    );
                            holder.linkTextView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String url = user.getLink();
                                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                        url = "http://" + url;
                                    }
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url)
                                    );
                                    mContext.startActivity(browserIntent);
                                }
                            });
                            // With a link but no location, the location row becomes INVISIBLE
                            // rather than GONE, so it keeps its space; with neither, both rows are
                            // GONE.
                            if (null == user.getLocation() || user.getLocation().isEmpty()) {
                                holder.locationLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            holder.linkLayout.setVisibility(View.GONE);
                        }

                        // Label and handler follow the followed flag; the host's follow and
                        // unfollow methods do the work.
                        if (user.getUserFollowed()) {
                            holder.followButton.setText("FOLLOWED");
                            holder.followButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if (mContext instanceof ProfileActivity) {
                                        ((ProfileActivity) mContext).unfollowUser();
                                    }
                                }
                            });
                        } else {
                            holder.followButton.setText("+ FOLLOW");
                            holder.followButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if (mContext instanceof ProfileActivity) {
                                        ((ProfileActivity) mContext).followUser();
                                    }
                                }
                            });
                        }
                    }
                    // The initial defaults to "U". A non-empty username replaces it with its first
                    // character, case kept, and a non-empty display name then overrides it with
                    // its first character upper-cased; the result passes through capitalizeByWord.
                    String firstLetter = "U";
                    if (user.getUserName() != null && !user.getUserName().isEmpty()) {
                        holder.usernameTextView.setText("@" + user.getUserName());
                        holder.nameTextView
                                .setText(Utilities.capitalizeByWord(user.getUserName()));
                        firstLetter = user.getUserName().substring(0, 1);
                    }
                    if (user.getName() != null && !user.getName().isEmpty()) {
                        firstLetter = user.getName().substring(0, 1).toUpperCase();
                        holder.nameTextView.setText(Utilities.capitalizeByWord(user.getName()));

                    }

                    holder.identifierTextView.setText(Utilities.capitalizeByWord(firstLetter));
                    holder.identifierTextView.setVisibility(View.VISIBLE);
                    holder.profileImageView.setVisibility(View.INVISIBLE);
                    // Same letter-then-picture swap as the tale rows, with the address built from
                    // the profile's username.
                    Utilities.displayImage(mContext,
                            "https://media.example/user/" + user.getUserName() + ".jpg",
                            holder.profileImageView,
                            new Utilities.OnLoadingCompleteListener() {
                                @Override
                                public void onLoadingCompleted(boolean success) {
                                    if (success) {
                                        holder.identifierTextView.setVisibility(View.INVISIBLE);
                                        holder.profileImageView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                    );
                    // Tapping the avatar opens the full picture screen with the username under
                    // "un".
                    holder.profileImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent profilePicIntent = new Intent(mContext,
                                    ProfilePictureActivity.class
                            );
                            profilePicIntent.putExtra("un", user.getUserName());
                            mContext.startActivity(profilePicIntent);
                        }
                    });
                    // The bio is set to empty text when absent, so a recycled view drops the
                    // previous text.
                    if (user.getBio() != null && !user.getBio().isEmpty())
                        holder.bioTextView.setText(user.getBio());
                    else
                        holder.bioTextView.setText("");
                    // The count is shown in bold through Html.fromHtml; a count of 12 shows a bold
                    // "12" followed by " followers".
                    holder.followersTextView.setText(Html.fromHtml("<b>"
                            + user.getFollowersCount() + "</b>" + " " + "followers")
                    );

                    holder.followingTextView.setText(Html.fromHtml("<b>"
                            + user.getFollowingCount() + "</b>" + " " + "following"));
                    // Taps reach the host only when the count is above zero, so empty lists are
                    // never requested.
                    holder.followersTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (user.getFollowersCount() > 0) {
                                if (mContext instanceof ProfileActivity) {
                                    ((ProfileActivity) mContext).getFollowers();
                                }
                            }
                        }

                    });
                    holder.followingTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (user.getFollowingCount() > 0) {
                                if (mContext instanceof ProfileActivity) {
                                    ((ProfileActivity) mContext).getFollowing();
                                }
                            }
                        }
                    });
                }
                break;
        }
        return view;
    }

    /**
     * Convert views are told apart by tag type: an Integer tag means a blank header and a
     * HeaderViewHolder tag means a segment header. A convert view of the wrong kind is replaced,
     * not reused.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        Row row = (Row) getItem(position);
        // The profile row gets an empty header; all other rows share the segment header
        if (row.type == VIEW_TYPE_PROFILE) {
            if (convertView == null || convertView.getTag() instanceof HeaderViewHolder) {
                // A bare View serves as the blank header above the profile row.
                convertView = new View(mContext);
                convertView.setTag(0);
            }

        } else {
            HeaderViewHolder holder;
            if (convertView == null || convertView.getTag() instanceof Integer) {
                holder = new HeaderViewHolder();
                convertView = mInflater.inflate(R.layout.list_view_header, null);
                holder.segment = (SegmentedGroup) convertView.findViewById(R.id.segmented);
                convertView.setTag(holder);
            }
            // Reads the holder back from the tag for both new and reused views.
            holder = (HeaderViewHolder) convertView.getTag();
            holder.segment.setTintColor(
                    mContext.getResources().getColor(R.color.tale_hunt_theme_color), Color.WHITE
            );
            // Applies the remembered selection on every bind, so headers created later match the
            // segment the user last picked.
            holder.segment.check(selectedSegmentId);
            // Stores the choice in the adapter before telling the host, so the next header bind
            // shows it.
            holder.segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    selectedSegmentId = checkedId;
                    if (mContext instanceof ProfileActivity) {
                        ((ProfileActivity) mContext).segmentChanged(checkedId);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        // Only two header ids, so all non-profile rows stick under one shared header, and the
        // profile row has its own blank header.
        return (((Row) getItem(position)).type == VIEW_TYPE_PROFILE ? 0 : 1);
    }


    /**
     * Opens the topic list seeded with only this tale, passed through IntentHelper as a
     * one-element list, with the topic as an extra.
     */
    private void moreTalesByTopic(final Tale tale) {

        Intent moreTales = new Intent(mContext, MoreTalesActivity.class);
        ArrayList<Tale> tales = new ArrayList<Tale>();
        tales.add(tale);
        IntentHelper.addObjectForKey(tales, "tales");
        moreTales.putExtra("topic", tale.getTopic());
        ((Activity) mContext).startActivityForResult(moreTales, 103);

    }

    /**
     * Updates every tale row whose id matches, so duplicates are all changed, then triggers a
     * single rebind that redraws the counts and the liked icon.
     */
    public void updateLikes(String taleId, int likes, boolean likedByUser, boolean isLiking) {
        for (Row row : mRows) {
            if (row.content instanceof Tale) {
                Tale tale = (Tale) row.content;
                if (tale.getId().equals(taleId)) {
                    tale.setLikes(likes);
                    tale.setUserLiked(likedByUser);
                    tale.isLiking = isLiking;
                }
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Same id match as updateLikes; the new count appears in the counts line on the rebind.
     */
    public void updateComments(String taleId, int comments) {

        for(Row row : mRows) {
            if(row.content instanceof Tale) {
                Tale tale = (Tale)row.content;
                if(tale.getId().equals(taleId)) {
                    tale.setComments(comments);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Always drops the current status row first, so passing false only clears it. When addAtEnd is
     * false, the error row goes to index 1, right under the profile row and above any tales; it
     * carries no content.
     */
    public void setHasError(boolean hasError, boolean addAtEnd) {
        notifyCompleted();
        if (hasError) {
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_ERROR;
            if (addAtEnd)
                mRows.add(notifyRow);
            else
                mRows.add(1, notifyRow);
            notifyDataSetChanged();
        }
    }

    /**
     * Same placement rules as setHasError; the text becomes the loading row's label.
     */
    public void setLoading(boolean isLoading, boolean addAtEnd, String text) {
        notifyCompleted();
        if (isLoading) {
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_LOADING;
            notifyRow.content = text;
            if (addAtEnd)
                mRows.add(notifyRow);
            else
                mRows.add(1, notifyRow);
            notifyDataSetChanged();
        }
    }

    /**
     * The no-items row is always appended at the end, after any tales.
     */
    public void setNoItems(boolean shouldShow, String text) {
        notifyCompleted();
        if (shouldShow) {
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_NO_ITEMS;
            notifyRow.content = text;
            mRows.add(notifyRow);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the status row by identity if it is still in the list (resetList may already have
     * removed it), notifies the list, then forgets the row. With no status row it only notifies.
     */
    public void notifyCompleted() {

        if (notifyRow != null && (mRows.indexOf(notifyRow) != -1)) {
            mRows.remove(notifyRow);
        }
        notifyDataSetChanged();
        notifyRow = null;
    }

    /**
     * Removes every non-profile row through the iterator; calling remove on the list inside a
     * for-each would throw ConcurrentModificationException. notifyRow is left set, and a later
     * notifyCompleted finds it absent and simply resets it.
     */
    public void resetList() {
        if (mRows != null) {
            Iterator<Row> iterator = mRows.iterator();
            while (iterator.hasNext()) {

                final Row row = iterator.next();
                if (row.type != VIEW_TYPE_PROFILE) {
                    iterator.remove();
                }
            }
        }
        notifyDataSetChanged();

    }


    /**
     * Tales are appended after all existing rows, so a status row already added at the end stays
     * above them unless it is removed first.
     */
    public void addNormalTales(ArrayList<Tale> tales) {
        for (Tale tale : tales) {
            Row row = new Row();
            row.content = tale;
            row.type = VIEW_TYPE_TALE;

            mRows.add(row);
        }
        notifyDataSetChanged();
    }

    /**
     * Mutable row record. type picks the layout, and content holds a User, a Tale or a String
     * label depending on that type. With no equals defined, indexOf and remove match rows by
     * identity.
     */
    private static class Row {
        public Object content;
        public boolean failedCreating;
        public int identity;
        public int type;
    }

    /**
     * Copies into the existing user object rather than replacing it, so the profile row's content,
     * which is the same object, shows the new data after the rebind.
     */
    public void setUser(User user) {
        mUser.copyUser(user);
        notifyDataSetChanged();
    }

    public boolean isProfileVisible(StickyListHeadersListView listView) {
        // Position 0 is always the profile row, so this is true exactly when the profile row is at
        // least partly on screen.
        return listView.getFirstVisiblePosition() == 0;
    }
}
