/*
 * Runs a combined registration and login screen: onCreate shows the registration form first, wires
 * text links that swap between the two forms, and binds text watchers and focus handlers that keep
 * the hint line under each field and the submit state of both buttons current. The submit state
 * and the error state live in view tags rather than in View.setEnabled, so the click handlers read
 * a Boolean tag to choose between showing a validation toast and calling DataManager. A successful
 * register or login copies the returned User into the inherited session manager, sets hasLoggedIn,
 * broadcasts a logged-in intent and finishes. The overridden finish then turns hasLoggedIn into
 * the result code returned to the caller.
 */
package com.rallatro.basicapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatro.basicapp.models.User;

/**
 * Registered as the focus listener for the four registration fields only, which is why
 * onFocusChange may cast its view to EditText.
 */
public class LoginActivity extends MyActivity implements View.OnFocusChangeListener{
    public static final String ACTION_LOGIN_SUCCESS = "loginsuccess";

    private TextView mTitleTextView;
    private TextView mLoginTextView;
    private TextView mRegisterTextView;
    private TextView mTermsTextView;
    private ScrollView mRegisterView;
    private ScrollView mLoginView;
    private EditText mUserNameText;
    private EditText mUserNameTextLogin;
    private EditText mPasswordText;
    private EditText mPasswordTextLogin;
    private EditText mNameText;
    private EditText mEmailText;
    private Button mRegisterButton;
    private Button mLoginButton;
    private ProgressDialog mProgressDialog;
    private String mSubtitle;
    private ImageButton mRegisterEyeButton;
    private ImageButton mLoginEyeButton;
    private TextView mUserNameInfoText;
    private TextView mPasswordInfoText;
    private TextView mNameInfoText;
    private TextView mEmailInfoText;

    /**
     * Read from the launching intent's "from" extra and put back into every result that finish
     * returns, whether the user logged in or not.
     */
    private int mFrom;
    /**
     * Set only inside a successful register or login callback; finish reads it to choose RESULT_OK
     * over RESULT_CANCELED.
     */
    private boolean hasLoggedIn;

    /**
     * Default hint lines shown under empty fields; the minimums named here are the ones the
     * watchers and validate test, as more than 2 and more than 5 characters.
     */
    private final String usernameInfo = "* Username should be of 3 - 15 characters";
    private final String passwordInfo = "* Password should be of 6 - 15 characters";
    private final String nameInfo = "* Optional";
    private final String emailInfo = "* Optional: This will be used to recover password";
    /**
     * Last known availability result; it starts true so a name never checked does not block
     * registration, every username edit resets it to true, and both the blur check and the
     * register check set it.
     */
    private boolean isUsernameAvailable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Reports the screen view to the tracker before any view setup.
        Utilities.getTracker(this).viewShowed("Login Screen", "");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        // 101 is used when the launcher supplied no "from" extra; the value is only carried back
        // through finish.
        mFrom = getIntent().getIntExtra("from", 101);
        mSubtitle = getIntent().getStringExtra("title");
        mRegisterEyeButton = (ImageButton) findViewById(R.id.register_eye_button);
        mLoginEyeButton = (ImageButton) findViewById(R.id.login_eye_button);

        mTitleTextView = (TextView) findViewById(R.id.title_text_view);
        mLoginTextView = (TextView) findViewById(R.id.login_text_view);
        mRegisterView = (ScrollView) findViewById(R.id.register_scroll_view);
        mLoginView = (ScrollView) findViewById(R.id.login_scroll_view);
        mRegisterTextView = (TextView) findViewById(R.id.register_text_view);
        mUserNameText = (EditText) findViewById(R.id.user_name_edit_text);
        mUserNameInfoText = (TextView) findViewById(R.id.user_name_info_text_view);
        mUserNameTextLogin = (EditText) findViewById(R.id.login_user_name_edit_text);
        mPasswordInfoText = (TextView) findViewById(R.id.password_info_text_view);
        mPasswordText = (EditText) findViewById(R.id.password_edit_text);
        mPasswordTextLogin = (EditText) findViewById(R.id.login_password_edit_text);
        mNameInfoText = (TextView) findViewById(R.id.name_info_text_view);
        mNameText = (EditText) findViewById(R.id.name_edit_text);
        mEmailInfoText = (TextView) findViewById(R.id.email_info_text_view);
        mEmailText = (EditText) findViewById(R.id.email_edit_text);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mTermsTextView = (TextView) findViewById(R.id.terms_text_view);

