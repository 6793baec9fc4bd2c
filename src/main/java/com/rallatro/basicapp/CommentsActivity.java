package com.rallatro.basicapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.rallatro.basicapp.adapters.CommentsAdapter;
import com.rallatro.basicapp.models.Comment;
import com.rallatro.basicapp.models.Tale;

import java.util.ArrayList;

/**
 * The comments of one tale, newest first, in pages of COMMENTS_COUNT, with an input to write a
 * comment or a reply. It gets the tale through IntentHelper under "tale"; the "keyboard" extra
 * opens it with the keyboard up. It passes a "created" result back from the profiles it opens.
 */
public class CommentsActivity extends MyActivity {

    private final static int COMMENTS_COUNT = 10;

    private Tale mTale;
    private ListView mCommentsListView;
    private EditText mCommentEditText;
    private Button mSendButton;

    private CommentsAdapter mCommentsAdapter;
    private ArrayList<String> mCommentIds;
    private boolean mCommentsLoading, hasCreated;
    /**
     * Pages loaded so far; 0 means the next response is the first page.
     */
    private int timesOfReload = 0;
    /**
     * Duplicates dropped across pages (a comment written here shifts the server's list down by
     * one); counted so the page-size check in canLoadMore still sees full pages.
     */
    private int skippedComments;
    /**
     * Comments deleted here shift the server's list up by one each, so the next page's offset is
     * lowered by this count to not miss any.
     */
    private int deletedComments;
    private boolean mNoItemsShown;
    private String mNoItemsMessage = "No comments yet";
    /**
     * The user and comment the next comment replies to; both null for a plain comment.
     */
    private String mRepliedTo, mRepliedToCommentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // The caller must store the tale under "tale" before starting this activity.
        mTale = (Tale) IntentHelper.getObjectForKey("tale");

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("#" + mTale.getTopic() + " - Comments");
        Utilities.getTracker(this).viewShowed("Comments", "Tale: " + mTale.getId());

        mCommentsListView = (ListView) findViewById(R.id.comments_list_view);
        mCommentEditText = (EditText) findViewById(R.id.comment_edit_text);
        mSendButton = (Button) findViewById(R.id.send_button);

        mCommentIds = new ArrayList<>();
        mCommentsAdapter = new CommentsAdapter(this, mTale);
        mCommentsListView.setAdapter(mCommentsAdapter);

        // Only the state part of the soft input mode is set; the manifest's resize mode is kept.
        int adjust = getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        if (getIntent().getBooleanExtra("keyboard", false)) {
            mCommentEditText.requestFocus();
            getWindow().setSoftInputMode(adjust | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            getWindow().setSoftInputMode(adjust | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        mCommentsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // onScroll keeps the latest positions so onScrollStateChanged can tell whether the
            // last row is visible once scrolling stops.
            public int currentScrollState, currentFirstVisibleItem, currentVisibleItemCount, totalItemsCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                if ((this.currentVisibleItemCount + this.currentFirstVisibleItem) == this.totalItemsCount &&
                        currentScrollState == SCROLL_STATE_IDLE) {
                    if (canLoadMore())
                        getComments();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                totalItemsCount = totalItemCount;
            }
        });

        getComments();
    }

    private void getComments() {
        mCommentsLoading = true;
        mCommentsAdapter.setLoading(true, timesOfReload != 0, "Loading comments...");
        DataManager.getComments(this, mTale.getId(), timesOfReload * COMMENTS_COUNT - deletedComments,
                new DataManager.OnGetCommentsCompleteListener() {
            @Override
            public void onGetCommentsComplete(ArrayList<Comment> comments, boolean update, ServiceException ex) {
                mCommentsLoading = false;
                mCommentsAdapter.setLoading(false, false, "");
                mNoItemsShown = false;
                if (ex == null) {
                    ArrayList<Comment> newComments = new ArrayList<>();
                    for (Comment comment : comments) {
                        if (mCommentIds.indexOf(comment.getCommentId()) == -1) {
                            newComments.add(comment);
                            mCommentIds.add(comment.getCommentId());
                        } else skippedComments++;
                    }
                    mCommentsAdapter.addComments(newComments);
                    // An empty page does not advance the offset, so the next scroll asks for the
                    // same page again.
                    if (comments.size() > 0)
                        timesOfReload++;
                    mNoItemsShown = mCommentsAdapter.getCount() == 0;
                    mCommentsAdapter.setNoItems(mNoItemsShown, mNoItemsMessage);
                } else {
                    mCommentsAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    public void retryServices() {
        mCommentsAdapter.setHasError(false, false);
        getComments();
    }

    private boolean canLoadMore() {
        // True only when kept plus skipped comments fill whole pages and the last page was not
        // empty; 10 kept means another page may exist, 7 means the last page was short.
        int loaded = mCommentIds.size() + skippedComments;
        return loaded > 0 && (loaded % COMMENTS_COUNT) == 0 && !mCommentsLoading;
    }

    /**
     * A guest is sent to login with "from" 118 first; onActivityResult then sends the comment
     * still in the input.
     */
    private void sendComment() {
        String text = mCommentEditText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (!mSessionManager.getUser().getLoggedIn()) {
            hideSoftKeyboard();
            Intent data = new Intent(this, LoginActivity.class);
            data.putExtra("from", 118);
            data.putExtra("title", "to comment");
            startActivityForResult(data, 104);
            return;
        }

        Utilities.getTracker(this).buttonClicked("Comment", "Tale: " + mTale.getId());
        Comment comment = new Comment();
        comment.setComment(text);
        comment.setAuthor(mTale.getAuthor());
        comment.setUsername(mSessionManager.getUsername());
        comment.setName(mSessionManager.getName());
        comment.setTaleId(mTale.getId());
        comment.setRepliedTo(mRepliedTo);
        comment.setRepliedToCommentId(mRepliedToCommentId);
        comment.tale = mTale;
        comment.topic = mTale.getTopic();

        // The "no comments" row would otherwise stay below the first comment.
        if (mNoItemsShown) {
            mNoItemsShown = false;
            mCommentsAdapter.notifyCompleted();
        }
        mCommentsAdapter.addNewComment(comment);
        mCommentsListView.setSelection(0);
        comment.createIt(this, mTale);

        mCommentEditText.setText("");
        setReplyTo(null, null);
    }

    /**
     * Called by the adapter's reply button: the next comment sent replies to that user and
     * comment.
     */
    public void reply(String username, String commentId) {
        setReplyTo(username, commentId);
        mCommentEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCommentEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void setReplyTo(String username, String commentId) {
        mRepliedTo = username;
        mRepliedToCommentId = commentId;
        if (username == null) {
            mCommentEditText.setHint(R.string.comment_hint);
        } else {
            mCommentEditText.setHint("Reply to @" + username);
        }
    }

    /**
     * Called by the adapter when a row is tapped.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Called by the adapter once the server deleted a comment; its row is already gone.
     */
    public void commentDeleted() {
        deletedComments++;
        if (mCommentsAdapter.getCount() == 0) {
            mNoItemsShown = true;
            mCommentsAdapter.setNoItems(true, mNoItemsMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 104:
                    if (data.getIntExtra("from", 0) == 118) {
                        // The adapter shows reply buttons only to logged-in users.
                        mCommentsAdapter.notifyDataSetChanged();
                        sendComment();
                    }
                    break;
                case 107:
                    hasCreated = data.getBooleanExtra("created", false);
                    if (hasCreated)
                        finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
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
