package com.rallatro.basicapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import com.rallatro.basicapp.adapters.ProfileAdapter;
import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A user's profile with their tales or liked tales below it. The user comes in the "username"
 * extra (the signed-in user when missing), the display name for the title in "name", and tales
 * already at hand through IntentHelper under "tales". Like the other lists it passes a "created"
 * result back up.
 */
public class ProfileActivity extends MyActivity {

    private static final int PICK_PICTURE = 106;

    private StickyListHeadersListView mListView;
    private ProfileAdapter mProfileAdapter;
    /**
     * The adapter's profile row holds this same instance, so changes to it show on the next redraw.
     */
    private User mUser;
    private String mUserName;
    private ArrayList<String> mTaleIds;
    private int timesOfReload, skippedTales;
    private boolean isTales = true, mTalesLoading, mTalesFailed, mListEnded, hasCreated;
    /**
     * Set while a guest logs in to follow; the follow resumes once the profile is read again.
     */
    private boolean mFollowAfterLogin;
    /**
     * True only between sending our own follow broadcast and receiving it back.
     */
    private boolean followUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mUserName = getIntent().getStringExtra("username");
        if (mUserName == null) {
            mUserName = mSessionManager.getUsername();
        }
        String name = getIntent().getStringExtra("name");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(name != null && !name.trim().isEmpty()
                ? Utilities.capitalizeByWord(name) : "@" + mUserName);

        mUser = new User();
        mUser.isLoading = true;
        mProfileAdapter = new ProfileAdapter(this, mUser);
        mListView = (StickyListHeadersListView) findViewById(R.id.profile_list_view);
        mListView.setAdapter(mProfileAdapter);

        mTaleIds = new ArrayList<>();
        ArrayList<Tale> tales = (ArrayList<Tale>) IntentHelper.getObjectForKey("tales");
        if (tales != null) {
            mProfileAdapter.addNormalTales(tales);
        }