        // The buttons stay clickable because setEnable only stores a Boolean tag. The click
        // handlers cast that tag, so it must be set here before any click can arrive.
        setEnable(mRegisterButton, false);
        setEnable(mLoginButton, false);
        // On the info views a true tag means "showing an error". These tags must be non-null
        // before clearInfos runs, because it casts each one to boolean.
        mUserNameInfoText.setTag(false);
        mPasswordInfoText.setTag(false);
        mNameInfoText.setTag(false);
        mEmailInfoText.setTag(false);
        clearInfos();

        // show register view
        mTitleTextView.setText(String.format(getResources().getString(R.string.register_title), mSubtitle));
        // Registration is shown first, and the login form stays hidden until its link below is
        // tapped.
        mRegisterView.setVisibility(View.VISIBLE);
        mLoginView.setVisibility(View.GONE);

        mUserNameText.setOnFocusChangeListener(this);
        mUserNameText.addTextChangedListener(mUsernameTextWatcher);
        mPasswordText.setOnFocusChangeListener(this);
        mPasswordText.addTextChangedListener(mPasswordTextWatcher);
        mNameText.setOnFocusChangeListener(this);
        mNameText.addTextChangedListener(mNameTextWatcher);
        mEmailText.setOnFocusChangeListener(this);
        mEmailText.addTextChangedListener(mEmailTextWatcher);
        // The watchers are attached before this prefill, so setting the email text already runs
        // mEmailTextWatcher, which resets the email error tag and blanks every hint not marked as
        // an error.
        mEmailText.setText(Utilities.getEmailAddress(this));

        mUserNameTextLogin.addTextChangedListener(mLoginUsernameTextWatcher);
        mPasswordTextLogin.addTextChangedListener(mLoginPasswordWatcher);

        // The clickable part is everything after loginInfo. With a 20-character loginInfo, the
        // click span and the white colour span cover index 20 to the end of the converted text,
        // which is the bold, underlined login word.
        String loginInfo = getResources().getString(R.string.login_info) + ", ";
        String login = getResources().getString(R.string.login);
        String loginText = loginInfo + "<b><u>" + login + "</u></b>" + "</font>";
        Spannable spannable = new SpannableString(Html.fromHtml(loginText));

