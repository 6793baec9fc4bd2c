/*
 * Backs a list of users with one list of typed rows, where each row holds a view-type code and a
 * content object: a User for user rows, an Integer count for the others and header rows, and a
 * message String for loading rows. addUsers appends user rows and keeps one others row after them.
 * setLoading, setHasError, setNoItems and setLoadMore each add one status row tracked in
 * notifyRow, first removing the previous one through notifyCompleted. getView inflates a layout
 * per row type once, caches its child views in a ViewHolder tag, then binds content and click
 * handlers that call into UsersActivity for retry and paging and into DataManager for following.
 */
package com.rallatro.basicapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallatro.basicapp.DataManager;
import com.rallatro.basicapp.IntentHelper;
import com.rallatro.basicapp.ProfileActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.ServiceException;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.UsersActivity;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.models.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater mInflater;
	private SessionManager mSessionManager;
	
	/**
	 * Rows in display order; a row's index here is its adapter position and also its item id.
	 */
	private ArrayList<Row> mRows;
	
	/**
	 * Row type codes; ListView uses them to pick recycled views, so each must stay below
	 * MAX_VIEW_TYPES and a new code needs that count raised.
	 */
	private static final int VIEW_TYPE_DEFAULT = 0;
	private static final int VIEW_TYPE_LOADING = 1;
	private static final int VIEW_TYPE_LOAD_MORE = 2;
	private static final int VIEW_TYPE_OTHERS = 3;
	private static final int VIEW_TYPE_NO_ITEMS = 4;
	private static final int VIEW_TYPE_HEADER = 5;
	private static final int VIEW_TYPE_ERROR = 6;
	
	private static final int MAX_VIEW_TYPES = 7;
	
	/**
	 * The one status row added by the status setters, or null; each setter removes the old one
	 * before adding a new one.
	 */
	private Row notifyRow = null;
	/**
	 * The count row appended by the latest addUsers call, kept so the next call can take it out
	 * again.
	 */
	private Row othersRow = null;
	/**
	 * Insert index for status rows not placed at the bottom; it stays 0 in this class, so those
	 * rows go at the head of the list.
	 */
	private int notifyPos = 0;
	
	/**
	 * Chooses the empty-list text, hides follow buttons and labels tracker events.
	 */
	private boolean isSearchResults = false;
	
	public UserAdapter(Context context, boolean isSearchResults){
		
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSessionManager = new SessionManager(mContext);
		mRows = new ArrayList<Row>();
		
		notifyPos = 0;
		
		this.isSearchResults = isSearchResults;
	}
	 
	/**
	 * The old others row is removed before appending so it does not sit above the new users. For
	 * example, a second page of 20 users with others = 5 gives the earlier user rows, the 20 new
	 * ones, then one +5 row. A count of zero or less adds no others row.
	 */
	public void addUsers(ArrayList<User> users, int others){
		
		removeOthersRow();
		
		for(User user : users){
			
			Row row = new Row();
			row.type = VIEW_TYPE_DEFAULT;
			row.content = user;
			
			mRows.add(row);
		}
		
		if(others > 0){
			
			othersRow = new Row();
			othersRow.type = VIEW_TYPE_OTHERS;
			othersRow.content = others;
			
			mRows.add(othersRow);
		}
	}
	
	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int type = getItemViewType(position);
		ViewHolder holder;
		
		// A recycled convertView comes from a row of the same type because getItemViewType drives
		// recycling, so its tag already holds the child views this type needs.
		if (convertView == null) {

			holder = new ViewHolder();

			switch (type) {

			case VIEW_TYPE_HEADER: {

				convertView = mInflater.inflate(R.layout.header_day, null);

				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.title_text);
			}
				break;

			case VIEW_TYPE_DEFAULT:

			// User rows and the others row share one layout; the others row reuses the title and
			// initial views for its label and count.
			case VIEW_TYPE_OTHERS: {

				convertView = mInflater.inflate(R.layout.row_single_like, null);

				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.name_text_view);
				holder.usernameTextView = (TextView) convertView
						.findViewById(R.id.username_text_view);
				holder.identityTextView = (TextView) convertView
						.findViewById(R.id.first_letter);
				holder.profileImageView = (CircleImageView) convertView
						.findViewById(R.id.profile_pic);
				holder.followButton = (Button) convertView
						.findViewById(R.id.follow_button);
			}
				break;

			case VIEW_TYPE_LOADING: {

				convertView = mInflater.inflate(R.layout.row_loading, null);
				
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.loading_text);
			}
				break;
				
			// The error layout needs no child views; the whole row acts as the retry target.
			case VIEW_TYPE_ERROR:{

				convertView = mInflater.inflate(R.layout.row_error, null);
			}
			break;
			
			case VIEW_TYPE_NO_ITEMS:
			case VIEW_TYPE_LOAD_MORE:{
				
				// Empty and load-more rows share the last-cell layout and differ only in the text
				// set during binding.
				convertView = mInflater.inflate(R.layout.row_last_cell, null);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text);
			}
				
			default:
				break;
			}

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		final Row row = (Row) getItem(position);

		switch (type) {
		
		case VIEW_TYPE_LOADING:{
			
			holder.titleTextView.setText((String)row.content);
			
			// The spinner is tinted with the theme colour on every bind.
			holder.progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.tale_hunt_theme_color), PorterDuff.Mode.SRC_IN);
		}
		break;
		
		case VIEW_TYPE_ERROR: {
			
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// The context must be an Activity here and in the other click handlers, since
					// the tracker and startActivityForResult take it by cast.
					Utilities.getTracker((Activity) mContext).buttonClicked("Retry Row", "Retrying failed webservices");
					
					// Retry runs only when the host is UsersActivity; anywhere else the click is
					// only tracked.
					if(mContext instanceof UsersActivity){
						
						((UsersActivity) mContext).retryServices();
					}
				}
			});
		}
		break;
		
		case VIEW_TYPE_HEADER:{
			
			int count = (int) row.content;
			
			holder.titleTextView.setText(count+" people liked your tale");
		}
		break;
		
		case VIEW_TYPE_NO_ITEMS:{
			
			if(!isSearchResults){
				
				holder.titleTextView.setText("No likes yet. Share tale with friends.");
			}
			else{
				
				holder.titleTextView.setText("No such users!");
			}
			
			holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_gray_color));
		}
		break;
			
		case VIEW_TYPE_DEFAULT: {
			
			final User user = (User) row.content;
			String name = user.getName();
			
			// A null or blank display name falls back to the username, so a blank name with
			// username "sam" shows the initial "S".
			if(name == null || name.trim().equals("")){
				
				name = user.getUserName();
			}
			
			// Guards substring against an empty name.
			if(name.length() > 0){
				
				holder.identityTextView.setText(name.substring(0, 1).toUpperCase());
			}
			
			// The letter placeholder shows until the image loader reports success, so a failed
			// load leaves the letter visible. Both visibilities are reset on every bind because
			// the view may be recycled.
			holder.identityTextView.setVisibility(View.VISIBLE);
			holder.profileImageView.setVisibility(View.INVISIBLE);
			
			// Final copy so the load callback can reach this row's views.
			final ViewHolder holder1 = holder;
			
			Utilities.displayImage(mContext, "https://media-store.example/user/" + user.getUserName() + ".jpg", holder.profileImageView, new Utilities.OnLoadingCompleteListener() {
				
				@Override
				public void onLoadingCompleted(boolean success) {
					
					if(success){
						
						holder1.identityTextView.setVisibility(View.INVISIBLE);
						holder1.profileImageView.setVisibility(View.VISIBLE);
					}
				}
			});
			
			// The follow button starts hidden and is shown only for other users when logged in and
			// not in search results.
			holder.followButton.setVisibility(View.GONE);
			
			// A row whose username matches the session user's getIdToLike is the current user: it
			// gets the "( You )" suffix and never a follow button.
			if(mSessionManager.getUser().getIdToLike().equals(user.getUserName())){
				
				name = Utilities.capitalizeByWord(name)+" ( You )";
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Utilities.getTracker((Activity) mContext).buttonClicked("User Row", "User from "+(isSearchResults? "Search results": "Users")+": "+user.getUserName());

						Intent moreTales = new Intent(mContext, ProfileActivity.class);

						// An empty list is stored under "tales" before the profile opens. Request
						// code 107 lets the host activity recognise the result.
						IntentHelper.addObjectForKey(new ArrayList<>(), "tales");

						moreTales.putExtra("username", user.getUserName());
						moreTales.putExtra("name", user.getName());

						((Activity) mContext).startActivityForResult(moreTales, 107);
					}
				});
			}
			else{
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Utilities.getTracker((Activity) mContext).buttonClicked("User Row", "User from "+(isSearchResults? "Search results": "My tale details(liked)")+": "+user.getUserName());

						Intent moreTales = new Intent(mContext, ProfileActivity.class);

						IntentHelper.addObjectForKey(new ArrayList<>(), "tales");

						moreTales.putExtra("username", user.getUserName());
						moreTales.putExtra("name", user.getName());

						((Activity) mContext).startActivityForResult(moreTales, 107);
					}
				});
				
				if(mSessionManager.getUser().getLoggedIn() && !isSearchResults){
					
					holder.followButton.setVisibility(View.VISIBLE);
					
					// isUpdating is checked before the followed flag, so during a request the
					// button already reads FOLLOWING.
					if(user.isUpdating){
						
						holder.followButton.setText("FOLLOWING");
						holder.followButton.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_medium_gray_color));
					}
					else if(user.getUserFollowed()){
						
						holder.followButton.setText("FOLLOWED");
						holder.followButton.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_gray_color));
					}
					else{
						
						holder.followButton.setText("+ FOLLOW");
						holder.followButton.setTextColor(mContext.getResources().getColor(R.color.tale_hunt_theme_color));
					}
					
					// The listener is removed while a request is running or once the user is
					// followed, so a second tap cannot send another follow. Recycled views require
					// it to be set or cleared on every bind.
					if(user.isUpdating || user.getUserFollowed()){
						
						holder.followButton.setOnClickListener(null);
					}
					else{
						
						holder.followButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								followUser(user);
							}
						});
					}
				}
			}
			
			holder.titleTextView.setText(Utilities.capitalizeByWord(name));
			holder.usernameTextView.setText("@"+user.getUserName());
		}
			break;

		case VIEW_TYPE_OTHERS: {
			
			int count = (int) row.content;
			
			holder.titleTextView.setText("Others");
			
			// The others row has no username, only the "+count" badge in the initial view.
			holder.usernameTextView.setVisibility(View.GONE);
			
			holder.identityTextView.setText("+"+count);
			holder.identityTextView.setTextSize(16);
		}
			break;
			
		case VIEW_TYPE_LOAD_MORE:{
			
			holder.titleTextView.setText("Load More");
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The load-more row is removed before the next page is requested.
					notifyCompleted();
					
					if(mContext instanceof UsersActivity){
						
						((UsersActivity) mContext).loadMore();
					}
				}
			});
		}
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Marks the user as updating and redraws at once, so the button reads FOLLOWING with no
	 * listener, then asks DataManager to follow. The callback clears isUpdating either way. On
	 * success it marks the user followed and, under UsersActivity, broadcasts the change; on
	 * failure the button returns to + FOLLOW. A logged-out session does nothing.
	 */
	public void followUser(final User user){
		
		if(mSessionManager.getUser().getLoggedIn()){
			
			Utilities.getTracker((Activity) mContext).buttonClicked("Follow", user.getUserName());
			
			user.isUpdating = true;
			
			this.notifyDataSetChanged();
			
			DataManager.followUser(mContext, user.getUserName(), true, new DataManager.OnFollowUserCompleteListener() {
				
				@Override
				public void onFollowUserComplete(boolean success, boolean followed,
						ServiceException e) {
					
					user.isUpdating = false;
					
					if(success){
						
						user.setUserFollowed(true);
						
						if(mContext instanceof UsersActivity){
							
							((UsersActivity) mContext).prepareBroadCast(user.getUserName(), true);
						}
					}
					
					notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Sets the status on the first user row whose username matches, then stops; rows of other
	 * types are skipped by the instanceof check. The list is redrawn even when nothing matched.
	 */
	public void updateFollowStatus(String username, boolean status){
		
		for(Row row : mRows){
			
			if(!(row.content instanceof User)){
				
				continue;
			}
			
			User user = (User) row.content;
			
			if(user.getUserName().equals(username)){
				
				user.setUserFollowed(status);
				break;
			}
		}
		
		notifyDataSetChanged();
	}

	/**
	 * Types come straight from each row, which is what lets getView trust the holder on a recycled
	 * view.
	 */
	public int getItemViewType(int position) {
		Row row = (Row) getItem(position);
		return row.type;
	}

	@Override
	public int getViewTypeCount() {
		// Must stay greater than the largest type code.
		return MAX_VIEW_TYPES;
	}

	private class Row{
		public int type;
		public Object content; 
	}
	
	 private class ViewHolder {
	        public TextView titleTextView;
	        public TextView usernameTextView;
	        public TextView identityTextView;
	        public CircleImageView profileImageView;
	        public Button followButton;
	        
	        public ProgressBar progressBar;
	 }
	 
	 /**
	  * Row does not override equals, so indexOf and remove match this exact object. Resetting to
	  * null makes a second call a no-op.
	  */
	 private void removeOthersRow(){
		 
		 if(othersRow != null){
			 
			 if(mRows.indexOf(othersRow) != -1){
				 
				 mRows.remove(othersRow);
			 }	
			 
			 othersRow = null;
		 }
	 }
	 
	 /**
	  * With value false this only clears the current status row. bottom chooses between appending
	  * and inserting at notifyPos.
	  */
	 public void setHasError(boolean value, boolean bottom){
			
			notifyCompleted();
			
			if(value){
				
				notifyRow = new Row();
				notifyRow.type = VIEW_TYPE_ERROR;
				
				if(bottom)
					mRows.add(notifyRow);
				else
					mRows.add(notifyPos, notifyRow);
				notifyDataSetChanged();
			}
		}
	 
	 /**
	  * The empty row is always appended after any existing rows.
	  */
	 public void setNoItems(boolean value){
			
			notifyCompleted();
			
			if(value){
				
				notifyRow = new Row();
				notifyRow.type = VIEW_TYPE_NO_ITEMS;
				
				mRows.add(notifyRow);
				notifyDataSetChanged();
			}
		}
	 
	 /**
	  * Unlike the other setters this always adds its row.
	  */
	 public void setLoadMore(){
			
			notifyCompleted();
			
			notifyRow = new Row();
			notifyRow.type = VIEW_TYPE_LOAD_MORE;
			
			mRows.add(notifyRow);
			notifyDataSetChanged();	
		}
	 
	 /**
	  * message becomes the loading row's content and is shown as its text.
	  */
	 public void setLoading(boolean value, boolean bottom, String message){
			
			notifyCompleted();
			
			if(value){
				
				notifyRow = new Row();
				notifyRow.type = VIEW_TYPE_LOADING;
				notifyRow.content = message;
				
				if(bottom)
					mRows.add(notifyRow);
				else
					mRows.add(notifyPos, notifyRow);
				notifyDataSetChanged();
			}
		}
	 
	 /**
	  * Clears whichever status row is tracked and redraws even when nothing was removed.
	  */
	 public void notifyCompleted(){
			
			if(notifyRow != null && (mRows.indexOf(notifyRow) != -1)){
				
				mRows.remove(notifyRow);
			}
			
			this.notifyDataSetChanged();
			notifyRow = null;
		}
	 
	 /**
	  * notifyRow and othersRow keep their references, but the indexOf checks in notifyCompleted
	  * and removeOthersRow make a later removal skip rows that are already gone.
	  */
	 public void resetList(){
			
			if(mRows != null){
				
				mRows.clear();
			}
			
			this.notifyDataSetChanged();
		}
}
