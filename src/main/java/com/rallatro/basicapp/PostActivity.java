/*
 * Lets the user write a new tale or change the text of an existing one, and hands the result back
 * to the calling screen. onCreate reads the topic and suggester extras and a Tale passed through
 * IntentHelper under "tale". Edit mode needs both that tale and the "isEdit" extra. Two text
 * watchers enable the post button only while both fields hold non-blank text. A new tale is only
 * built here and returned through finish(). An edit goes to DataManager.editTale first. The
 * hasAdded and hasEdited flags, set just before finishing, decide whether the result is RESULT_OK
 * or RESULT_CANCELED.
 */
package com.rallatro.basicapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatro.basicapp.models.Tale;
import com.rallatro.basicapp.models.User;

import java.util.Random;

public class PostActivity extends MyActivity {

    private static final String kTopic = "tp";
    private static final String kSugUsername = "su";
    private static final String kSugName = "sn";

    private ImageButton mCloseButton;
    private Button mPostButton;
    private EditText mTaleText;
    private TextView mCharacterCountText;
    private EditText mTopicText;
    /**
     * Read only in finish() to choose the result; each is set true just before a finish() call on
     * success.
     */
    private boolean hasAdded, hasEdited;
    private String mTopic, mSugUsername, mSugName;
    private boolean isEdit;
    private Tale mTale;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        mTaleText = (EditText) findViewById(R.id.tale_edit_text);
        mTopicText = (EditText) findViewById(R.id.topic_edit_text);
        mCharacterCountText = (TextView) findViewById(R.id.character_count_text);
        mPostButton = (Button) findViewById(R.id.post_button);
        mCloseButton = (ImageButton) findViewById(R.id.close_button);

        mTopic = getIntent().getStringExtra(kTopic);
        mTale = (Tale) IntentHelper.getObjectForKey("tale");
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        // Edit mode is dropped when no tale was passed, so the later mTale.getTopic() and
        // getTale() calls only run on a non-null tale.
        if (mTale == null) {
            isEdit = false;
        }
        mSugUsername = getIntent().getStringExtra(kSugUsername);
        mSugName = getIntent().getStringExtra(kSugName);

        if (mTopic != null) {
            mTopicText.setText(mTopic);
        }

        // Runs after the topic prefill, so in edit mode the tale's own topic replaces any topic
        // extra.
        if (isEdit) {
            mTopicText.setText(mTale.getTopic());
            mTaleText.setText(mTale.getTale());
            // The topic is locked because the edit request sends only the tale text and id.
            mTopicText.setEnabled(false);
        }

        // Shows the characters left out of 250; an edited tale of 40 characters starts at 210.
        mCharacterCountText.setText("" + (250 - mTaleText.getText().length()));

        String[] examples = getResources().getStringArray(R.array.example_topics);
        Random r = new Random();
        int Low = 0;
        int High = examples.length;
        // Picks an index from 0 to length-1; Random.nextInt throws if example_topics is empty, so
        // the array must hold at least one entry.
        int index = r.nextInt(High - Low) + Low;

        mTopicText.setHint("eg: " + examples[index]);

        // The watchers are attached after the fields are filled, so even a prefilled edit keeps
        // the button disabled until the user types in one of the fields.
        enablePostButton(false);

        Utilities.getTracker(this).viewShowed("Post tale screen", "User: " + mSessionManager.getUsername());

        mTaleText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                // Only this field's watcher updates the counter; topic changes leave it alone.
                mCharacterCountText.setText("" + (250 - s.length()));

                boolean enablePostButton = true;
                // Enables posting only when both the topic and the tale are non-empty after
                // trimming, so text of only spaces keeps the button disabled.
                if ((mTopicText.getText().toString() == null) || (mTopicText.getText().toString().trim().equals("")) || (s.toString() == null) || (s.toString().trim().equals(""))) {
                    enablePostButton = false;
                }

                enablePostButton(enablePostButton);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mTopicText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                boolean enablePostButton = true;
                // Same check with the fields swapped, so a change in either field re-evaluates
                // both.
                if ((mTaleText.getText().toString() == null) || (mTaleText.getText().toString().trim().equals("")) || (s.toString() == null) || (s.toString().trim().equals(""))) {
                    enablePostButton = false;
                }