        // Switches to the login form and hides the terms text. It then forces the login eye button
        // into a known state: setting its tag to true and clicking it masks the password and flips
        // the tag back to false.
        ClickableSpan click = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utilities.getTracker(LoginActivity.this).buttonClicked("Login", "hyperlink");
                mTitleTextView.setText(String.format(getResources().getString(R.string.login_title), mSubtitle));
                mRegisterView.setVisibility(View.GONE);
                mLoginView.setVisibility(View.VISIBLE);
                mTermsTextView.setVisibility(View.GONE);
                mLoginEyeButton.setTag(true);
                mLoginEyeButton.performClick();
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span out of the link.
        spannable.setSpan(click, loginInfo.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), loginInfo.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mLoginTextView.setText(spannable, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the text would
        // only be styled.
        mLoginTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Built the same way as the login link; the question mark and space end the plain prefix,
        // so the span starts at the register word.
        String registerInfo = getResources().getString(R.string.register_info) + "? ";
        String register = getResources().getString(R.string.register);
        String registerText = registerInfo + "<b><u>" + register + "</u></b>" + "</font>";
        Spannable spannableReg = new SpannableString(Html.fromHtml(registerText));

        // Mirrors the login link: it shows the registration form and the terms again, and re-masks
        // the registration password with the same set-tag-then-click step.
        ClickableSpan clickReg = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utilities.getTracker(LoginActivity.this).buttonClicked("Register", "hyperlink");
                mTitleTextView.setText(String.format(getResources().getString(R.string.register_title), mSubtitle));
                mRegisterView.setVisibility(View.VISIBLE);
                mLoginView.setVisibility(View.GONE);
                mTermsTextView.setVisibility(View.VISIBLE);
                mRegisterEyeButton.setTag(true);
                mRegisterEyeButton.performClick();
            }
        };
        spannableReg.setSpan(clickReg, registerInfo.length(), spannableReg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableReg.setSpan(new ForegroundColorSpan(Color.WHITE), registerInfo.length(), spannableReg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mRegisterTextView.setText(spannableReg, TextView.BufferType.SPANNABLE);
        mRegisterTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // setting text for terms textview
        final String privacyPolicy = getResources().getString(R.string.privacy_policy);
        final String termsOfService = getResources().getString(R.string.term_of_service);

        // Both names are wrapped in bold tags and inserted into the terms format string. Once
        // Html.fromHtml removes the tags, indexOf can find each name in the plain text.
        String termsText = String.format(getResources().getString(R.string.terms_text), "<b>" + termsOfService + "</b>", "<b>" + privacyPolicy + "</b>");

        Spannable spannableTermsText = new SpannableString(Html.fromHtml(termsText));

        // indexOf returns the first occurrence, so the earliest match of each name gets the link.
        // Each name must appear in the formatted text, because a missing one would give -1 as the
        // span start.
        final int tosStart = spannableTermsText.toString().indexOf(termsOfService);
        final int ppStart = spannableTermsText.toString().indexOf(privacyPolicy);

        // Opens the terms address from resources in whichever app handles ACTION_VIEW for that
        // URI.
        ClickableSpan tosClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utilities.getTracker(LoginActivity.this).buttonClicked("Terms of Service", "hyperlink");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.term_of_service_uri)));
                startActivity(intent);
            }
        };

        // Same pattern as the terms link, using the privacy policy address.
        ClickableSpan ppClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utilities.getTracker(LoginActivity.this).buttonClicked("Privacy Policy", "hyperlink");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacy_policy_uri)));
                startActivity(intent);
            }
        };

        // Each span covers exactly the name's characters, from its start index to that index plus
        // the name's length.
        spannableTermsText.setSpan(tosClick, tosStart, tosStart + termsOfService.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableTermsText.setSpan(ppClick, ppStart, ppStart + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTermsTextView.setText(spannableTermsText, TextView.BufferType.SPANNABLE);
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyBoard();
                // A false tag means a length or availability rule is not met, so validate shows
                // which rule fails instead of calling the server.
                if (!(boolean) mRegisterButton.getTag()) {
                    validate(true);
                } else {
                    // Records the attempt together with the typed username before any server call.
                    Utilities.getTracker(LoginActivity.this).buttonClicked("Register", "User: " + mUserNameText.getText());

                    // Availability is checked again before the user is created, because the name
                    // may have changed since the blur check or may never have been checked.
                    showProgressDialog("Registering...");
                    DataManager.checkUserName(LoginActivity.this,
                            mUserNameText.getText().toString(),
                            new DataManager.OnCheckUserNameCompleteListener() {
                                @Override
                                public void onCheckUserNameComplete(boolean available, boolean update, ServiceException exception) {
                                    // On a failed check DataManager has shown the error; the
                                    // dialog is dismissed, and the user may click again.
                                    if (exception == null) {
                                        isUsernameAvailable = available;
                                        // A taken name turns the hint orange and marks it as an
                                        // error, so clearInfos keeps it. Registration is disabled
                                        // until the username is edited.
                                        if (!available) {
                                            mUserNameInfoText.setTextColor(getResources().getColor(R.color.tale_hunt_orange_color));
                                            mUserNameInfoText.setTag(!available);
                                            mUserNameInfoText.setText("* '" + mUserNameText.getText().toString() + "' is not available");
                                            Toast.makeText(LoginActivity.this,
                                                    "'" + mUserNameText.getText().toString() + "' is not available",
                                                    Toast.LENGTH_SHORT).show();
                                            setEnable(mRegisterButton, false);
                                            hideProgressDialog();
                                        } else {
                                            // Trims the optional name and collapses each run of
                                            // inner whitespace to one space, so "  Ann   Lee " is
                                            // sent as "Ann Lee".
                                            String name = mNameText.getText().toString().trim().replaceAll("\\s+", " ");

                                            DataManager.createUser(LoginActivity.this,
                                                    mUserNameText.getText().toString(),
                                                    mPasswordText.getText().toString(),
                                                    name,
                                                    mEmailText.getText().toString(),
                                                    new DataManager.OnCreateUserCompleteListener() {
                                                        @Override
                                                        public void onCreateUserComplete(User user, boolean update, ServiceException exception) {
                                                            if (exception == null) {
                                                                // Copies the created user into the inherited session
                                                                // manager before the broadcast, so receivers of the
                                                                // logged-in broadcast find the new session already
                                                                // stored.
                                                                mSessionManager.setUserId(user.getId());
                                                                mSessionManager.setUserName(user.getUserName());
                                                                mSessionManager.setName(user.getName());
                                                                mSessionManager.setEmail(user.getEmail());
                                                                mSessionManager.setTalesCount(user.getTalesCount());

                                                                // Must be set before finish is called, because
                                                                // finish reads it to return RESULT_OK along with the
                                                                // caller's from value.
                                                                hasLoggedIn = true;
                                                                sendBroadCast(LoginActivity.this);
                                                                Toast.makeText(LoginActivity.this, "Successfully registered", Toast.LENGTH_SHORT).show();

                                                                // Identifies the user to the tracker and flags the
                                                                // session as updated before the activity closes.
                                                                Utilities.getTracker(LoginActivity.this).setUsername(user.getUserName());
                                                                mSessionManager.setUserUpdated(true);
                                                                finish();
                                                            }
                                                            // Runs whether creation succeeded or failed, so the
                                                            // non-cancelable dialog is dismissed whenever this
                                                            // callback arrives.
                                                            hideProgressDialog();
                                                        }
                                                    });
                                        }
                                    } else {
                                        hideProgressDialog();
                                    }
                                }
                            });
                }

            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyBoard();
                // Login needs only a non-blank username and a non-empty password; any other click
                // goes to validate, which shows a toast.
                if (!(boolean) mLoginButton.getTag()) {
                    validate(false);
                } else {
                    showProgressDialog("Logging in...");
                    Utilities.getTracker(LoginActivity.this).buttonClicked("Login", "User: " + mUserNameTextLogin.getText());

                    DataManager.loginUser(LoginActivity.this,
                            mUserNameTextLogin.getText().toString(),
                            mPasswordTextLogin.getText().toString(),
                            new DataManager.OnLoginUserCompleteListener() {
                                @Override
                                public void onLoginUserComplete(User user, boolean update, ServiceException exception) {
                                    if (exception == null) {
                                        // Same session copy and broadcast as registration, using
                                        // the user returned by the login call.
                                        mSessionManager.setUserId(user.getId());
                                        mSessionManager.setUserName(user.getUserName());
                                        mSessionManager.setName(user.getName());
                                        mSessionManager.setEmail(user.getEmail());
                                        mSessionManager.setTalesCount(user.getTalesCount());

                                        hasLoggedIn = true;
                                        sendBroadCast(LoginActivity.this);
                                        Toast.makeText(LoginActivity.this, "Successfully logged in", Toast.LENGTH_SHORT).show();

                                        Utilities.getTracker(LoginActivity.this).setUsername(user.getUserName());
                                        // Unlike registration, setUserUpdated follows finish here;
                                        // the flag is still written within this same callback.
                                        finish();
                                        mSessionManager.setUserUpdated(true);
                                    }
                                    // Dismissed on both outcomes; when login fails the activity
                                    // stays open with the typed values intact.
                                    hideProgressDialog();
                                }
                            });
                }
            }
        });

        // On the eye buttons a true tag means "password currently shown"; starting false means the
        // first click reveals the password.
        mRegisterEyeButton.setTag(false);
        mLoginEyeButton.setTag(false);
        mRegisterEyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true tag means the text is visible, so this click masks it again; otherwise
                // the password is shown as plain text.
                if ((boolean) mRegisterEyeButton.getTag()) {
                    // hide the password
                    mPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mRegisterEyeButton.setImageResource(R.drawable.ico_eye_open);
                } else {
                    // show the password
                    mPasswordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mRegisterEyeButton.setImageResource(R.drawable.ico_eye_close);
                }
                // The tag is flipped after the view is updated, and the cursor is moved to the end
                // of the password after the transformation changes.
                mRegisterEyeButton.setTag(!(boolean) mRegisterEyeButton.getTag());
                mPasswordText.setSelection(mPasswordText.length());
            }
        });

        mLoginEyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the registration eye button, applied to the login password field.
                if ((boolean) mLoginEyeButton.getTag()) {
                    // hide the password
                    mPasswordTextLogin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mLoginEyeButton.setImageResource(R.drawable.ico_eye_open);
                } else {
                    // show the password
                    mPasswordTextLogin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mLoginEyeButton.setImageResource(R.drawable.ico_eye_close);
                }
                mLoginEyeButton.setTag(!(boolean) mLoginEyeButton.getTag());
                mPasswordTextLogin.setSelection(mPasswordTextLogin.length());
            }
        });
    }

    /**
     * Any edit clears a previous email error by resetting its tag and colour, then blanks every
     * hint not marked as an error. An emptied field shows the optional-email hint again.
     */
    private TextWatcher mEmailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            mEmailInfoText.setTag(false);
            mEmailInfoText.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
            clearInfos();
            if (charSequence.toString().length() == 0) {
                mEmailInfoText.setText(emailInfo);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Editing the username forgets the last availability result and clears its error, because that
     * result applied to the old text.
     */
    private TextWatcher mUsernameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            mUserNameInfoText.setTag(false);
            mUserNameInfoText.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
            clearInfos();
            isUsernameAvailable = true;

            if (charSequence.toString().length() == 0) {
                mUserNameInfoText.setText(usernameInfo);
            }
            // Sets the register tag when the username has at least 3 characters and the
            // registration password at least 6. For example, "abc" with "secret" gives 3 > 2 and 6
            // > 5, so the tag becomes true. Availability is left out of this test because it was
            // just reset to true above.
            setEnable(mRegisterButton,
                    charSequence.toString().length() > 2 && mPasswordText.getText().toString().length() > 5);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            mPasswordInfoText.setTag(false);
            mPasswordInfoText.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
            clearInfos();

            if (charSequence.toString().length() == 0) {
                mPasswordInfoText.setText(passwordInfo);
            }
            // Unlike the username watcher, this test also requires isUsernameAvailable, so typing
            // a password cannot re-enable registration for a name already reported as taken.
            setEnable(mRegisterButton,
                    charSequence.toString().length() > 5 &&
                            mUserNameText.getText().toString().length() > 2 &&
                            isUsernameAvailable);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * The name field is optional, so its edits only manage its own hint and never touch the button
     * state.
     */
    private TextWatcher mNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            mNameInfoText.setTag(false);
            mNameInfoText.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
            clearInfos();

            if (charSequence.toString().length() == 0) {
                mNameInfoText.setText(nameInfo);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mLoginUsernameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The login username is trimmed, so a username of only spaces keeps the login tag
            // false; the password is not trimmed.
            setEnable(mLoginButton,
                    charSequence.toString().trim().length() > 0 && mPasswordTextLogin.getText().toString().length() > 0);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mLoginPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Same rule as the login username watcher, evaluated whenever the password changes.
            setEnable(mLoginButton,
                    charSequence.toString().length() > 0 && mUserNameTextLogin.getText().toString().trim().length() > 0);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Shows a toast for the first rule that fails, in order. For registration the order is
     * username length, password length, then availability; for login it is blank username, then
     * empty password. If every rule passes, no toast is shown.
     */
    private void validate(boolean isReg) {
        if (isReg) {
            if (mUserNameText.getText().toString().length() < 3) {
                Toast.makeText(this, "Username should be of 3 - 15 characters", Toast.LENGTH_SHORT).show();
            } else if (mPasswordText.getText().toString().length() < 6) {
                Toast.makeText(this, "Password should be of 6 - 15 characters", Toast.LENGTH_SHORT).show();
            } else if (!isUsernameAvailable) {
                Toast.makeText(this, "'" + mUserNameText.getText() + "' is not available", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mUserNameTextLogin.getText().toString().trim().length() == 0) {
                Toast.makeText(this, "Username field is empty", Toast.LENGTH_SHORT).show();
            } else if (mPasswordTextLogin.getText().toString().length() == 0) {
                Toast.makeText(this, "Password field is empty", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the keyboard only when an input method is active and some view has focus, because the
     * window token comes from the focused view.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm.isAcceptingText() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Both branches return the from value, but only a finish after login uses RESULT_OK. When from
     * equals 110, the launching intent's to_follow extra is also copied into the result if it is
     * present.
     */
    @Override
    public void finish() {
        if (!hasLoggedIn) {
            Intent data = new Intent();
            data.putExtra("from", mFrom);
            setResult(RESULT_CANCELED, data);
        } else {
            Intent data = new Intent();
            data.putExtra("from", mFrom);
            if (mFrom == 110) {
                String toFollow = getIntent().getStringExtra("to_follow");
                if (toFollow != null) {
                    data.putExtra("to_follow", toFollow);
                }
            }
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the action bar up arrow to back handling, so leaving through it is handled like
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses one dialog per activity and only updates its message. The dialog is not cancelable,
     * so the user cannot dismiss it while a request is pending, and each callback must call
     * hideProgressDialog.
     */
    private void showProgressDialog(String text) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }

        mProgressDialog.setMessage(text);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Stores the enabled state as the button's tag without calling setEnabled, so the button keeps
     * receiving clicks and its click handler chooses between validation and submission.
     */
    private void setEnable(Button button, boolean enable) {
        button.setTag(enable);
    }

    /**
     * Called on every edit and focus change. Hints with a true tag keep their text; the others are
     * set to a single space rather than to empty text.
     */
    private void clearInfos() {
        //  blank out info texts that are not showing an error
        if (!(boolean) mUserNameInfoText.getTag()) {
            mUserNameInfoText.setText(" ");
        }
        if (!(boolean) mPasswordInfoText.getTag()) {
            mPasswordInfoText.setText(" ");
        }
        if (!(boolean) mNameInfoText.getTag()) {
            mNameInfoText.setText(" ");
        }
        if (!(boolean) mEmailInfoText.getTag()) {
            mEmailInfoText.setText(" ");
        }
    }

    /**
     * Sends an ordinary broadcast with action local_broadcast and type logged_in, so any receiver
     * registered for that action learns that a session now exists.
     */
    private void sendBroadCast(Context context) {
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "logged_in");
        context.sendBroadcast(intent);
    }

    @Override
    public void onFocusChange(View view, boolean doesFocus) {
        // clearInfos runs first to blank all non-error hints, so afterwards only the focused
        // field's hint or a field's new error is visible.
        clearInfos();
        // The cast holds because onCreate attaches this listener only to EditTexts.
        EditText inputText = (EditText) view;

        if (doesFocus) {
            //  input text view has focus
            if (inputText.getText().toString().equals("")) {
                //  nothing is written in input box
                if (inputText.equals(mUserNameText)) {
                    //  username input text
                    mUserNameInfoText.setText(usernameInfo);
                } else if (inputText.equals(mPasswordText)) {
                    //  password input text
                    mPasswordInfoText.setText(passwordInfo);
                } else if (inputText.equals(mNameText)) {
                    //  name input text
                    mNameInfoText.setText(nameInfo);
                } else if (inputText.equals(mEmailText)) {
                    //  email input text
                    mEmailInfoText.setText(emailInfo);
                }
            }
        } else {
            //  input text is out of focus
            if (inputText.equals(mUserNameText)) {
                //  username input text
                if (inputText.getText().length() > 2) {
                    //  length is good for username
                    DataManager.checkUserName(LoginActivity.this,
                            mUserNameText.getText().toString(),
                            new DataManager.OnCheckUserNameCompleteListener() {
                                @Override
                                public void onCheckUserNameComplete(boolean available, boolean update, ServiceException exception) {
                                    if (exception == null) {
                                        // The colour and text follow the answer; a taken name gets
                                        // a true tag, so later clearInfos calls keep showing it.
                                        mUserNameInfoText.setTextColor(getResources().getColor(available ? R.color.tale_hunt_theme_color : R.color.tale_hunt_orange_color));
                                        mUserNameInfoText.setTag(!available);
                                        mUserNameInfoText.setText("* '" + mUserNameText.getText().toString() + "' " + (available ? "is available" : "is not available"));
                                        isUsernameAvailable = available;
                                        // Only disables registration; an available name does not
                                        // re-enable it here, which is left to the text watchers.
                                        if (!available) setEnable(mRegisterButton, false);
                                    }
                                }
                            });
                } else if (inputText.getText().length() != 0) {
                    //  length is not enough for username
                    mUserNameInfoText.setTextColor(getResources().getColor(R.color.tale_hunt_orange_color));
                    // For one or two characters, the length rule is shown in orange and marked as
                    // an error; an empty field gets no error.
                    mUserNameInfoText.setText(usernameInfo);
                    mUserNameInfoText.setTag(true);
                }
            } else if (inputText.equals(mPasswordText)) {
                //  password input text
                if ((inputText.getText().length() < 6) && !(inputText.getText().length() == 0)) {
                    //  length is not enough for password
                    mPasswordInfoText.setTextColor(getResources().getColor(R.color.tale_hunt_orange_color));
                    // The length rule is shown as an error for 1 to 5 characters; an empty
                    // password is left without an error.
                    mPasswordInfoText.setText(passwordInfo);
                    mPasswordInfoText.setTag(true);
                }
            } else if (inputText.equals(mEmailText)) {
                //  email input text
                if (!Utilities.isValidEmail(inputText.getText())) {
                    //  email is not valid
                    mEmailInfoText.setTextColor(getResources().getColor(R.color.tale_hunt_orange_color));
                    // Any email the helper rejects is flagged, and the tag keeps the message until
                    // the email watcher clears it on the next edit.
                    mEmailInfoText.setText("* Enter a valid email address");
                    mEmailInfoText.setTag(true);
                }
            }
        }
    }
}
