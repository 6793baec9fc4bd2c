/*
 * Shows a share prompt for a Tale that IntentHelper holds under "tl", and reports the choice to
 * the caller through the activity result. The close and share buttons both end in finish, which
 * builds the share text, deep link and screenshot URI only when share was pressed.
 */
package com.rallatro.basicapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.rallatro.basicapp.models.Tale;

public class ShareActivity extends MyActivity {

    private ImageButton closeButton;
    private Button shareButton;
    /**
     * Chooses the result in finish; it stays false for close and back, which also call finish.
     */
    private boolean shareClicked;

    private Tale mTale;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // The tale is read once and used by both the click handler and finish.
        mTale = (Tale) IntentHelper.getObjectForKey("tl");

        closeButton = (ImageButton) findViewById(R.id.close_button);
        shareButton = (Button) findViewById(R.id.share_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareClicked = false;
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utilities.getTracker(ShareActivity.this).buttonClicked("Share Now", "From Share Screen, Tale:"+mTale.getId());

                shareClicked = true;
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Every exit passes through here, so the flag alone picks between a cancelled and an OK
        // result.
        if(!shareClicked) {
            setResult(RESULT_CANCELED, null);
        } else {
            Intent intent = new Intent();
            String share_text = "Read my latest tale on #"+getResources().getString(R.string.app_name)+".\n"
                    + Utilities.appendUrlForShare(this, String.format(getResources().getString(R.string.deep_link_url), Utilities.encodeToBase62(mTale.getId())));
            String share_uri = Utilities.takeScreenShot(this, mTale, false).toString();
            intent.putExtra("share", share_text);
            intent.putExtra("uri", share_uri);

            // The tale is handed back through IntentHelper under "tale", alongside the text and
            // URI extras.
            IntentHelper.addObjectForKey(mTale, "tale");
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }
}
