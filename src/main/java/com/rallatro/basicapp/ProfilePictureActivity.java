/*
 * Shows a user's profile picture loaded from an image URL built from the "un" extra. The screen
 * closes with a toast if loading fails, and close() finishes it on demand.
 */
package com.rallatro.basicapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class ProfilePictureActivity extends MyActivity {
	
	private ImageView mProfileImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_picture);
		
		mProfileImageView = (ImageView)findViewById(R.id.profile_pic);
		
		String username=getIntent().getStringExtra("un");
		// A missing or blank username loads nothing and leaves the screen open with an empty
		// image.
		if(username!=null&&!username.trim().isEmpty()){
			
			Utilities.displayImage(ProfilePictureActivity.this, "https://images.example/user/"+username+".jpg", mProfileImageView, new Utilities.OnLoadingCompleteListener() {
				@Override
				public void onLoadingCompleted(boolean status) {
					// Only failure is handled; on success the image stays shown.
					if(!status){
						Toast.makeText(ProfilePictureActivity.this, "Sorry, couldn't load display picture", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			});
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the menu is empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The View argument is unused; the method only closes the screen.
	 */
	public void close(View v) {
		finish();
	}

}
