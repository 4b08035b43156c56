/*
 * Decides whether to show a rating prompt from three values kept in default shared preferences: a
 * first-start time, an opened flag and a count of successful downloads. Callers record the start
 * with setStartTime, count downloads with incrementDownload and mark the prompt shown with
 * setOpened. isShowDialog reads all three and, for some user ids, skips the download count.
 */
package com.talrovel.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrovel.Application;
import com.talrovel.managers.SessionManager;

public class RatingHelper {

    private static final String KEY_RATING_TIME = "key_rating_time";
    private static final String KEY_RATING_OPENED = "key_rating_opened";
    private static final String KEY_RATING_DOWNLOAD_SUCCES_COUNT = "key_rating_download_succes_count";

    private static RatingHelper instance;

    /**
     * Holds the last count read from preferences; getDownloadSuccesCount reloads it on each call,
     * so preferences stay the source of the value.
     */
    private int downloadSuccesCount = -1;

    private static final long POWER_USER_NUM = 1000000;
    /**
     * 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in int arithmetic.
     */
    private static final long MIN_TIME = 1000 * 60  * 60 * 24 * 14; // 14 days
    private static final int MIN_COUNT_DOWNLOAD = 7;

    private Context ctx;

    private RatingHelper(){

        ctx = Application.getInstance().getBaseContext();
    }

    /**
     * Created lazily on the first call, with the base context of the Application.
     */
    public static RatingHelper getInstance(){

        if(instance == null){

            instance = new RatingHelper();
        }

        return instance;
    }

    public void incrementDownload() {

        downloadSuccesCount = getDownloadSuccesCount();
        downloadSuccesCount++;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(KEY_RATING_DOWNLOAD_SUCCES_COUNT, downloadSuccesCount);
        editor.apply();
    }

    public boolean isShowDialog(){

        if(isOpened()){

            return false;
        }

        // Milliseconds since the recorded start; if no start was stored, the -1 default makes this
        // larger than the current time, so the 14-day gate passes.
        long startTime = System.currentTimeMillis() - getStartTime();
        if(startTime < MIN_TIME){

            return false;
        }

        // A power user needs only the time gate; other users also need at least 7 successful
        // downloads.
        if(isPowerUser()){

            return true;
        }

        return getDownloadSuccesCount() >= MIN_COUNT_DOWNLOAD;
    }

    public void setOpened(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_RATING_OPENED, true);
        editor.apply();
    }

    public void setStartTime(){

        // Only the first call stores a time, so the 14 days count from first use.
        long storeTime = getStartTime();

        if(storeTime > 0){

            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(KEY_RATING_TIME, System.currentTimeMillis());
        editor.apply();
    }

    private long getStartTime(){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return pref.getLong(KEY_RATING_TIME, -1);
    }

    private boolean isOpened(){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return pref.getBoolean(KEY_RATING_OPENED, false);
    }

    private int getDownloadSuccesCount(){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        downloadSuccesCount = pref.getInt(KEY_RATING_DOWNLOAD_SUCCES_COUNT, 0);

        return downloadSuccesCount;
    }

    private boolean isPowerUser(){

        String id = SessionManager.getInstance().getUserId();

        try{

            long userId = Long.parseLong(id);

            // Ids 100 through 999,999 count as power users, e.g. "4521" gives true while "42" and
            // "1000000" give false; a null or non-numeric id makes parseLong throw, which returns
            // false.
            if(userId < 100){

                return false;
            }

            if (userId < POWER_USER_NUM) {

                return true;
            }
        }
        catch (Exception ex) {

            return false;
        }

        return false;
    }
}
