/*
 * Formats byte counts as readable sizes, reports free space on the external storage directory, and
 * resolves where downloads go. The chosen target lives in a static field that starts null, so the
 * three selection checks all return false until setChosenInternalMemory stores the internal key
 * there and in default shared preferences. getChosenDownloadTargetDocument creates the download
 * folder tree for the signed-in user.
 */
package com.talrovel.utils;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.managers.SessionManager;

import java.text.DecimalFormat;

public class MemoryUtils {
    private static final String PREF_CHOSEN_DOWNLOAD_TARGET = "download_target";

    private static final String KEY_DEFAULT_INTERNAL = "internal";
    private static final String KEY_DEFAULT_EXTERNAL = "external";

    /**
     * The int factors before the final L multiply to at most 2^30, so each product stays exact
     * once promoted to long at the last multiplication.
     */
    private static final long TERABYTE = 1024 * 1024 * 1024 * 1024L;
    private static final long GIGABYTE = 1024 * 1024 * 1024L;
    private static final long MEGABYTE = 1024 * 1024;
    private static final long KILOBYTE = 1024;

    private static String chosenDownloadTarget;

    public static void init() {
    }

    /**
     * Uses the first unit the value reaches, largest first: 1536 passes KB giving 1.5 and returns
     * "1.5 KB", while 500 returns "500 B". Zero returns "0 MB", and since the divider list ends at
     * 1 any positive value finds a unit.
     */
    public static String convertBytesToStringRepresentation(long value) {
        final long[] dividers = new long[]{
                TERABYTE, GIGABYTE, MEGABYTE, KILOBYTE, 1
        };
        final String[] units = new String[]{
                "TB", "GB", "MB", "KB", "B"
        };
        if (value < 0)
            throw new IllegalArgumentException("Invalid file size: " + value);
        if (value == 0)
            return "0 MB";

        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            long divider = dividers[i];
            if (value >= divider) {
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    private static String format(long value, long divider, String unit) {
        double result =
                divider > 1 ? (double) value / (double) divider : (double) value;
        // At most one decimal digit, with grouping separators from the default locale; 2.56
        // becomes "2.6".
        String finalValue = new DecimalFormat("#,##0.#").format(result);
        return finalValue + " " + unit;
    }

    public static DocumentFile getChosenDownloadTargetDocument() {
        return getChosenDownloadTargetDocument(null);
    }

    /**
     * Free bytes on the filesystem holding the external storage directory, or -1 if the query
     * throws.
     */
    private static long getInternalMemoryAvailableSpace() {
        long result;

        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The long cast makes the block product long, since the block count and size come back
            // as int.
            result = Long.valueOf(statFs.getAvailableBlocks() * (long) statFs.getBlockSize());

        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    public static String getInternalMemoryAvailableSpaceInReadableFormat() {
        long space = getInternalMemoryAvailableSpace();
        // A failed query (-1) shows no size rather than crashing the dialog.
        if (space < 0) {
            return "";
        }
        String readable = convertBytesToStringRepresentation(space);

        // The localized suffix is appended only when the string resource is non-empty, avoiding a
        // trailing space.
        String availableText = Application.getInstance().getString(R.string.info_available);
        if (availableText.length() > 0) {
            readable += " " + availableText;
        }

        return readable;
    }

    /**
     * Any non-empty value other than the two fixed keys counts as a custom folder.
     */
    public static boolean isCustomFolderSelected() {
        return !isInternalMemorySelected() && !isExternalMemorySelected() && chosenDownloadTarget != null && chosenDownloadTarget.length() > 0;
    }

    public static boolean isExternalMemorySelected() {
        return KEY_DEFAULT_EXTERNAL.equals(chosenDownloadTarget);
    }

    public static boolean isInternalMemorySelected() {
        return KEY_DEFAULT_INTERNAL.equals(chosenDownloadTarget);
    }

    public static void setChosenInternalMemory() {
        MemoryUtils.chosenDownloadTarget = KEY_DEFAULT_INTERNAL;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(MemoryUtils.PREF_CHOSEN_DOWNLOAD_TARGET, MemoryUtils.KEY_DEFAULT_INTERNAL);

        // apply updates the in-memory preferences at once and writes to disk in the background;
        // the static field was already set above.
        editor.apply();
    }

    public static DocumentFile getChosenDownloadTargetDocument(String fileSubfolder) {
        DocumentFile publicDocumentDownloadDir = null;
        // From Q on, the app-specific Downloads folder from getExternalFilesDir is used; earlier
        // versions use the shared public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publicDocumentDownloadDir = DocumentFile.fromFile(
            Application.getInstance().getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        } else {
            publicDocumentDownloadDir = DocumentFile.fromFile(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        }


        // Builds Downloads/<app folder>/<user id>, plus the optional subfolder, under the
        // Downloads directory chosen above.
        DocumentFile rootDocument = publicDocumentDownloadDir
                .createDirectory("/Jalridex")
                .createDirectory(SessionManager.getInstance().getUserId());
        // A null subfolder returns the per-user folder itself.
        if (fileSubfolder != null) {
            rootDocument = rootDocument.createDirectory(fileSubfolder);
        }
        return rootDocument;
    }
}
