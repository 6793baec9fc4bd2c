/*
 * Builds pager pages for a list of featured tales, followed by a trailing "load more" page while
 * listEnded is false. addTales appends tales or replaces them all. Because getItemPosition returns
 * POSITION_NONE, each notifyDataSetChanged rebuilds every page from the current Tale objects.
 * instantiateItem either inflates the load page or a tale page whose buttons open comments,
 * details, profile and topic screens through startActivityForResult, passing objects through
 * IntentHelper. followUser changes a tale's follow status before and after the DataManager call,
 * and the public update methods change matching tales in place and then rebuild.
 */
package com.rallatro.basicapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallatro.basicapp.CommentsActivity;
import com.rallatro.basicapp.DataManager;
import com.rallatro.basicapp.IntentHelper;
import com.rallatro.basicapp.LoginActivity;
import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.MoreTalesActivity;
import com.rallatro.basicapp.ProfileActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.ServiceException;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.TaleActivity;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.models.Tale;

import java.util.ArrayList;

public class TalePagerAdapter extends PagerAdapter {

    /**
     * Set by the host; while false, one extra load page sits at index mFeaturedTales.size().
     */
    public boolean listEnded = false;
    /**
     * Chooses between spinner and tap-to-load on the load page; pages are built once, so a change
     * shows only after notifyDataSetChanged.
     */
    public boolean isLoading = false;
    /**
     * Reset to 0 on refresh; not otherwise read here.
     */
    public int currentPosition = 0;
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Tale> mFeaturedTales;

