/*
 * Static helpers that the app's screens call directly. They cover server timestamps and relative
 * date labels, network and device checks, messages for ServiceException codes, image loading,
 * rotating and resizing, screenshot-based sharing, and a positional codec over the DIGITS
 * alphabet. All members are static. The only mutable state is SHOWN_UPDATE_SCREEN, which
 * handleErrors shares across callers. Timestamps go through convertToDate before displayDate,
 * timeSince and isRecentTales use them. The share dialog from shareViaSocialMedia may call
 * takeScreenShot again for a square image, and appendUrlForShare tags links through
 * encodeToBase62.
 */
package com.rallatro.basicapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatro.basicapp.adapters.ShareAdapter;
import com.rallatro.basicapp.models.Tale;
import com.norbenex.Analytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Utilities {
    /**
     * Pattern for server timestamps. The 'Z' is quoted as a literal, so the text carries no zone
     * and convertToDate has to set UTC itself.
     */
    public static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Twelve-hour detail pattern with weekday, day, month, year and an AM/PM marker.
     */
    public static final String TALE_DETAIL_FORMAT = "EEE, dd MMM yyyy hh:mm a";
    /**
     * Patterns chosen by displayDate: the full date when the year differs, month and day within
     * the year, and the bare weekday after the word "Last".
     */
    public static final String YEAR_FORMAT = "EEE, MMM dd, yyyy";
    public static final String MONTH_FORMAT = "EEEE, MMM dd";
    public static final String WEEK_FORMAT = "EEEE";

    /**
     * Matches only non-empty strings made entirely of ASCII letters and digits.
     */
    public static final String REGEXP = "^[0-9A-Za-z]+$";

    /**
     * Digit alphabet for encodeToBase62 and decodeFromBase62. A character's index here is its
     * digit value, so reordering it changes every encoded id and stops earlier ones decoding to
     * the same number.
     */
    public static final String DIGITS = "abcdefpA123wqrst56789xlmnoIJGBCDEFyz0HuvVWXYZOPQRSTU4gKLMNhijk";

    /**
     * Process-wide flag so the 410 update screen opens once while it is up, even when several
     * requests fail together; UpdateActivity clears it when it goes.
     */
    public static boolean SHOWN_UPDATE_SCREEN = false;

    /**
     * Radix of the codec, equal to the alphabet length, so every remainder from division indexes a
     * valid character.
     */
    public static final BigInteger BASE = BigInteger.valueOf(DIGITS.length());

    /**
     * Fired by handleErrors after its toast is shown; the 410 path never fires it.
     */
    public static interface OnErrorHandleListener {
        void onErrorHandleComplete();
    }

    /**
     * Receives whether displayImage's first load succeeded.
     */
    public static interface OnLoadingCompleteListener {
        void onLoadingCompleted(boolean success);
    }

    /**
     * Code 301 shows a dialog that the back key cannot dismiss, and its only button opens the
     * store listing. Every other code just shows a short connectivity toast.
     */
    public static void handleError(final Context context, ServiceException e) {
        if (e.getCode() == 301) {
            AlertDialog.Builder alert;

            alert = new AlertDialog.Builder(context)
                    .setTitle("Update to continue")
                    .setMessage("A new version is available. Please update to continue.")
                    .setPositiveButton("Update",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.taleapp"));
                                    context.startActivity(intent);
                                }
                            }
                    ).setCancelable(false);

            alert.show();
        } else {
            Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the mobile network first, then wifi, and returns true only when one of them reports
     * CONNECTED; other transports count as offline. Any exception, such as a missing service, is
     * printed and the method returns false.
     */
    public static boolean checkInternetConnection(Context _activity) {
        boolean status = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)_activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                } else {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * The cast works only when App is the application class; any other class throws
     * ClassCastException. getTHTracker below relies on the same cast.
     */
    public static Analytics getTracker(Activity _activity) {
        return ((App) _activity.getApplication()).getTracker();
    }

    public static Analytics getTHTracker(Activity _activity) {
        return ((App) _activity.getApplication()).getTHTracker();
    }

    /**
     * Returns the screen size in pixels.
     */
    public static Point sizeOfScreen(Context context) {

        // Read fresh on every call, so a rotation is reflected. takeScreenShot uses x as its width
        // limit, and getCorrectlyOrientedImage uses x and y as its size limits.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Point size = new Point();
        size.x = width;
        size.y = height;

        return size;
    }

    /**
     * Treats uri as a package name. Only a NameNotFoundException from the lookup makes the result
     * false.
     */
    public static boolean appInstalled(Context ctx, String uri) {
        PackageManager packageManager = ctx.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Parses in UTC. On a ParseException the trace is printed and the time at the call is
     * returned, so a bad timestamp reads as now rather than null. A null timeStamp is not caught
     * here.
     */
    public static Date convertToDate(String timeStamp, String formatString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date convertedDate = new Date();

        try {
            convertedDate = dateFormat.parse(timeStamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertedDate;
    }

    /**
     * Formats in the device's default time zone, while convertToDate parses in UTC, so a round
     * trip shows the local clock time.
     */
    public static String convertToString(Date convertedDate, String formatString) {

        SimpleDateFormat postFormater = new SimpleDateFormat(formatString);

        String newDateStr = postFormater.format(convertedDate);

        return newDateStr;
    }

    /**
     * Rounds the current local time to the nearest half hour and returns seconds since midnight.
     * Minutes 0–14 of each half round down and 15–29 round up. For example, 10:44 gives mod 14 and
     * moves back to 10:30, returning (10*60+30)*60 = 37800. At 23:50 the time rolls to 00:00 of
     * the next day and the result is 0.
     */
    public static long getNearestHalfHour() {
        Calendar calendar = Calendar.getInstance();
        int unroundedMinutes = calendar.get(Calendar.MINUTE);
        int mod = unroundedMinutes % 30;
        calendar.add(Calendar.MINUTE, mod < 15 ? -mod : (30 - mod));
        long value = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60;
        return value;
    }

    /**
     * Labels previousTime against currentTime, or against now when currentTime is null. Both
     * calendars use the default zone after the UTC parse, and the branches are tested in order, so
     * the first match decides the label.
     */
    public static String displayDate(String previousTime, String currentTime) {
        Calendar calender = Calendar.getInstance();
        if (currentTime != null)
            calender.setTime(Utilities.convertToDate(currentTime, Utilities.ISO_FORMAT));
        Date date = Utilities.convertToDate(previousTime, Utilities.ISO_FORMAT);
        String dateString;
        Calendar calender_ = Calendar.getInstance();
        calender_.setTime(date);

        // Year is compared first, so Dec 31 seen on Jan 1 gets the full YEAR_FORMAT date, not
        // "Yesterday".
        if ((calender.get(Calendar.YEAR)) != (calender_.get(Calendar.YEAR))) {
            dateString = Utilities.convertToString(date, Utilities.YEAR_FORMAT);
        } else if (calender.get(Calendar.DAY_OF_YEAR) < calender_.get(Calendar.DAY_OF_YEAR)) {
            dateString = Utilities.convertToString(date, Utilities.MONTH_FORMAT);
        } else if (calender.get(Calendar.DAY_OF_YEAR) == calender_.get(Calendar.DAY_OF_YEAR)) {
            dateString = "Today";
        } else if (calender.get(Calendar.DAY_OF_YEAR) == (calender_.get(Calendar.DAY_OF_YEAR) + 1)) {
            dateString = "Yesterday";
        } else if (calender.get(Calendar.WEEK_OF_YEAR) == calender_.get(Calendar.WEEK_OF_YEAR)) {
            dateString = "Last " + Utilities.convertToString(date, Utilities.WEEK_FORMAT);
        } else {
            dateString = Utilities.convertToString(date, Utilities.MONTH_FORMAT);
        }

        return dateString;
    }

    /**
     * Null or blank input returns an empty string. Otherwise DateUtils formats the gap at
     * one-second resolution, and the literal "in 0 seconds" is replaced by "just now".
     */
    public static String timeSince(String timeStamp) {
        String timePassed = "";
        if (timeStamp != null && !timeStamp.trim().isEmpty()) {
            Date dateTimeStamp = Utilities.convertToDate(timeStamp, Utilities.ISO_FORMAT);
            long epoch = dateTimeStamp.getTime();
            CharSequence timePassedString = DateUtils.getRelativeTimeSpanString(epoch, System.currentTimeMillis(), 1000);
            if (timePassedString.toString().equals("in 0 seconds")) {
                timePassedString = "just now";
            }
            timePassed = timePassedString.toString();
        }
        return timePassed;
    }

    /**
     * True when the timestamp is less than 24 hours before now. Null or blank timestamps also
     * count as recent. A future timestamp gives a negative difference and so counts as recent too.
     */
    public static boolean isRecentTales(String timeStamp) {
        boolean isRecent = true;
        if (timeStamp != null && !timeStamp.trim().isEmpty()) {
            Date dateTimeStamp = Utilities.convertToDate(timeStamp, Utilities.ISO_FORMAT);
            long epoch = dateTimeStamp.getTime();
            long current = System.currentTimeMillis();
            // 24*60*60*1000 = 86,400,000 ms, which fits in int before it is compared against the
            // long difference.
            if (current - epoch < 24 * 60 * 60 * 1000) {
                isRecent = true;
            } else {
                isRecent = false;
            }
        } else {
            isRecent = true;
        }
        return isRecent;
    }

    /**
     * Appends "-" and the encoded user id only when the user is logged in and updated and has a
     * non-blank id; otherwise the url is returned unchanged. An id that does not parse as a long
     * encodes as zero, that is, the alphabet's first character.
     */
    public static String appendUrlForShare(Context context, String url) {
        SessionManager sessionManager = new SessionManager(context);
        if (sessionManager.getUser().getLoggedIn() &&
                sessionManager.getUserUpdated() &&
                sessionManager.getUserId() != null &&
                !sessionManager.getUserId().trim().equals("")) {
            url += "-" + Utilities.encodeToBase62(sessionManager.getUserId());
        }
        return url;
    }

    /**
     * Prefers the telephony device id and reads the ANDROID_ID secure setting only when that id is
     * null.
     */
    public static String getDeviceId(Context context) {
        String deviceId;
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, androidId;

        tmDevice = tm.getDeviceId();

        if (tmDevice == null) {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = androidId;
        } else {
            deviceId = tmDevice;
        }

        return deviceId;
    }

    /**
     * Null gives false; otherwise the whole sequence must match the platform email pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(target)
                .matches();
    }

    /**
     * Scans every account whose name is a valid email; for each domain substring, the last
     * matching account wins. The result prefers gmail.com, then yahoo.com, then hotmail.com, then
     * the last valid email seen, and is an empty string when no account name is a valid email.
     */
    public static String getEmailAddress(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        String Gmail = null;
        String Hotmail = null;
        String Yahoo = null;
        String nonDescriptMail = "";

        for (Account account : accounts) {
            if (isValidEmail(account.name)) {
                nonDescriptMail = account.name;
                if (nonDescriptMail.indexOf("gmail.com") != -1)
                    Gmail = nonDescriptMail;
                if (nonDescriptMail.indexOf("hotmail.com") != -1) {
                    Hotmail = nonDescriptMail;
                }
                if (nonDescriptMail.indexOf("yahoo.com") != -1) {
                    Yahoo = nonDescriptMail;
                }
            }
        }
        if (Gmail == null) {
            if (Yahoo != null) {
                Gmail = Yahoo;
            } else if (Hotmail != null) {
                Gmail = Hotmail;
            } else {
                Gmail = nonDescriptMail;
            }
        }

        return Gmail;

    }

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which inserts line breaks, including a trailing
     * newline. A null input is caught by the broad catch and yields an empty string.
     */
    public static String encodeStringToBase64(String toBeEncoded) {
        String encodedString = "";
        try {
            byte[] toBeEncodedInBytes = toBeEncoded.getBytes("UTF-8");
            encodedString = Base64.encodeToString(toBeEncodedInBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    /**
     * Code 410 opens UpdateActivity once and closes the current activity when context is one; the
     * listener is not called on that path. Every other code picks a toast by range (-1009, other
     * negatives, 500 and above, then 404 by service type) and then calls the listener when it is
     * non-null.
     */
    public static void handleErrors(final Context context, final ServiceException ex, DataManager.ServiceType serviceType, final OnErrorHandleListener listener) {
        if (ex.getCode() == 410) {
            if (!SHOWN_UPDATE_SCREEN) {
                // Set before the activity starts, so a second 410 that arrives in the meantime
                // skips this block.
                SHOWN_UPDATE_SCREEN = true;
                Intent intent = new Intent(context, UpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        } else {
            // Tested before the general negative case, which would otherwise take it.
            if (ex.getCode() == -1009) {
                Toast.makeText(context, "No internet connection, please check your connection", Toast.LENGTH_SHORT).show();
            } else if (ex.getCode() < 0) {
                Toast.makeText(context, "Please check your internet connection and retry", Toast.LENGTH_SHORT).show();
            } else if (ex.getCode() >= 500) {
                Toast.makeText(context, "Could not connect to server, please retry", Toast.LENGTH_SHORT).show();
            } else if (ex.getCode() == 404) {
                // On login a 404 means the credentials were rejected; on fetching a tale it means
                // the tale is gone.
                if (serviceType == DataManager.ServiceType.SERVICE_TYPE_LOGIN_USER) {
                    Toast.makeText(context, "Username or password is incorrect!", Toast.LENGTH_SHORT).show();
                } else if (serviceType == DataManager.ServiceType.SERVICE_TYPE_GET_TALE) {
                    Toast.makeText(context, "Sorry, The tale seems to be deleted!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Sorry, Something went wrong!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "Sorry, Something went wrong!", Toast.LENGTH_SHORT).show();
            }
            if (listener != null) {
                listener.onErrorHandleComplete();
            }
        }
    }

    /**
     * Inflates a share card for the tale, using the square layout when isInstagram is true, and
     * fills it in. It measures the card at most screen-wide with unbounded height, draws it to an
     * ARGB bitmap and writes a PNG to the app's external pictures folder. Every call writes the
     * same file name, so a later screenshot replaces the earlier image. Write failures are printed
     * and a file Uri is still returned.
     */
    public static Uri takeScreenShot(Context context, Tale _tale, boolean isInstagram) {

        View view = LayoutInflater.from(context).inflate((isInstagram) ? R.layout.view_square_share_tale : R.layout.view_share_tale, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView topicTextView = (TextView) view.findViewById(R.id.topic_text_view);
        TextView taleTextView = (TextView) view.findViewById(R.id.tale_text_view);
        TextView authorTextView = (TextView) view.findViewById(R.id.author_text_view);
        TextView downloadTextView = (TextView) view.findViewById(R.id.download_text_view);
        topicTextView.setText("#" + _tale.getTopic());
        taleTextView.setText(_tale.getTale());
        authorTextView.setText("@" + _tale.getAuthor());
        // A non-blank author name, capitalized word by word, replaces the @handle in the download
        // line; the author line keeps the handle.
        String displayName = "@" + _tale.getAuthor();
        if (_tale.getAuthorName() != null && !_tale.getAuthorName().trim().isEmpty()) {
            displayName = Utilities.capitalizeByWord(_tale.getAuthorName());
        }
        downloadTextView.setText("Read more tales by " + displayName + " at http://tales.example/u/" + _tale.getAuthor());

        int totalWidth = Utilities.sizeOfScreen(context).x;
        int totalHeight = 0; //WRAP_CONTENT
        // AT_MOST lets a card narrower than the screen keep its own width; UNSPECIFIED height lets
        // the tale text wrap to its full length.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);

        Bitmap bm = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        // Layout has to follow measure and come before draw; without it the children have no
        // bounds and nothing is drawn.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(c);

        File imageFile = null;
        File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        imageFile = new File(path, "TaleShared.png");

        FileOutputStream fileOutPutStream = null;
        try {

            fileOutPutStream = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument 80 does not change the output.
            bm.compress(Bitmap.CompressFormat.PNG, 80, fileOutPutStream);
            fileOutPutStream.flush();
            fileOutPutStream.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }
        return Uri.parse("file://" + imageFile.getAbsolutePath());
    }

    /**
     * listener must be non-null; it is called on both success and error. For the current user's
     * own picture, when a refresh is pending, the image is fetched again bypassing both caches,
     * and the flag is cleared only if that reload succeeds. With the system property
     * basicapp.media set (a stand-in picture server), the scheme and host are swapped for it.
     */
    public static void displayImage(final Context context, final String uri, final ImageView view, final OnLoadingCompleteListener listener) {
        String media = System.getProperty("basicapp.media");
        final String loadUri = media == null ? uri : uri.replaceFirst("^https?://[^/]+/", media);
        Picasso.with(context).load(loadUri).into(view, new Callback() {
            @Override
            public void onSuccess() {
                // Success is reported before the refresh check, so callers are not held up by the
                // second load.
                listener.onLoadingCompleted(true);
                final SessionManager sessionManager = new SessionManager(context);
                // Compares the original uri, so the own-picture match does not depend on the media
                // property.
                if (uri.equals("https://media.example/user/" + sessionManager.getUsername() + ".jpg") && sessionManager.isDisplayPictureRefreshNeeded()) {
                    // noPlaceholder keeps the image already shown visible while the uncached copy
                    // downloads.
                    Picasso.with(context).load(loadUri).noPlaceholder().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(view, new Callback() {
                        @Override
                        public void onSuccess() {
                            sessionManager.setDisplayRefreshNeeded(false);
                        }

                        // A failed refresh leaves the flag set, so the next display of this
                        // picture tries again.
                        @Override
                        public void onError() {
                        }
                    });
                }
            }

            @Override
            public void onError() {
                listener.onLoadingCompleted(false);
            }
        });
    }

    /**
     * Repeatedly divides by BASE and prepends the character for each remainder, so the most
     * significant digit ends up first. With BASE written b, an input of b+2 gives remainder 2 and
     * then 1, producing DIGITS[1] followed by DIGITS[2]. Zero returns the alphabet's first
     * character, and a negative input returns an empty string.
     */
    public static String encodeToBase62(BigInteger input) {
        // BigInteger.compareTo returns -1 only for values below zero, so zero and positive inputs
        // take this branch.
        if (input.compareTo(BigInteger.ZERO) != -1) {
            StringBuilder str = new StringBuilder();

            while (input.compareTo(BigInteger.ZERO) == 1) {
                BigInteger[] divandrem = input.divideAndRemainder(BASE);
                input = divandrem[0];
                int pos = divandrem[1].intValue();
                str.insert(0, DIGITS.charAt(pos));
            }
            //Empty string represents zero
            return (str.length() == 0) ? DIGITS.substring(0, 1) : str.toString();
        } else {
            return "";
        }
    }

    /**
     * Parses inputS as a long. Null, unparseable or out-of-range text is printed and encoded as
     * zero, and a negative number encodes to an empty string.
     */
    public static String encodeToBase62(String inputS) {
        long inputL = 0;
        try {
            inputL = Long.parseLong(inputS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeToBase62(BigInteger.valueOf(inputL));
    }

    /**
     * Asks the MediaStore for the ORIENTATION column first: exactly one row returns its degrees,
     * and any other row count returns -1. A null cursor raises the NullPointerException that
     * switches to reading EXIF from the Uri's path. Rotation tags map to 90, 180 or 270, and every
     * other tag, flips included, maps to 0. Other exceptions propagate.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        int orientation = 0;
        try {
            Cursor cursor = context.getContentResolver().query(photoUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

            if (cursor.getCount() != 1) {
                cursor.close();
                return -1;
            }

            cursor.moveToFirst();
            orientation = cursor.getInt(0);
            cursor.close();
        } catch (NullPointerException npe) {
            // No media store entry, fall back to the EXIF data of the file
            try {
                ExifInterface exif = new ExifInterface(photoUri.getPath());
                int orientString = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                orientation = (orientString == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : (orientString == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : (orientString == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return orientation;
    }

    /**
     * Reads the image twice: first with inJustDecodeBounds for its size only, then for the pixels.
     * The stream is reopened because the first pass consumed it. Failing to open or close a stream
     * throws IOException to the caller.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        int orientation = getOrientation(context, photoUri);

        int rotatedWidth, rotatedHeight;
        // Quarter turns swap the sides, so a stored 4000x3000 image tagged 90 is checked against
        // the screen as 3000x4000.
        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        int MAX_WIDTH = Utilities.sizeOfScreen(context).x;
        int MAX_HEIGHT = Utilities.sizeOfScreen(context).y;
        // Downsamples only when either upright side exceeds the screen. On a 1080x1920 screen,
        // 3000x4000 gives ratios 2.78 and 2.08; the larger one truncates to a sample size of 2,
        // which decodes 2000x1500 and rotates to 1500x2000.
        if (rotatedWidth > MAX_WIDTH || rotatedHeight > MAX_HEIGHT) {
            float widthRatio = ((float) rotatedWidth) / ((float) MAX_WIDTH);
            float heightRatio = ((float) rotatedHeight) / ((float) MAX_HEIGHT);
            float maxRatio = Math.max(widthRatio, heightRatio);

            // Decode a downsampled bitmap that fits the screen
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Truncating to int makes any ratio below 2 a full-size decode, and the decoder rounds
            // other values down to a power of two.
            options.inSampleSize = (int) maxRatio;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        is.close();

        /*
         * if the orientation is not 0 (or -1, which means we don't know), we
         * have to do a rotation.
         */
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            // Filtering smooths the rotated pixels; the result is a new bitmap with its width and
            // height swapped for quarter turns.
            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), matrix, true);
        }
        return srcBitmap;
    }

    /**
     * bm is recycled here, so callers must not use it afterwards. JPEG quality drops by 5 from 100
     * until the bytes fit within size; when even quality 0 does not fit, its bytes are saved.
     */
    public static boolean saveCroppedBitmap(Bitmap bm, String aFile, int width, int height, int size) {
        boolean isSaved = false;
        int maxSize = size;

        // filter=false scales without bilinear smoothing, so downscaled edges can look jagged.
        Bitmap bmpPic = Bitmap.createScaledBitmap(bm, width, height, false);
        bm.recycle();
        int compressQuality = 100;
        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
        byte[] bmpPicByteArray = bmpStream.toByteArray();
        // With size 100000 and a first encode of 180000 bytes, the loop retries at 95, 90 and so
        // on, and keeps the first quality whose bytes are at most the limit.
        int streamLength = bmpPicByteArray.length;
        if (streamLength > maxSize) {
            // Each pass re-encodes the whole bitmap; if the target is never met, quality stops at
            // zero.
            while (streamLength > maxSize && compressQuality > 0) {
                compressQuality -= 5;
                bmpStream = new ByteArrayOutputStream();
                bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
                bmpPicByteArray = bmpStream.toByteArray();
                streamLength = bmpPicByteArray.length;
            }
        }
        // Writes the last encoding made. bmpPic is recycled on success and on either failure, and
        // the result reports only whether the write finished.
        File file = new File(aFile);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(bmpPicByteArray);
            bos.flush();
            bos.close();
            bmpPic.recycle();
            isSaved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bmpPic.recycle();
            isSaved = false;
        } catch (IOException e) {
            e.printStackTrace();
            bmpPic.recycle();
            isSaved = false;
        }
        return isSaved;
    }

    /**
     * Decodes the file at the Uri's path and re-encodes it as JPEG at quality 100, so the bytes
     * can be larger than the source file.
     */
    public static byte[] getByteArray(Uri fileUri) {
        Bitmap bmpPic = BitmapFactory.decodeFile(fileUri.getPath());
        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        bmpPic.compress(Bitmap.CompressFormat.JPEG, 100, bmpStream);
        byte[] bmpPicByteArray = bmpStream.toByteArray();
        bmpPic.recycle();
        return bmpPicByteArray;
    }

    /**
     * Inverse of encodeToBase62. It walks from the last character and adds each character's DIGITS
     * index times BASE to the power of its position, then returns the sum as decimal text. For
     * example, DIGITS[1] followed by DIGITS[2] gives 1*BASE + 2. An empty string throws
     * IllegalArgumentException.
     */
    public static String decodeFromBase62(String string) {
        if (string.length() == 0) {
            throw new IllegalArgumentException("string must not be empty");
        }

        BigInteger result = BigInteger.ZERO;
        int digits = string.length();
        for (int i = 0; i < digits; ++i) {
            int digit = DIGITS.indexOf(string.charAt(digits - i - 1));
            result = result.add(BigInteger.valueOf(digit).multiply(BASE.pow(i)));
        }
        return result + "";
    }

    /**
     * Trims, splits on runs of whitespace and joins with single spaces. A blank string leaves an
     * empty first word, and charAt(0) then throws.
     */
    public static String capitalizeByWord(String string) {
        String temp = string.trim();
        StringBuilder result = new StringBuilder(temp.length());
        String[] words = temp.split("\\s+");
        for (int i = 0, l = words.length; i < l; ++i) {
            if (i > 0) {
                result.append(" ");
            }
            // Only the first character of each word is uppercased and the rest keep their case, so
            // "aNNa lee" becomes "ANNa Lee".
            result.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
        }
        return result.toString();
    }

    /**
     * Lists every activity that accepts ACTION_SEND for the chosen MIME type and moves packages
     * whose names match certain substrings to the front. The list is shown in a dialog through
     * ShareAdapter. A tap logs the choice to the tracker and then sends the content straight to
     * that activity.
     */
    public static void shareViaSocialMedia(final Context context, final String content, final Tale _tale, final Uri imagePath) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        if (imagePath != null) {
            sharingIntent.setType("image/png");
        } else {
            sharingIntent.setType("text/plain");
        }
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);

        // Move the preferred apps from the list to the front of it

        List<ResolveInfo> mainList = new ArrayList<>();

        // Some matches append in scan order and others insert at index 0, so the prepended group
        // ends up first, in reverse scan order. A package name matching several substrings is
        // moved once, by the first check it meets.
        for (Iterator<ResolveInfo> it = activityList.iterator(); it.hasNext(); ) {
            ResolveInfo info = it.next();

            if (info.activityInfo.packageName.contains("google")) {
                mainList.add(info);
                // Removing through the iterator keeps the scan valid while the list shrinks.
                it.remove();
                continue;
            }

            if (info.activityInfo.packageName.contains("gmail")) {
                mainList.add(info);
                it.remove();
                continue;
            }

            if (info.activityInfo.packageName.contains("hangouts")) {
                mainList.add(info);
                it.remove();
                continue;
            }


            if (info.activityInfo.packageName.contains("twitter")) {
                mainList.add(0, info);
                it.remove();
                continue;
            }

            if (info.activityInfo.packageName.contains("facebook")) {
                mainList.add(0, info);
                it.remove();
                continue;
            }

            if (info.activityInfo.packageName.contains("whatsapp")) {
                mainList.add(0, info);
                it.remove();
                continue;
            }
            if (info.activityInfo.packageName.contains("instagram")) {
                mainList.add(info);
                it.remove();
                continue;
            }
        }

        // The moved entries go back at the head, ahead of the untouched rest in their original
        // order.
        activityList.addAll(0, mainList);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(R.layout.dialogue_share_intent, null);
        ListView lv = (ListView) contentView.findViewById(R.id.share_items);
        final ShareAdapter adapter = new ShareAdapter(context, activityList.toArray());
        lv.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder.setTitle("Share Via.");
        builder.setView(contentView);

        // The item listener is attached right after show on the same thread, so it is in place
        // before any tap can be handled.
        final AlertDialog dialog = builder.create();
        dialog.show();


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                ResolveInfo info = (ResolveInfo) adapter.getItem(position);

                // Casts context to Activity, so the caller must pass an Activity here.
                Utilities.getTracker((Activity) context).buttonClicked(info.activityInfo.name, info.activityInfo.packageName);

                // Packages matching this substring get text only, and only when an image path
                // exists; with no image path the tap starts nothing and just closes the dialog.
                if (info.activityInfo.packageName.contains("facebook")) {
                    if (imagePath != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, content);
                        context.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    if (imagePath != null) {
                        intent.setType("image/png");
                        // Packages matching this substring get a fresh square screenshot in place
                        // of the image passed in.
                        if (info.activityInfo.packageName.contains("instagram")) {
                            intent.putExtra(Intent.EXTRA_STREAM, takeScreenShot(context, _tale, true));
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, imagePath);
                        }
                    } else {
                        intent.setType("text/plain");
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    context.startActivity(intent);
                }
                // Dismissed after every tap, including the branch that starts nothing.
                dialog.dismiss();
            }
        });
    }


}