                enablePostButton(enablePostButton);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // Goes through onBackPressed so hasAdded is cleared
                                                // and the screen closes as cancelled.
                                                onBackPressed();
                                            }
                                        }
        );

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utilities.getTracker(PostActivity.this).buttonClicked("Post", "User: " + mSessionManager.getUsername());

                // The click checks the tale first and then the topic, so a toast names whichever
                // field is blank.
                if ((mTaleText.getText().toString() != null) && (!mTaleText.getText().toString().trim().equals(""))) {

                    if ((mTopicText.getText().toString() != null) && (!mTopicText.getText().toString().trim().equals(""))) {

                        User user = mSessionManager.getUser();

                        if (!isEdit) {

                            // The id is empty and no service is called here; the tale reaches the
                            // caller only through finish().
                            mTale = new Tale("", user.getUserName(), user.getName(), mTaleText.getText().toString(), mTopicText.getText().toString());

                            // Keep the suggester only if the suggested topic was left unchanged
                            if (mTopic != null) {
                                // The comparison is exact: a suggested topic "Rain" left as "Rain"
                                // keeps the suggester, but "Rain " or "rain" does not.
                                if ((mSugUsername != null) && (mTopicText.getText().toString().equals(mTopic))) {
                                    mTale.setSugUsername(mSugUsername);
                                    mTale.setSugName(mSugName);
                                }
                            }

                            hasAdded = true;
                            mSessionManager.setWelcomeUserStatus(true);
                            // With hasAdded set, finish() stores mTale under "new_tale" and
                            // returns RESULT_OK.
                            finish();

                        } else {

                            // The dialog is not cancelable, so it blocks input until the edit
                            // callback hides it.
                            showProgressDialog("Updating tale...");

                            DataManager.editTale(PostActivity.this, mTaleText.getText().toString(), mTale.getId(), user.getUserName(), new DataManager.OnEditTaleCompleteListener() {
                                @Override
                                public void onEditTaleComplete(boolean status, boolean hasReached, ServiceException error) {

                                    hideProgressDialog();

                                    // When error is non-null DataManager has shown it, and the
                                    // screen stays open with the dialog already hidden.
                                    if (error == null) {
                                        if (status) {

                                            // The held Tale takes the new text only after the
                                            // service reports success.
                                            mTale.setTale(mTaleText.getText().toString());
                                            hasEdited = true;
                                            finish();

                                        } else {
                                            // A false status with no error leaves the screen open
                                            // so the user can try again.
                                            Toast.makeText(PostActivity.this, "Sorry, something went wrong!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }

                    } else {
                        Toast.makeText(PostActivity.this, "Please enter a topic to post", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PostActivity.this, "Please enter a tale to post", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Creates the dialog once and reuses it, updating only its message on later calls.
     */
    private void showProgressDialog(String message) {

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(PostActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * A disabled button is drawn at half opacity as well as made unclickable.
     */
    private void enablePostButton(boolean status) {
        mPostButton.setEnabled(status);
        if (!status) {
            mPostButton.setAlpha(0.5f);
        } else {
            mPostButton.setAlpha(1.0f);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity; with hasAdded false and hasEdited still
        // false, finish() reports RESULT_CANCELED.
        hasAdded = false;
        super.onBackPressed();
    }

    @Override
    public void finish() {

        if (hasAdded || hasEdited) {

            // A successful edit returns only a "hasEdited" extra. Otherwise a new tale was added,
            // so it is passed under "new_tale" and the intent carries no extras.
            if (isEdit && hasEdited) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("hasEdited", hasEdited);
                setResult(RESULT_OK, returnIntent);
            } else {
                Intent returnIntent = new Intent();
                IntentHelper.addObjectForKey(mTale, "new_tale");
                setResult(RESULT_OK, returnIntent);
            }

        } else {
            setResult(RESULT_CANCELED, null);
        }
        super.finish();
    }

}