    public TalePagerAdapter(Context context) {
        mContext = context;
        mFeaturedTales = new ArrayList<>();
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * With refresh the old tales are dropped first; without it, e.g. 10 tales plus 5 gives 15, and
     * the load page moves to index 15.
     */
    public void addTales(ArrayList<Tale> tales, boolean refresh) {
        if (refresh) {
            currentPosition = 0;
            mFeaturedTales.clear();
        }
        mFeaturedTales.addAll(tales);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // E.g. 4 tales with more to come gives 5 pages, the last (index 4) being the load page.
        if (!listEnded) {
            return mFeaturedTales.size() + 1;
        } else {
            return mFeaturedTales.size();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page View itself as its key, so identity is the match.
        return view == obj;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is made again on notifyDataSetChanged, so pages show the current follow and
        // like state, and appended tales take the load-more page's place.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {


        View view;
        // The load page exists only at index size and only while the list has not ended.
        if (position == mFeaturedTales.size() && !listEnded) {
            view = mInflater.inflate(R.layout.load_page, container, false);
            view.setTag(position);

            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            LinearLayout loadMoreLyt = (LinearLayout) view.findViewById(R.id.load_more_lyt);
            final TextView loadTextView = (TextView) view.findViewById(R.id.load_text_view);

            if (isLoading) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                loadTextView.setText("loading more tales...");
                // No listener while loading, so repeated taps can't start a second load.
                loadMoreLyt.setOnClickListener(null);
            } else {
                progressBar.setVisibility(View.GONE);
                loadTextView.setText("load more tales");
                loadMoreLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a MainActivity host can load more; in any other context the tap
                        // does nothing.
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).loadMoreFeatured();
                        }
                    }
                });
            }

            // Each page adds itself to the container here and is removed again in destroyItem.
            container.addView(view);

        } else if (position < mFeaturedTales.size()) {


            final Tale tale = mFeaturedTales.get(position);

            view = mInflater.inflate(R.layout.tale_page, container, false);
            view.setTag(position);

            final View dummyView1 = view.findViewById(R.id.dummy_view_1);
            final View dummyView2 = view.findViewById(R.id.dummy_view_2);
            final View dummyView3 = view.findViewById(R.id.dummy_view_3);
            final View dummyView4 = view.findViewById(R.id.dummy_view_4);
            final View dummyView5 = view.findViewById(R.id.dummy_view_5);
            final View dummyView6 = view.findViewById(R.id.dummy_view_6);

            final TextView taleTextView = (TextView) view.findViewById(R.id.tale_text_view);
            TextView topicTextView = (TextView) view.findViewById(R.id.topic_text_view);
            TextView countTextView = (TextView) view.findViewById(R.id.likes_n_comments_count_text_view);


            final TextView identifierTextView = (TextView) view.findViewById(R.id.identifier_text_view);
            TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);
            TextView usernameTextView = (TextView) view.findViewById(R.id.username_text_view);
            final de.hdodenhof.circleimageview.CircleImageView profileImageView = (de.hdodenhof.circleimageview.CircleImageView) view.findViewById(R.id.profile_pic);
            Button followButton = (Button) view.findViewById(R.id.follow_button);

            TextView likedTextView = (TextView) view.findViewById(R.id.liked_text_view);

            ImageView likeImageView = (ImageView) view.findViewById(R.id.like_image_view);

            LinearLayout likeButton = (LinearLayout) view.findViewById(R.id.like_button);
            LinearLayout commentButton = (LinearLayout) view.findViewById(R.id.comment_button);
            LinearLayout shareButton = (LinearLayout) view.findViewById(R.id.share_button);

            RelativeLayout profileLyt = (RelativeLayout) view.findViewById(R.id.profile_lyt);


            // Spacer widths depend on position: the first page hides spacers 1, 3 and 5 and sets
            // 2, 4 and 6 to 12; if it is also the only page of an ended list, all six are hidden.
            // The last page of an ended list hides 2, 4 and 6 and sets 1, 3 and 5 to 12. Every
            // other page, including the last tale before a load page, sets all six to 6. Widths go
            // straight into LayoutParams, so they are pixels. E.g. with 3 tales and listEnded
            // true, index 0 takes the first case, index 2 the second and index 1 the third.
            if (position == 0) {//First
                dummyView1.setVisibility(View.GONE);
                dummyView3.setVisibility(View.GONE);
                dummyView5.setVisibility(View.GONE);

                if (mFeaturedTales.size() == 1 && listEnded) {
                    dummyView2.setVisibility(View.GONE);
                    dummyView4.setVisibility(View.GONE);
                    dummyView6.setVisibility(View.GONE);
                } else {
                    dummyView2.setVisibility(View.VISIBLE);
                    dummyView4.setVisibility(View.VISIBLE);
                    dummyView6.setVisibility(View.VISIBLE);

                    dummyView2.getLayoutParams().width = 12;
                    dummyView4.getLayoutParams().width = 12;
                    dummyView6.getLayoutParams().width = 12;
                }
            } else if (position == mFeaturedTales.size() - 1 && listEnded) {//Last without Load More
                dummyView1.setVisibility(View.VISIBLE);
                dummyView3.setVisibility(View.VISIBLE);
                dummyView5.setVisibility(View.VISIBLE);

                dummyView2.setVisibility(View.GONE);
                dummyView4.setVisibility(View.GONE);
                dummyView6.setVisibility(View.GONE);

                dummyView1.getLayoutParams().width = 12;
                dummyView3.getLayoutParams().width = 12;
                dummyView5.getLayoutParams().width = 12;
            } else {//Others
                dummyView1.setVisibility(View.VISIBLE);
                dummyView3.setVisibility(View.VISIBLE);
                dummyView5.setVisibility(View.VISIBLE);

                dummyView2.setVisibility(View.VISIBLE);
                dummyView4.setVisibility(View.VISIBLE);
                dummyView6.setVisibility(View.VISIBLE);

                dummyView2.getLayoutParams().width = 6;
                dummyView4.getLayoutParams().width = 6;
                dummyView6.getLayoutParams().width = 6;

                dummyView1.getLayoutParams().width = 6;
                dummyView3.getLayoutParams().width = 6;
                dummyView5.getLayoutParams().width = 6;
            }

            // Only FOLLOW gets a listener; FOLLOWED and WAIT clear it, so a pending follow can't
            // be sent twice from a rebuilt page.
            if (tale.followStatus == Tale.FollowStatus.FOLLOW) {
                followButton.setText("+ FOLLOW");
                followButton.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_theme_color));

                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        followUser(tale);
                    }
                });

            } else if (tale.followStatus == Tale.FollowStatus.FOLLOWED) {
                followButton.setText("FOLLOWED");
                followButton.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_gray_color));
                followButton.setOnClickListener(null);

            } else {
                followButton.setText("WAIT..");
                followButton.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_gray_color));

                followButton.setOnClickListener(null);
            }

            profileLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewProfile(tale);
                }
            });

            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tale is passed through IntentHelper rather than as an extra; the
                    // "keyboard" flag is set on the intent itself.
                    Intent commentIntent = new Intent(mContext, CommentsActivity.class);
                    IntentHelper.addObjectForKey(tale, "tale");
                    commentIntent.putExtra("keyboard", true);

                    if (mContext instanceof Activity) {
                        ((Activity) mContext).startActivityForResult(commentIntent, 118);
                    }
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This cast has no instanceof check, unlike the launches, so sharing requires
                    // an Activity context.
                    Utilities.getTracker((Activity) mContext).buttonClicked("Share Tale", "Tale: " + tale.getId());

                    SessionManager mSessionManager = new SessionManager(mContext);

                    String shareBody;
                    // The wording depends on whether the signed-in user wrote the tale; both
                    // messages carry the deep link built by formatting the tale id, encoded with
                    // encodeToBase62, into the deep_link_url string.
                    if (mSessionManager.getUser().getIdToLike().equals(tale.getAuthor())) {
                        shareBody = "Read my tale on #" + mContext.getString(R.string.app_name) + ".\n" +
                                Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                    } else {
                        shareBody = "Found this tale for you on #" + mContext.getResources().getString(R.string.app_name) + "." + "\n" +
                                Utilities.appendUrlForShare(mContext, String.format(mContext.getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(tale.getId())));
                    }

                    Utilities.shareViaSocialMedia(mContext, shareBody, tale, Utilities.takeScreenShot(mContext, tale, false));
                }
            });

            taleTextView.setText(tale.getTale());
            topicTextView.setText("#" + tale.getTopic());

            boolean withName = true;
            // withName is false only for a null or empty author name.
            if (tale.getAuthorName() == null || tale.getAuthorName().equals("")) {
                withName = false;
            }


            if (withName) {
                nameTextView.setText(tale.getAuthorName());
            } else {
                nameTextView.setText(Utilities.capitalizeByWord(tale.getAuthor()));
            }

            usernameTextView.setText("@" + tale.getAuthor());

            // The initial uses a separate fallback that also treats a whitespace-only name as
            // missing, e.g. name " " with author "kim" shows " " as the name but "K" as the
            // initial; if both are blank the initial is empty.
            String title = tale.getAuthorName();
            if (title == null || title.trim().equals("")) {
                title = tale.getAuthor();
            }

            if (title != null && !title.trim().equals(""))
                identifierTextView.setText(title.substring(0, 1).toUpperCase());
            else
                identifierTextView.setText("");

            // Reset before each load so a failed load leaves the letter showing; the callback
            // swaps in the picture only on success.
            identifierTextView.setVisibility(View.VISIBLE);
            profileImageView.setVisibility(View.INVISIBLE);
            Utilities.displayImage(mContext, "https://media-store.example/user/" + tale.getAuthor() + ".jpg", profileImageView, new Utilities.OnLoadingCompleteListener() {
                @Override
                public void onLoadingCompleted(boolean success) {
                    if (success) {
                        identifierTextView.setVisibility(View.INVISIBLE);
                        profileImageView.setVisibility(View.VISIBLE);
                    }
                }
            });

            if (tale.getUserLikedStatus()) {
                likedTextView.setText("Liked");
                likeImageView.setImageResource(R.drawable.liked_ico_white);
            } else {
                likedTextView.setText("Like");
                likeImageView.setImageResource(R.drawable.like_ico_white);
            }

            countTextView.setText(tale.getLikes() + " Likes , " + tale.getCommentsCount() + " Comments");

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // likeIt gets this page's Tale object, so the liked flag and counts shown
                    // reflect that object when pages are rebuilt.
                    tale.likeIt(mContext);
                }
            });

            topicTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreTalesByTopic(tale);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewTaleDetails(tale);
                }
            });

            container.addView(view);

        } else {
            // Reached only for a position outside the pages this adapter builds; it hands the call
            // to the base class.
            view = (View) super.instantiateItem(container, position);
        }

        return view;
    }

    /**
     * The tale is stored in IntentHelper before the Activity check, so with a non-Activity context
     * it is stored but nothing starts.
     */
    private void viewTaleDetails(final Tale tale) {
        Intent taleIntent = new Intent(mContext, TaleActivity.class);
        IntentHelper.addObjectForKey(tale, "tale");

        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(taleIntent, 102);
        }
    }

    /**
     * Passes a one-element list holding the tapped tale together with its topic.
     */
    private void moreTalesByTopic(final Tale tale) {
        Intent moreIntent = new Intent(mContext, MoreTalesActivity.class);
        ArrayList<Tale> tales = new ArrayList<>();
        tales.add(tale);
        IntentHelper.addObjectForKey(tales, "tales");

        moreIntent.putExtra("topic", tale.getTopic());


        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(moreIntent, 103);
        }
    }

    /**
     * Passes the tapped tale in a one-element list plus the author's username and display name,
     * which may be null.
     */
    private void viewProfile(final Tale tale) {
        Intent moreTales = new Intent(mContext, ProfileActivity.class);
        ArrayList<Tale> tales = new ArrayList<>();
        tales.add(tale);
        IntentHelper.addObjectForKey(tales, "tales");

        moreTales.putExtra("username", tale.getAuthor());
        moreTales.putExtra("name", tale.getAuthorName());
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(moreTales, 107);
        }
    }

    /**
     * If the user is logged in, the tale goes to WAIT and pages rebuild before the network call,
     * so the button shows "WAIT.." with no listener. If the user is logged out, LoginActivity
     * opens carrying the author to follow. Only this Tale object's status changes here, not other
     * tales by the same author.
     */
    private void followUser(final Tale tale) {
        SessionManager mSessionManager = new SessionManager(mContext);

        if (mSessionManager.getUser().getLoggedIn()) {
            Utilities.getTracker((Activity) mContext).buttonClicked("Follow", tale.getAuthor());

            tale.followStatus = Tale.FollowStatus.WAIT;
            // refreshTrending follows each status change so a MainActivity host can update along
            // with the pager.
            notifyDataSetChanged();
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).refreshTrending();
            }

            DataManager.followUser(mContext, tale.getAuthor(), true, new DataManager.OnFollowUserCompleteListener() {
                @Override
                public void onFollowUserComplete(boolean success, boolean isFollowed, ServiceException e) {
                    // Success sets FOLLOWED and sends the follow_changed broadcast; failure
                    // returns to FOLLOW without a broadcast. The isFollowed and e arguments are
                    // not read.
                    if (success) {
                        tale.followStatus = Tale.FollowStatus.FOLLOWED;
                        notifyDataSetChanged();
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).refreshTrending();
                        }
                        prepareBroadCast(tale.getAuthor(), true);
                    } else {
                        tale.followStatus = Tale.FollowStatus.FOLLOW;
                        notifyDataSetChanged();
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).refreshTrending();
                        }
                    }
                }
            });
        } else {

            Intent data = new Intent(mContext, LoginActivity.class);
            data.putExtra("from", 110);
            data.putExtra("title", "to follow");
            data.putExtra("to_follow", tale.getAuthor());
            if (mContext instanceof Activity) {
                ((Activity) mContext).startActivityForResult(data, 104);
            }
        }
    }

    /**
     * Sends a broadcast with the action "local_broadcast"; receivers read "type", the followee
     * under "fwe" and the new state under "fwd".
     */
    private void prepareBroadCast(final String followee, final boolean following) {
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "follow_changed");
        intent.putExtra("fwe", followee);
        intent.putExtra("fwd", following);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView done in instantiateItem.
        container.removeView((View) object);
    }

    /**
     * Every tale with this id is updated, not just the first; pages rebuild even when nothing
     * matched.
     */
    public void updateLikes(String taleID, int likes, boolean liked, boolean isLiking) {
        for (Tale tale : mFeaturedTales) {
            if (tale.getId().equals(taleID)) {
                tale.setLikes(likes);
                tale.setUserLiked(liked);
                tale.isLiking = isLiking;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Like updateLikes, it changes every matching tale and always rebuilds.
     */
    public void updateComments(String taleID, int comments) {
        for (Tale tale : mFeaturedTales) {
            if (tale.getId().equals(taleID)) {
                tale.setComments(comments);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by author, so all of that author's tales change together, e.g. following from one
     * page also flips the button on that author's other pages.
     */
    public void updateFollowed(String authorID, boolean followed) {
        for (Tale tale : mFeaturedTales) {
            if (tale.getAuthor().equals(authorID)) {

                if (followed) {
                    tale.followStatus = Tale.FollowStatus.FOLLOWED;
                } else {
                    tale.followStatus = Tale.FollowStatus.FOLLOW;
                }
            }
        }
        notifyDataSetChanged();
    }

}
