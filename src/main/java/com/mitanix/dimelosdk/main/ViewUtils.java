package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/** Small view, screen and device helpers of the chat screens. */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static boolean isThisYear(Date date) {
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Sizes an unread badge: a circle for one digit, a pill that grows with the text for more. Its
     * height is the layout's, or follows the text size when the layout wraps it.
     */
    public static void adjustBadgeSize(TextView badge, int count) {
        ViewGroup.LayoutParams params = badge.getLayoutParams();
        int side = params.height > 0 ? params.height : Math.round(badge.getTextSize() * 1.8f);
        int horizontalPadding = count > 9 ? side / 4 : 0;
        params.height = side;
        params.width = count > 9 ? ViewGroup.LayoutParams.WRAP_CONTENT : side;
        badge.setMinWidth(side);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        badge.setLayoutParams(params);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The display name the content provider gives for the uri, else its last path segment. */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    /** Full height of the display in pixels, system bars included. */
    public static int getDisplayHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context.getResources(), "status_bar_height");
    }

    /**
     * Height of the navigation bar for the current orientation. With {@code onlyIfShown}, 0 when the
     * device shows no navigation bar (hardware keys).
     */
    public static int getNavigationBarHeight(Context context, boolean onlyIfShown) {
        Resources res = context.getResources();
        if (onlyIfShown) {
            int shownId = res.getIdentifier("config_showNavigationBar", "bool", "android");
            if (shownId == 0 || !res.getBoolean(shownId)) {
                return 0;
            }
        }
        boolean portrait = res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        return systemDimension(res, portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
    }

    /** Distance in pixels from the top of the window to the top of the view. */
    public static int getTopOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A background of {@code fillColor} with a one-dp line of {@code borderColor} along its bottom. */
    public static Drawable createBorderDrawable(int fillColor, int borderColor) {
        int width = Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(fillColor);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(width, borderColor);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{fill, border});
        // Push the left, top and right strokes out of the bounds so only the bottom one shows
        drawable.setLayerInset(1, -width, -width, -width, 0);
        return drawable;
    }

    private static int systemDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
