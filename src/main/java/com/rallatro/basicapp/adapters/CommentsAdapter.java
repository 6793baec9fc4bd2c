/*
 * Backs a list view with a mixed list of rows: comments, thread summaries, and single status rows
 * for loading, error or no items. Callers fill it through addComments, addThreads and
 * addNewComment. They switch status rows with setLoading, setHasError and setNoItems, each of
 * which first drops the previous status row through notifyCompleted, so these methods keep at most
 * one status row in the list. getView inflates one layout per row type, caches its widgets in a
 * ViewHolder tag, and binds the row's content, passing taps to the hosting CommentsActivity or
 * ThreadsActivity when the context is one. Deleting a comment removes its row and lowers the
 * tale's count at once, broadcasts the count, and restores both if the server call fails.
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
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatro.basicapp.CommentsActivity;
import com.rallatro.basicapp.DataManager;
import com.rallatro.basicapp.IntentHelper;
import com.rallatro.basicapp.ProfileActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.ServiceException;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.ThreadsActivity;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.models.Comment;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class CommentsAdapter extends BaseAdapter
{
	/**
	 * Rows in display order. The content depends on type: a Comment for default and thread rows,
	 * the message String for loading and no-items rows, and nothing for error rows.
	 */
	private ArrayList<Row> mRows;

	private Context mContext;

	/**
	 * The status row this adapter last inserted, or null when none is tracked; notifyCompleted
	 * removes it and clears this field.
	 */
	private Row notifyRow = null;

	/**
	 * Insertion index for non-paginated loading rows and for error rows not placed at the bottom.
	 * It stays 0 in the shown code, so those rows go to the top.
	 */
	private int loaderPosition;

	private Tale mTale;

	private LayoutInflater mInflater;

	private SessionManager mSessionManager;

	/**
	 * View type values must run from 0 to MAX_VIEW_TYPES - 1, because the list view uses them as
	 * indexes into its recycling pools.
	 */
	private static final int VIEW_TYPE_DEFAULT = 0;

	private static final int VIEW_TYPE_THREADS = 1;

	private static final int VIEW_TYPE_LOADING = 2;

	private static final int VIEW_TYPE_ERROR = 3;

	private static final int VIEW_TYPE_NO_ITEMS = 4;

	/**
	 * Must equal the number of view type constants above, which is five.
	 */
	private static final int MAX_VIEW_TYPES = 5;

	/**
	 * One list entry: type picks the layout and binding branch in getView, and content carries
	 * that row's payload.
	 */
	private static class Row
	{
		public int type;
		public Object content;
		public int identity;
		public boolean failedCreating;
	}

	/**
	 * The click handlers cast the context to Activity, so the adapter must be created with an
	 * Activity context.
	 */
	public CommentsAdapter(Context ctx, Tale tale)
	{
		mContext = ctx;
		loaderPosition = 0;
		mTale = tale;
		mSessionManager = new SessionManager(ctx);
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRows = new ArrayList<Row>();
	}

	@Override
	public int getCount()
	{
		return mRows.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is only the position, so ids shift whenever a row is inserted at the top or
		// removed.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		Row r = (Row) this.getItem(position);
		return r.type;
	}

	@Override
	public int getViewTypeCount()
	{
		return MAX_VIEW_TYPES;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		View view = null;
		int type = this.getItemViewType(position);
		ViewHolder holder = new ViewHolder();

		// A recycled view always matches this row's type because getItemViewType separates the
		// types. Its tagged holder therefore already has the fields this branch needs.
		if (convertView == null)
		{
			switch (type)
			{
				case VIEW_TYPE_DEFAULT:

					view = mInflater.inflate(R.layout.row_comment, null);
					holder.commentTextView = (TextView) view.findViewById(R.id.comment_text_view);
					holder.authorTextView = (TextView) view.findViewById(R.id.author_text_view);
					holder.timeSinceTextView = (TextView) view.findViewById(R.id.time_text_view);
					holder.replyButton = (LinearLayout) view.findViewById(R.id.reply_button);
					holder.retryButton = (LinearLayout) view.findViewById(R.id.retry_button);
					holder.deleteButton = (LinearLayout) view.findViewById(R.id.delete_button);
					holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
					holder.identifierTextView = (TextView) view.findViewById(R.id.identifier_text_view);
					holder.authorNameTextView = (TextView) view.findViewById(R.id.author_name_text_view);
					holder.authorLayout = (LinearLayout) view.findViewById(R.id.author_lyt);
					holder.profileImageView = (CircleImageView) view.findViewById(R.id.profile_pic);

					break;
				case VIEW_TYPE_THREADS:
					view = mInflater.inflate(R.layout.row_thread, null);
					holder.commentTextView = (TextView) view.findViewById(R.id.thread_text_view);
					holder.timeSinceTextView = (TextView) view.findViewById(R.id.time_since_text_view);
					holder.identifierTextView = (TextView) view.findViewById(R.id.identifier_text_view);
					holder.profileImageView = (CircleImageView) view.findViewById(R.id.profile_pic);

					break;
				case VIEW_TYPE_LOADING:
					view = mInflater.inflate(R.layout.row_loading, null);
					holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
					holder.titleTextView = (TextView) view.findViewById(R.id.loading_text);
					break;

				case VIEW_TYPE_ERROR:
					view = mInflater.inflate(R.layout.row_error, null);
					break;

				case VIEW_TYPE_NO_ITEMS:
					view = mInflater.inflate(R.layout.row_last_cell, null);
					holder.titleTextView = (TextView) view.findViewById(R.id.title_text);
					break;

				// Not reached for rows built by this adapter, since every row gets one of the five
				// types handled above.
				default:
					view = mInflater.inflate(R.layout.row_single_tale, null);
					break;
			}
			// The holder rides on the view so later recycled calls skip the findViewById lookups.
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		final Row r = (Row) this.getItem(position);

		switch (type)
		{
			case VIEW_TYPE_DEFAULT:

				final Comment comment = (Comment) r.content;

				// A reply gets a clickable "@user" prefix. For example, repliedTo "sam" and text
				// "hi" give "@sam hi", with the span covering characters 0 to 4.
				if( comment.getRepliedTo() != null && ! comment.getRepliedTo().trim().isEmpty() )
				{
					String userName = "@" + comment.getRepliedTo();
					String myComment = userName + " " + comment.getComment();
					Spannable spannable = new SpannableString(myComment);
					ClickableSpan click_span = new ClickableSpan(){
						@Override
						public void onClick(View widget) {
							// Taps are ignored while the comment is still being sent.
							if(! comment.isCreating )
							{
								Utilities.getTracker((Activity) mContext).buttonClicked(
										"User clicked",
										"Hyperlink User: " + comment.getRepliedTo());
								Intent moreTales = new Intent(mContext, ProfileActivity.class);
								// An empty tale list is stored under "tales" before the profile
								// screen opens, with request code 107.
								IntentHelper.addObjectForKey(new ArrayList<Tale>(), "tales");
								moreTales.putExtra("username", comment.getRepliedTo());
								((Activity)mContext).startActivityForResult(moreTales, 107);
							}
						}

						@Override
						public void updateDrawState(TextPaint ds) {// override updateDrawState
							super.updateDrawState(ds);
							ds.setUnderlineText(false); // set to false to remove underline
							ds.setColor(mContext.getResources().getColor(R.color.tale_hunt_theme_color));
						}
					};
					spannable.setSpan(click_span, 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					holder.commentTextView.setText(spannable, TextView.BufferType.SPANNABLE);
					// Without LinkMovementMethod the ClickableSpan would draw but never receive
					// taps.
					holder.commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
				{
					holder.commentTextView.setText(comment.getComment());
				}

				holder.authorTextView.setText("@" + comment.getUsername());
				holder.timeSinceTextView.setText(Utilities.timeSince(comment.getCreatedTime()));

				// The display name falls back to the username. Its first letter, upper-cased,
				// stands in for the avatar, so "maria" shows "M", and a blank name shows nothing.
				String name = comment.getName();
				if( name == null || name.trim().equals("") ) {
					name = comment.getUsername();
				}

				if( name == null || name.trim().equals("") ) {
					holder.identifierTextView.setText("");
				}
				else {
					holder.identifierTextView.setText(name.substring(0,1).toUpperCase());
				}

				// Visibility is reset on every bind because a recycled view may still show the
				// previous user's picture. The callback swaps to the picture only once it loads.
				holder.profileImageView.setVisibility(View.INVISIBLE);
				holder.identifierTextView.setVisibility(View.VISIBLE);

				final String url = "https://images.example/user/" + comment.getUsername() + ".jpg";
				final ViewHolder finalHolder = holder;
				Utilities.displayImage(mContext,url,holder.profileImageView,new Utilities.OnLoadingCompleteListener() {
					@Override
					public void onLoadingCompleted(boolean isSuccess) {
						if( isSuccess ) {
							finalHolder.identifierTextView.setVisibility(View.INVISIBLE);
							finalHolder.profileImageView.setVisibility(View.VISIBLE);
						}
					}
				});

				holder.authorNameTextView.setText(Utilities.capitalizeByWord(name));

				// The buttons follow the comment's state. While creating, only the spinner shows;
				// when failed, retry and delete show; otherwise reply shows, but only for a
				// logged-in user.
				if (comment.isCreating) {
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.retryButton.setVisibility(View.GONE);
					holder.deleteButton.setVisibility(View.GONE);
					holder.replyButton.setVisibility(View.GONE);
				} else if (comment.isFailed) {
					holder.progressBar.setVisibility(View.GONE);
					holder.retryButton.setVisibility(View.VISIBLE);
					holder.deleteButton.setVisibility(View.VISIBLE);
					holder.replyButton.setVisibility(View.GONE);
				} else {
					holder.progressBar.setVisibility(View.GONE);
					holder.retryButton.setVisibility(View.GONE);
					holder.deleteButton.setVisibility(View.GONE);
					holder.replyButton.setVisibility(mSessionManager.getUser().getLoggedIn() ? View.VISIBLE : View.GONE);
				}

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if( mContext instanceof CommentsActivity ) {
							((CommentsActivity)mContext).hideSoftKeyboard();
						}
					}
				});

				holder.retryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Retry resends the comment only while it is marked failed. Its progress
						// comes back through the onUpdateListener set below.
						if( comment.isFailed ) {
							comment.createIt(mContext,mTale);
						}
					}
				});

				holder.deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (comment.isFailed) {
							// Removes the row itself, as the list may have shifted since this
							// row was drawn.
							mRows.remove(r);
							notifyDataSetChanged();
						}
					}
				});

				holder.replyButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if( mContext instanceof CommentsActivity ) {
							((CommentsActivity)mContext).reply(comment.getUsername(),comment.getCommentId());
						}
					}
				});

				holder.authorLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if(! comment.isCreating) {
							Utilities.getTracker((Activity) mContext).buttonClicked(
									"Author clicked",
									"Author: " + comment.getUsername());
							Intent moreTales = new Intent(mContext, ProfileActivity.class);
							IntentHelper.addObjectForKey(new ArrayList<Tale>(), "tales");
							moreTales.putExtra("username", comment.getUsername());
							moreTales.putExtra("name", comment.getName());
							((Activity)mContext).startActivityForResult(moreTales, 107);
						}
					}
				});

				// Reassigned on every bind, so whichever row last showed this comment refreshes
				// the whole list when the comment's state changes.
				comment.onUpdateListener = new Comment.OnUpdate() {

					@Override
					public void onUpdateRequired() {
						notifyDataSetChanged();
					}
				};

				view.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {

						if( mContext instanceof CommentsActivity ) {
							((CommentsActivity)mContext).hideSoftKeyboard();
						}

						// The long-press menu is offered only for comments that have finished
						// sending.
						if (!comment.isCreating && !comment.isFailed) {
							final User user = mSessionManager.getUser();
							Utilities.getTracker((Activity) mContext).trackEvent("Long Press to delete", "Comment: " + comment.getCommentId());

							CharSequence[] options;

							// Only the comment's writer or the tale's author gets "Delete". The
							// option order matters because the dialog reports the chosen index,
							// which is matched as 0 or 1 below.
							if (user.getUserName().equals(comment.getUsername()) || user.getUserName().equals(mTale.getAuthor())) {
								options = new CharSequence[]{"Copy Comment", "Delete"};
							} else {
								options = new CharSequence[]{"Copy Comment"};
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("");

							builder.setItems(options, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int action) {
									if( action == 0 ) {
										// Copy comment
										ClipboardManager clipboard = (ClipboardManager)
												mContext.getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText("Copied Comment", comment.getComment());
										clipboard.setPrimaryClip(clip);
									}

									else if( action == 1 ) {
										// Delete
										if (user.getUserName().equals(comment.getUsername()) || user.getUserName().equals(mTale.getAuthor()) ) {
											// The index is taken before removal so a failed delete
											// can put the row back in place.
											final int index = mRows.indexOf(r);
											mRows.remove(r);
											// The count is lowered before the server answers, so
											// other screens see the change at once through the
											// broadcast.
											mTale.setComments(mTale.getCommentsCount()-1);
											notifyDataSetChanged();
											sendBroadCast();
											// Tells the server whether the tale's author, rather
											// than the comment's writer, is deleting.
											boolean isAuthor = user.getUserName().equals(mTale.getAuthor());
											DataManager.deleteComment(mContext, comment.getCommentId(), mTale.getId(), user.getUserName(), isAuthor, new DataManager.OnDeleteCommentCompleteListener() {

												@Override
												public void onDeleteCommentComplete(boolean value, boolean exists, ServiceException exception) {
													if (exception != null ) {
														// On failure the same row object goes back to its
														// old place, or last if the list shrank meanwhile
														// (unless it was already gone), and the count is
														// restored, and the broadcast is sent again so
														// listeners see the restored count.
														if (index != -1) {
															mRows.add(Math.min(index, mRows.size()), r);
														}
														mTale.setComments(mTale.getCommentsCount() + 1);
														notifyDataSetChanged();
														sendBroadCast();
													}
													else {
														// On success only tracking, the activity callback
														// and a toast remain, since the row and count were
														// already updated.
														Utilities.getTracker((Activity) mContext).trackEvent("Deleted", "Comment: " + comment.getCommentId());
														if( mContext instanceof CommentsActivity ) {
															((CommentsActivity)mContext).commentDeleted();
														}
														Toast.makeText(mContext,"Deleted!",Toast.LENGTH_SHORT).show();
													}
												}
											});
										}
									}

								}
							});

							builder.show();
						}

						// Returning true consumes the long press, so the plain click listener does
						// not also fire.
						return true;
					}
				});


				break;
			case VIEW_TYPE_THREADS:

				final Comment thread = (Comment) r.content;

				if( thread.getRepliedTo() != null && ! thread.getRepliedTo().trim().isEmpty() )
				{
					// Builds HTML for Html.fromHtml. Every user-supplied part is HTML-encoded, so
					// the only markup is the literal <i>. For example: You replied to your own
					// comment: "<i>text</i>".
					String myComment = "";
					if( thread.getUsername().equals( mSessionManager.getUsername() ) ) {
						myComment += "You";
					}
					else {
						if( thread.getName() != null && ! thread.getName().trim().isEmpty() ) {
							myComment += TextUtils.htmlEncode(Utilities.capitalizeByWord(thread.getName()));
						}
						else {
							// Reply summaries use the capitalized username without "@", while
							// tale-comment summaries below use "@" plus the raw username.
							myComment += TextUtils.htmlEncode(Utilities.capitalizeByWord(thread.getUsername()));
						}
					}

					myComment += " replied to ";
					if( thread.getRepliedTo().equals( mSessionManager.getUsername() ) ) {
						myComment += "your";

						if( thread.getUsername().equals( mSessionManager.getUsername() ) ) {
							myComment += " own";
						}
					}
					else {
						myComment += "@" + TextUtils.htmlEncode(thread.getRepliedTo()) + "'s";
					}

					myComment += " comment: ";

					// Comments longer than 30 characters are cut to their first 30 plus "...". A
					// 30-character comment is shown whole.
					if( thread.getComment().length() > 30 ) {
						myComment += "\"<i>" + TextUtils.htmlEncode(thread.getComment().substring(0,30)) + "...</i>\"";
					}
					else {
						myComment += "\"<i>" + TextUtils.htmlEncode(thread.getComment()) + "</i>\"";
					}
					holder.commentTextView.setText(Html.fromHtml(myComment));
				}
				else
				{
					String myComment = "";
					if( thread.getUsername().equals( mSessionManager.getUsername() ) ) {
						myComment += "You";
					}
					else {
						if( thread.getName() != null && ! thread.getName().trim().isEmpty() ) {
							myComment += TextUtils.htmlEncode(Utilities.capitalizeByWord(thread.getName()));
						}
						else {
							myComment += "@" + TextUtils.htmlEncode(thread.getUsername());
						}
					}

					myComment += " commented on ";
					if( thread.getAuthor().equals( mSessionManager.getUsername() ) ) {
						myComment += "your";
						if( thread.getUsername().equals( mSessionManager.getUsername() ) ) {
							myComment += " own";
						}
					}
					else {
						myComment += "@" + TextUtils.htmlEncode(thread.getAuthor()) + "'s";
					}

					myComment += " tale: ";

					// Longer than 40 characters keeps only the first 39. A 45-character comment
					// shows 39 characters plus "...", while one of exactly 40 is shown whole.
					if( thread.getComment().length() > 40 ) {
						myComment += "\"<i>" + TextUtils.htmlEncode(thread.getComment().substring(0,39)) + "...</i>\"";
					}
					else {
						myComment += "\"<i>" + TextUtils.htmlEncode(thread.getComment()) + "</i>\"";
					}
					holder.commentTextView.setText(Html.fromHtml(myComment));
				}
				holder.timeSinceTextView.setText(Utilities.timeSince(thread.getCreatedTime()));

				String name1 = thread.getName();
				if( name1 == null || name1.trim().equals("") ) {
					name1 = thread.getUsername();
				}

				if( name1 == null || name1.trim().equals("") ) {
					holder.identifierTextView.setText("");
				}
				else {
					holder.identifierTextView.setText(name1.substring(0,1).toUpperCase());
				}

				holder.profileImageView.setVisibility(View.INVISIBLE);
				holder.identifierTextView.setVisibility(View.VISIBLE);

				final String url1 = "https://images.example/user/" + thread.getUsername() + ".jpg";
				final ViewHolder holder1 = holder;
				Utilities.displayImage(mContext,url1,holder.profileImageView,new Utilities.OnLoadingCompleteListener() {
					@Override
					public void onLoadingCompleted(boolean isSuccess) {
						if( isSuccess ) {
							holder1.identifierTextView.setVisibility(View.INVISIBLE);
							holder1.profileImageView.setVisibility(View.VISIBLE);
						}
					}
				});
				// Tapping a thread opens its tale, but only when hosted by ThreadsActivity.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if( mContext instanceof ThreadsActivity ) {
							((ThreadsActivity)mContext).openTalePage(thread);
						}
					}
				});

				break;

			case VIEW_TYPE_LOADING:

				holder.titleTextView.setText((String) r.content);
				// Tints the spinner with the theme color. This runs on every bind, including for
				// recycled views.
				holder.progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.tale_hunt_theme_color), PorterDuff.Mode.SRC_IN);
				break;

			case VIEW_TYPE_ERROR:

				// Tapping the error row asks whichever known host activity is showing it to rerun
				// its failed requests.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Utilities.getTracker((Activity) mContext).buttonClicked("Retry Row", "Retrying failed webservices");
						if (mContext instanceof CommentsActivity) {
							((CommentsActivity) mContext).retryServices();
						}
						else if (mContext instanceof ThreadsActivity) {
							((ThreadsActivity) mContext).retryServices();
						}
					}
				});

				break;

			case VIEW_TYPE_NO_ITEMS:

				holder.titleTextView.setText((String) r.content);
				holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_gray_color));

				// An empty listener makes the row consume taps without doing anything.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Do nothing
					}
				});

				break;

			default:

				break;
		}

		return view;
	}

	/**
	 * Tells other screens the tale's new comment count, keyed by tale id, through
	 * Context.sendBroadcast.
	 */
	private void sendBroadCast() {
		Intent dashboardIntent = new Intent("local_broadcast");
		dashboardIntent.putExtra("type","comments_changed");
		dashboardIntent.putExtra("tid",mTale.getId());
		dashboardIntent.putExtra("cms",mTale.getCommentsCount());
		mContext.sendBroadcast(dashboardIntent);
	}

	/**
	 * Always removes the current status row first. Passing false simply clears it; true adds an
	 * error row at the bottom or at loaderPosition.
	 */
	public void setHasError(boolean value, boolean setOnBottom)
	{
		notifyCompleted();

		if (value)
		{
			notifyRow = new Row();
			notifyRow.type = VIEW_TYPE_ERROR;

			if (setOnBottom)
			{
				mRows.add(notifyRow);
			}
			else
			{
				mRows.add(loaderPosition, notifyRow);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * paginate places the loading row after the existing rows, for loading more. Otherwise it goes
	 * at loaderPosition, which is the top.
	 */
	public void setLoading(boolean value, boolean paginate, String message)
	{
		notifyCompleted();

		if (value)
		{
			notifyRow = new Row();
			notifyRow.type = VIEW_TYPE_LOADING;
			notifyRow.content = message;

			if (paginate)
			{
				mRows.add(notifyRow);
			}
			else
			{
				mRows.add(loaderPosition, notifyRow);
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * The no-items row is always appended at the bottom.
	 */
	public void setNoItems(boolean value, String message)
	{
		notifyCompleted();

		if (value)
		{
			notifyRow = new Row();
			notifyRow.type = VIEW_TYPE_NO_ITEMS;
			notifyRow.content = message;
			mRows.add(notifyRow);
			notifyDataSetChanged();
		}
	}

	/**
	 * Calls notifyDataSetChanged even when nothing was removed. The indexOf check covers a status
	 * row already dropped by resetList or a delete.
	 */
	public void notifyCompleted()
	{
		// Remove the error, loading or no-items row if set
		if (notifyRow != null)
		{
			if (mRows.indexOf(notifyRow) != -1)
			{
				mRows.remove(notifyRow);
			}
		}

		notifyDataSetChanged();
		notifyRow = null;
	}

	/**
	 * Rows are appended after everything present, so a status row still in the list stays above
	 * them. Call notifyCompleted first to drop it.
	 */
	public void addComments(ArrayList<Comment> comments)
	{
		Iterator<Comment> iterator = comments.iterator();
		Row row;
		Comment comment;

		while (iterator.hasNext())
		{
			comment = iterator.next();
			row = new Row();
			row.type = VIEW_TYPE_DEFAULT;
			row.content = comment;
			mRows.add(row);
		}

		notifyDataSetChanged();
	}

	/**
	 * Same as addComments, but the rows use the thread summary layout.
	 */
	public void addThreads(ArrayList<Comment> comments)
	{
		Iterator<Comment> iterator = comments.iterator();
		Row row;
		Comment comment;

		while (iterator.hasNext())
		{
			comment = iterator.next();
			row = new Row();
			row.type = VIEW_TYPE_THREADS;
			row.content = comment;
			mRows.add(row);
		}

		notifyDataSetChanged();
	}

	/**
	 * A newly posted comment goes to index 0, above any loading row at the top.
	 */
	public void addNewComment(Comment comment)
	{
		Row row = new Row();
		row.type = VIEW_TYPE_DEFAULT;
		row.content = comment;
		mRows.add(0, row);

		notifyDataSetChanged();
	}

	/**
	 * notifyRow is not cleared here. A later notifyCompleted finds it absent through indexOf and
	 * just resets the field.
	 */
	public void resetList()
	{
		mRows.clear();
		notifyDataSetChanged();
	}

	/**
	 * Each layout fills only the fields its getView branch looks up; the rest stay null for that
	 * view.
	 */
	private static class ViewHolder {

		public TextView commentTextView;

		public TextView authorTextView;

		public TextView timeSinceTextView;

		public ProgressBar progressBar;

		public LinearLayout retryButton;

		public LinearLayout deleteButton;

		public LinearLayout replyButton;

		/**
		 * Shows the first letter of the name until the picture loads.
		 */
		public TextView identifierTextView; // Shows the first letter of the name until the picture loads

		public TextView authorNameTextView;

		public LinearLayout authorLayout;

		public CircleImageView profileImageView;

		public TextView titleTextView;
	}

}
