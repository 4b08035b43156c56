/*
 * Reads the screen size and device class and derives grid cell widths from them. Phone and tablet
 * checks come from the sw600dp and sw600dp_land boolean resources, which getImageCellWidth uses to
 * choose its column count; lockOrientation pins the activity to its current orientation and
 * returns the earlier request.
 */
package com.talrovel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.talrovel.Application;
import com.talrovel.R;

public class ScreenUtils {
    /**
     * Tablet landscape uses 30% of the width split into 3 columns, phones 3 columns and other
     * tablets 4: a 2560 px landscape tablet gives 768 / 3 = 256 minus padding, and a 1080 px phone
     * gives 360 minus padding.
     */
    public static int getImageCellWidth(int paddingInPixels) {
        Point screenSize = getScreenSize();

        int columnWidth;
        if (isTabletLandscape()) {
            columnWidth = (Math.round((int) ((double) screenSize.x * 0.3D))) / 3;
            return columnWidth - paddingInPixels;
        } else if (isPhone()) {
            columnWidth = (Math.round(screenSize.x)) / 3;
            return columnWidth - paddingInPixels;
        } else {
            columnWidth = (Math.round(screenSize.x)) / 4;
            return columnWidth - paddingInPixels;
        }
    }

    /**
     * From API 17, getRealSize includes system decoration such as bars; older versions fall back
     * to getSize, which excludes it.
     */
    public static Point getScreenSize() {
        WindowManager wm =
                (WindowManager) Application.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getSize(size);
        } else {
            display.getRealSize(size);
        }

        return size;
    }

    public static boolean isPhone() {
        Resources r = Application.getInstance().getResources();
        // A phone is any configuration where neither resource boolean is true.
        return !r.getBoolean(R.bool.sw600dp) && !r.getBoolean(R.bool.sw600dp_land);
    }

    public static boolean isTablet() {
        return Application.getInstance().getResources().getBoolean(R.bool.sw600dp);
    }

    public static boolean isTabletLandscape() {
        return Application.getInstance().getResources().getBoolean(R.bool.sw600dp_land);
    }

    public static boolean isTabletPortrait() {
        return !isTabletLandscape() && isTablet();
    }

    /**
     * The returned value lets the caller restore the previous request later through
     * setRequestedOrientation; an undefined orientation is pinned with NOSENSOR.
     */
    public static int lockOrientation(Activity activity) {
        int currentOrientation = activity.getRequestedOrientation();

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        return currentOrientation;
    }
}