        getProfile();
        getTales();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The next page loads at the end of the list until a short page ends it
                if (firstVisibleItem + visibleItemCount == totalItemCount && timesOfReload > 0
                        && !mTalesLoading && !mTalesFailed && !mListEnded) {
                    getTales();
                }
            }
        });
    }

    public String getUserName() {
        return mUserName;
    }

    private boolean isOwnProfile() {
        return mSessionManager.getUsername().equals(mUserName);
    }

    private void getProfile() {
        DataManager.getProfile(this, mUserName, new DataManager.OnGetProfileCompleteListener() {
            @Override
            public void onGetProfileComplete(User user, boolean update, ServiceException e) {
                if (e == null) {
                    mProfileAdapter.setUser(user);
                    Utilities.getTHTracker(ProfileActivity.this).sendProfileView(user.getId());
                    if (mFollowAfterLogin) {
                        mFollowAfterLogin = false;
                        if (!mUser.getUserFollowed() && !isOwnProfile()) {
                            followUser();
                        }
                    }
                } else {
                    mUser.isLoading = false;
                    mUser.retryFlag = true;
                    mProfileAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Loads the next page of the selected segment: the user's own tales or the tales they liked.
     */
    private void getTales() {
        mTalesLoading = true;
        mProfileAdapter.setLoading(true, timesOfReload != 0, "Fetching Tales...");
        final boolean forTales = isTales;
        if (forTales) {
            DataManager.getUserTales(this, mUserName, timesOfReload * 10,
                    new DataManager.OnGetUserTalesCompleteListener() {
                @Override
                public void onGetUserTalesComplete(ArrayList<Tale> tales, boolean update,
                                                   ServiceException e) {
                    if (forTales == isTales) {
                        showTales(tales, e);
                    }
                }
            });
        } else {
            DataManager.getLikedTales(this, mUserName, timesOfReload * 10,
                    new DataManager.OnGetLikedTalesCompleteListener() {
                @Override
                public void onGetLikedTalesComplete(ArrayList<Tale> tales, boolean update,
                                                    int entries, ServiceException e) {
                    if (forTales == isTales) {
                        showTales(tales, e);
                    }
                }
            });
        }
    }

    private void showTales(ArrayList<Tale> tales, ServiceException e) {
        mTalesLoading = false;
        mProfileAdapter.setLoading(false, false, "");
        mTalesFailed = e != null;
        if (e != null) {
            mProfileAdapter.setHasError(true, timesOfReload != 0);
            return;
        }
        if (timesOfReload == 0) {
            mProfileAdapter.resetList();
            mTaleIds.clear();
            skippedTales = 0;
        }
        ArrayList<Tale> newTales = new ArrayList<>();
        for (Tale tale : tales) {
            if (mTaleIds.indexOf(tale.getId()) == -1) {
                if (isTales) {
                    tale.setAuthor(mUserName);
                }
                newTales.add(tale);
                mTaleIds.add(tale.getId());
            } else {
                skippedTales++;
            }
        }
        mProfileAdapter.addNormalTales(newTales);
        timesOfReload++;
        mListEnded = tales.size() < 10;
        if (mProfileAdapter.getCount() == 1) {
            mProfileAdapter.setNoItems(true, isTales ? "No tales yet" : "No liked tales yet");
        }
    }

    public void segmentChanged(int checkedId) {
        isTales = checkedId == R.id.tales_button;
        timesOfReload = 0;
        mProfileAdapter.resetList();
        mTaleIds.clear();
        getTales();
    }

    public void retryServices() {
        if (mUser.retryFlag) {
            mUser.retryFlag = false;
            mUser.isLoading = true;
            mProfileAdapter.notifyDataSetChanged();
            getProfile();
        }
        if (mTalesFailed) {
            mProfileAdapter.setHasError(false, false);
            getTales();
        }
    }

    /**
     * Authors in this list are opened as profiles; this user's own name just goes back to the top.
     */
    public void clickedAuthor(String username, String name) {
        if (mUserName.equals(username)) {
            mListView.setSelection(0);
        } else {
            Intent profile = new Intent(this, ProfileActivity.class);
            profile.putExtra("username", username);
            profile.putExtra("name", name);
            startActivityForResult(profile, 107);
        }
    }

    public void getFollowers() {
        viewUsers(UsersActivity.VIEW_FOLLOWERS);
    }

    public void getFollowing() {
        viewUsers(UsersActivity.VIEW_FOLLOWING);
    }

    private void viewUsers(int type) {
        Intent users = new Intent(this, UsersActivity.class);
        users.putExtra("type", type);
        users.putExtra("un", mUserName);
        startActivityForResult(users, 108);
    }

    /**
     * A guest is sent to login with "from" 110; onActivityResult then resumes the follow.
     */
    public void followUser() {
        if (mSessionManager.getUser().getLoggedIn()) {
            changeFollow(true);
        } else {
            Intent data = new Intent(this, LoginActivity.class);
            data.putExtra("from", 110);
            data.putExtra("title", "to follow");
            startActivityForResult(data, 104);
        }
    }

    public void unfollowUser() {
        changeFollow(false);
    }

    private void changeFollow(final boolean follow) {
        if (mUser.isUpdating) {
            return;
        }
        mUser.isUpdating = true;
        DataManager.followUser(this, mUserName, follow, new DataManager.OnFollowUserCompleteListener() {
            @Override
            public void onFollowUserComplete(boolean done, boolean update, ServiceException e) {
                mUser.isUpdating = false;
                if (done) {
                    setFollowed(follow);
                    followUpdated = true;
                    Intent intent = new Intent("local_broadcast");
                    intent.putExtra("type", "follow_changed");
                    intent.putExtra("fwe", mUserName);
                    intent.putExtra("fwd", follow);
                    sendBroadcast(intent);
                }
            }
        });
    }

    private void setFollowed(boolean followed) {
        if (mUser.getUserFollowed() != followed) {
            mUser.setUserFollowed(followed);
            mUser.setFollowersCount(mUser.getFollowersCount() + (followed ? 1 : -1));
            mProfileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The menu on another user's profile.
     */
    public void moreButtonPressed() {
        new AlertDialog.Builder(this).setItems(new String[]{"Suggest a topic"},
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                suggestTopic();
            }
        }).show();
    }

    private void suggestTopic() {
        final EditText topicText = new EditText(this);
        topicText.setHint("Topic");
        new AlertDialog.Builder(this).setTitle("Suggest a topic to @" + mUserName).setView(topicText)
                .setPositiveButton("Suggest", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String topic = topicText.getText().toString().trim();
                if (topic.isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Please enter a topic", Toast.LENGTH_SHORT).show();
                    return;
                }
                DataManager.suggestTopic(ProfileActivity.this, mUserName, topic,
                        new DataManager.OnSuggestTopicCompleteListener() {
                    @Override
                    public void onSuggestTopicComplete(boolean done, boolean update, ServiceException e) {
                        if (done) {
                            Toast.makeText(ProfileActivity.this, "Topic suggested", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * 101 edits every field and offers a new picture, 102 adds the location, 103 the link, and 104
     * asks for the name, bio and email the complete-profile banner wants.
     */
    public void editProfile(int type) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_profile, null);
        final EditText nameText = (EditText) contentView.findViewById(R.id.name_edit_text);
        final EditText bioText = (EditText) contentView.findViewById(R.id.bio_edit_text);
        final EditText locationText = (EditText) contentView.findViewById(R.id.location_edit_text);
        final EditText linkText = (EditText) contentView.findViewById(R.id.link_edit_text);
        final EditText emailText = (EditText) contentView.findViewById(R.id.email_edit_text);
        nameText.setText(mUser.getName());
        bioText.setText(mUser.getBio());
        locationText.setText(mUser.getLocation());
        linkText.setText(mUser.getLink());
        emailText.setText(mUser.getEmail());
        int aboutVisibility = type == 101 || type == 104 ? View.VISIBLE : View.GONE;
        nameText.setVisibility(aboutVisibility);
        bioText.setVisibility(aboutVisibility);
        emailText.setVisibility(aboutVisibility);
        locationText.setVisibility(type == 101 || type == 102 ? View.VISIBLE : View.GONE);
        linkText.setVisibility(type == 101 || type == 103 ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(type == 102 ? "Add Location" : type == 103 ? "Add Link"
                        : type == 104 ? "Complete Profile" : "Edit Profile")
                .setView(contentView)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = fieldValue(nameText);
                saveProfile(name == null ? null : name.replaceAll("\\s+", " "), fieldValue(bioText),
                        fieldValue(locationText), fieldValue(linkText), fieldValue(emailText));
            }
        }).setNegativeButton("Cancel", null);
        if (type == 101) {
            builder.setNeutralButton("Change Picture", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    startActivityForResult(pick, PICK_PICTURE);
                }
            });
        }
        builder.show();
    }

    /**
     * A hidden field gives null, which the service leaves unchanged.
     */
    private String fieldValue(EditText editText) {
        return editText.getVisibility() == View.VISIBLE ? editText.getText().toString().trim() : null;
    }

    private void saveProfile(final String name, final String bio, final String location,
                             final String link, final String email) {
        if (email != null && !email.isEmpty() && !Utilities.isValidEmail(email)) {
            Toast.makeText(this, "Please enter a valid email", Toast.LENGTH_SHORT).show();
            return;
        }
        DataManager.editProfile(this, mUserName, name, bio, location, link, email,
                new DataManager.OnEditProfileCompleteListener() {
            @Override
            public void onEditProfileComplete(boolean done, boolean update, ServiceException e) {
                if (done) {
                    if (name != null) {
                        mUser.setName(name);
                        mSessionManager.setName(name);
                    }
                    if (bio != null) {
                        mUser.setBio(bio);
                    }
                    if (location != null) {
                        mUser.setLocation(location);
                    }
                    if (link != null) {
                        mUser.setLink(link);
                    }
                    if (email != null) {
                        mUser.setEmail(email);
                        mSessionManager.setEmail(email);
                    }
                    mProfileAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The picked image is turned upright, cut to its centre square and sent to the place the image
     * token names; the profile then records that it has a picture.
     */
    private void uploadPicture(Uri photoUri) {
        final byte[] data;
        try {
            Bitmap bitmap = Utilities.getCorrectlyOrientedImage(this, photoUri);
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                    (bitmap.getHeight() - side) / 2, side, side);
            File file = new File(getCacheDir(), "dp.jpg");
            if (!Utilities.saveCroppedBitmap(bitmap, file.getPath(), 300, 300, 100 * 1024)) {
                throw new IOException("Picture not saved");
            }
            data = Utilities.getByteArray(Uri.fromFile(file));
        } catch (IOException e) {
            Toast.makeText(this, "Sorry, couldn't read the picture", Toast.LENGTH_SHORT).show();
            return;
        }
        DataManager.getImageToken(this, mUserName, new DataManager.OnGetImageTokenCompleteListener() {
            @Override
            public void onGetImageTokenComplete(String uploadUri, String token, boolean update,
                                                ServiceException e) {
                if (e != null || uploadUri == null) {
                    return;
                }
                DataManager.uploadPhoto(ProfileActivity.this, uploadUri + token, data,
                        new DataManager.OnUploadPhotoCompleteListener() {
                    @Override
                    public void onUploadPhotoComplete(Boolean uploaded, ServiceException e) {
                        if (uploaded) {
                            updateProfilePic();
                        }
                    }
                });
            }
        });
    }

    private void updateProfilePic() {
        DataManager.updateProfilePic(this, mUserName, true, new DataManager.OnEditProfileCompleteListener() {
            @Override
            public void onEditProfileComplete(boolean done, boolean update, ServiceException e) {
                if (done) {
                    mSessionManager.setDisplayRefreshNeeded(true);
                    Intent intent = new Intent("local_broadcast");
                    intent.putExtra("type", "dp_changed");
                    sendBroadcast(intent);
                    Toast.makeText(ProfileActivity.this, "Picture updated", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void handleLocalBroadcast(Intent intent) {
        super.handleLocalBroadcast(intent);
        String type = intent.getStringExtra("type");
        if (type.equals("like_changed")) {
            mProfileAdapter.updateLikes(intent.getStringExtra("tid"), intent.getIntExtra("lks", -1),
                    intent.getBooleanExtra("lkd", false), intent.getBooleanExtra("lkg", false));
        } else if (type.equals("comments_changed")) {
            int comments = intent.getIntExtra("cms", -1);
            if (comments != -1) {
                mProfileAdapter.updateComments(intent.getStringExtra("tid"), comments);
            }
        } else if (type.equals("dp_changed")) {
            mProfileAdapter.notifyDataSetChanged();
        } else if (type.equals("follow_changed")) {
            if (followUpdated) {
                followUpdated = false;
            } else if (mUserName.equals(intent.getStringExtra("fwe"))) {
                setFollowed(intent.getBooleanExtra("fwd", false));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 102:
                case 103:
                case 107:
                case 108:
                case 118:
                    hasCreated = data.getBooleanExtra("created", false);
                    if (hasCreated) {
                        finish();
                    }
                    break;
                case 104:
                    // The profile is read again for the new viewer before the follow resumes, so
                    // a user already followed is not followed twice.
                    if (data.getIntExtra("from", 0) == 110) {
                        mFollowAfterLogin = true;
                        getProfile();
                    }
                    break;
                case PICK_PICTURE:
                    uploadPicture(data.getData());
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        if (!hasCreated) {
            setResult(RESULT_CANCELED, null);
        } else {
            Intent data = new Intent();
            data.putExtra("created", hasCreated);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
