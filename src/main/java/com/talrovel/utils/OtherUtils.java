/*
 * Small helpers: a count-based delete dialog title, a date expiry check, and number parsing that
 * falls back to a default.
 */
package com.talrovel.utils;

import android.content.Context;

import com.talrovel.R;

import java.util.Date;

public class OtherUtils {
    /**
     * 1 uses files_1, any other count up to 4 (including 0 or negatives) uses files_4, and 5 or
     * more uses files_5; for example 3 picks files_4.
     */
    public static String fileVariant(Context context, int filesCount) {
        String term;
        if (filesCount == 1) {
            term = context.getString(R.string.files_1);
        } else if (filesCount <= 4) {
            term = context.getString(R.string.files_4);
        } else {
            term = context.getString(R.string.files_5);
        }
        return context.getString(R.string.dialog_delete_file_title, "" + filesCount, term);
    }

    /**
     * A null date never expires; otherwise it is expired only once now is strictly after
     * expiryDate.
     */
    public static boolean isExpired(Date expiryDate) {
        if (expiryDate == null) {
            return false;
        }
        return new Date().compareTo(expiryDate) > 0;
    }

    /**
     * Null or malformed input throws NumberFormatException, which is printed and turned into
     * defaultValue.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
