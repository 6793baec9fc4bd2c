/*
 * Shows the help tips as swipeable pages. onCreateView loads the help_messages string array, sizes
 * a pager adapter from it and binds a circle indicator to the pager. Each page is a
 * HelpTipFragment that looks up its own tip by position in the same array, so the page count and
 * the tip texts stay in step. A tip that mentions the support address gets a tappable span,
 * running from that address to the end of the text, which opens an email chooser. Attaching
 * records "Help" as MainActivity's previous section title.
 */
package com.rallatro.basicapp.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.Utilities;
import com.viewpagerindicator.CirclePageIndicator;

public class HelpFragment extends MyFragment {

    private HelpPagerAdapter mAdapter;

    private ViewPager mPager;

    private CirclePageIndicator mIndicator;

    private String[] mHelpTips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        // The array must be loaded before the adapter is attached, because getCount reads its
        // length; an empty array gives a pager with no pages.
        mHelpTips = getActivity().getResources().getStringArray(R.array.help_messages);
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        mAdapter = new HelpPagerAdapter(getChildFragmentManager());

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mPager.setAdapter(mAdapter);
        // The indicator is bound after the adapter is set, so it can read the page count from the
        // pager.
        mIndicator.setViewPager(mPager);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // The static title is set before super.onAttach, so it already names this section while
        // attachment proceeds.
        MainActivity.PREVIOUS_SECTION_TITLE = "Help";
        super.onAttach(activity);
    }

    private class HelpPagerAdapter extends FragmentPagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only its index; the page resolves its tip text from resources itself.
            return new HelpTipFragment(position);
        }

        @Override
        public int getCount() {
            return mHelpTips.length;
        }
    }

    /**
     * One tip page. The fragment manager takes only public static fragment classes, so it reads
     * the tips from the resources itself.
     */
    public static class HelpTipFragment extends Fragment {

        private int mPosition;

        private static final String KEY_CONTENT = "HelpTipFragment:Content";

        /** The fragment manager recreates the page with this constructor; the position is in the arguments. */
        public HelpTipFragment() {
        }

        public HelpTipFragment(int position) {
            Bundle args = new Bundle();
            args.putInt(KEY_CONTENT, position);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The position comes from the arguments bundle that the one-argument constructor
            // writes under KEY_CONTENT.
            mPosition = getArguments().getInt(KEY_CONTENT);
            // A restored instance takes its position from the saved state, overriding the
            // arguments.
            if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
                mPosition = savedInstanceState.getInt(KEY_CONTENT);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is inflated without a parent, so layout parameters on the root of
            // view_help_tip are not resolved against a container.
            View convertView = inflater.inflate(R.layout.view_help_tip, null);
            this.prepareView(convertView);
            return convertView;
        }

        private void prepareView(View convertView) {
            TextView helpTip = (TextView) convertView.findViewById(R.id.help_tip_text);
            if (helpTip != null) {
                // mPosition must be a valid index into help_messages; it is, because the adapter's
                // page count is that array's length.
                String mText = getResources().getStringArray(R.array.help_messages)[mPosition];
                helpTip.setText(mText);
                // Only tips that contain the support address get the clickable span; every other
                // tip keeps the plain text set just above.
                if(mText.indexOf("support@storyapp.example") != -1){
                    ClickableSpan click = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Utilities.getTracker(getActivity()).buttonClicked("Send Mail", "hyperlink: " + "support@storyapp.example");
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("message/rfc822");
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@storyapp.example" });
                            SessionManager sessionManager = new SessionManager(getActivity());
                            // The subject carries the current user's getIdToLike value, read from
                            // a new SessionManager at the time of the click.
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Asked by " + sessionManager.getUser().getIdToLike());

                            try {
                                // The chooser lists the apps that handle message/rfc822. If no app
                                // can handle it, startActivity throws and a toast is shown
                                // instead.
                                startActivity(Intent.createChooser(sendIntent, "Send mail via."));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }

                        }
                    };
                    Spannable spannable = new SpannableString(mText);
                    // Both spans run from where the address starts to the end of the tip, so any
                    // text after the address is also clickable and white. Example: if the address
                    // starts at index 40 of a 70-character tip, characters 40 to 69 are covered.
                    spannable.setSpan(click, mText.indexOf("support@storyapp.example"), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(
                            new ForegroundColorSpan(Color.WHITE),
                            mText.indexOf("support@storyapp.example"), spannable.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    helpTip.setText(spannable, TextView.BufferType.SPANNABLE);
                    // LinkMovementMethod routes taps to the ClickableSpan; without it the span
                    // would not respond.
                    helpTip.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The position is saved here so that onCreate can restore it when the page is
            // recreated.
            outState.putInt(KEY_CONTENT, mPosition);
        }
    }
}
