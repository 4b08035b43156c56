/*
 * Keeps the signed-in user's session and the app's per-user settings in memory, backed by the
 * default SharedPreferences. The lazily created singleton loads the avatar URL and login state
 * when it is built. Its getters either return the cached field or reload it from preferences. The
 * methods ending in "Pref" and the increment methods always read from storage first. login clears
 * the database helper, persists the credentials, marks the user active, then refreshes remote
 * config and upgrades the downloaded-files database. logout stops the download and upload
 * services, removes their notifications and resets the stored credentials to their defaults.
 * RequestManager reads getUserIsLogged and getSessionKey to decide which headers to attach.
 */
package com.talrovel.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talrovel.Application;
import com.talrovel.activities.DownloadsActivity;
import com.talrovel.activities.SavedFilesActivity;
import com.talrovel.activities.UploadActivity;
import com.talrovel.database.DatabaseHelper;
import com.talrovel.download.DownloadNotification;
import com.talrovel.download.DownloadService;
import com.talrovel.enums.BackupMedia;
import com.talrovel.enums.BackupTransferType;
import com.talrovel.helpers.OrmUpgradeHelper;
import com.talrovel.modelsgson.AccountBalance;
import com.talrovel.modelsgson.AccountTransfer;
import com.talrovel.parser.GsonHelper;
import com.talrovel.upload.UploadNotification;
import com.talrovel.upload.UploadService;
import com.talrovel.z.api.dto.LoginResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SessionManager {

    private static final String SHARED_PREFERENCES_ACCOUNT_TYPE = "AccountType";
    private static final String SHARED_PREFERENCES_LAST_GET_TRANSFER = "shared_preferences_last_get_transfer";
    private static final String KEY_BACKUP_ENABLED = "key_backup_enable";
    private static final String KEY_LOGGED_FIRST_TIME = "key_logged_first_time";
    private static final String KEY_BACKUP_LAST_SYNC = "key_backup_last_sync";
    private static final String KEY_BACKUP_MEDIA = "key_backup_media";
    private static final String KEY_BACKUP_TRANSFER_TYPE = "key_backup_transfer_type";
    private static final String KEY_HAS_UNLIMITED_TRANSFER = "key_has_unlimited_transfer";
    private static final String SHARED_PREFERENCES_AVATAR_URL = "avatarUrl";
    private static SessionManager ourInstance;
    private final String KEY_QUOTA_STRING = "quotaString";
    private final String KEY_POINTS_STRING = "pointsString";
    private final String KEY_ACCOUNT_ID = "AccountId";
    private final String KEY_SESSION = "session";
    private final String KEY_NICK = "nick";
    private Context mContext;
    private String mUserName;
    private String mAvatarUrl;
    private String mSessionKey;
    private String mUserId;
    private boolean mUserIsLogged;
    private int mAccountType;
    /**
     * -1 means not loaded or never synchronized; getLastSynchronization reloads from preferences
     * whenever this is 0 or less.
     */
    private long mLastSynchronization = -1;
    private boolean mBackupMediaEnabled;
    /**
     * The "..." placeholder remains until setAvailableTransfer or getAvailableQuotaPref replaces
     * it.
     */
    private String mAvailableQuota = "...";
    private String mPointsInfo = "";
    private boolean mLoggedFirstTime;
    private boolean mHasUnlimitedTransfer = false;
    private BackupMedia mBackupMedia;
    private int mSavedFilesCounter = 0;
    private int mDownloadedFilesCounter = 0;
    private int mUploadedFilesCounter = 0;
    private boolean mIsDbInitialize = false;
    private boolean mIsUserAdult;

    /**
     * Only the avatar URL and the login fields are loaded here. Quota, points and the counters
     * stay at their initial values until their Pref getters are called.
     */
    private SessionManager() {

        this.mContext = Application.getInstance().getBaseContext();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAvatarUrl = sharedPreferences.getString(SHARED_PREFERENCES_AVATAR_URL, null);

        checkIfUserIsLoggedIn();
    }

    /**
     * Restores the session from preferences with these defaults: session "0", account id "" and
     * nick "...". The user counts as logged in only when the "active" flag is true and an account
     * id is stored.
     */
    private void checkIfUserIsLoggedIn() {

        Log.d("DatabaseHelper", " SessionManager checkifUserLoggedIn");

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean isActive = sharedPreferencesLocal.getBoolean("active", false);
        mSessionKey = sharedPreferencesLocal.getString(KEY_SESSION, "0");
        mUserId = sharedPreferencesLocal.getString(KEY_ACCOUNT_ID, "");
        mUserName = sharedPreferencesLocal.getString(KEY_NICK, "...");

        // A missing account id overrides a true "active" flag, so a half-written login is treated
        // as logged out.
        if (mUserId.length() < 1) {
            isActive = false;
        }
        mUserIsLogged = isActive;

        if (mUserIsLogged) {
            mUserId = sharedPreferencesLocal.getString(KEY_ACCOUNT_ID, "");
        }
    }

    /**
     * Not synchronized; the instance is built on the first call and reused afterwards.
     */
    public static SessionManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new SessionManager();
        }

        return ourInstance;
    }

    /**
     * Writes quota, points and the unlimited-transfer flag in one editor; apply() commits
     * asynchronously.
     */
    private void saveAccountBalance() {

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putString(KEY_QUOTA_STRING, mAvailableQuota);
        editor.putString(KEY_POINTS_STRING, mPointsInfo);
        editor.putBoolean(KEY_HAS_UNLIMITED_TRANSFER, mHasUnlimitedTransfer);
        editor.apply();
    }

    private void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    /**
     * Setting false also resets the stored session to "0"; setting true leaves the stored session
     * as it is, so login writes it separately.
     */
    private void setUserStatus(boolean status) {

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();

        if (!status) {
            editor.putString(KEY_SESSION, "0");
        }
        editor.putBoolean("active", status);
        editor.apply();

        mUserIsLogged = status;
    }

    /**
     * Reads preferences on every call; a missing value gives 0, which maps to UNDEFINED.
     */
    public AccountType getAccountType() {
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        return AccountType.fromType(sharedPreferencesLocal.getInt(SHARED_PREFERENCES_ACCOUNT_TYPE, 0));
    }

    /**
     * Writes only when the value differs from the in-memory mAccountType, which starts at 0.
     */
    public void setAccountType(int accountType) {

        if (mAccountType != accountType) {
            mAccountType = accountType;
            SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
            editor.putInt(SHARED_PREFERENCES_ACCOUNT_TYPE, mAccountType);
            editor.apply();
        }
    }

    public String getAvailableQuota() {
        return mAvailableQuota;
    }

    /**
     * Replaces the cached quota with the stored value. When nothing is stored this is "0", not the
     * "..." placeholder.
     */
    public String getAvailableQuotaPref() {
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAvailableQuota = sharedPreferencesLocal.getString(KEY_QUOTA_STRING, "0");
        return mAvailableQuota;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPreferencesLocal.edit().putString(SHARED_PREFERENCES_AVATAR_URL, avatarUrl).apply();
    }

    public BackupMedia getBackupMedia() {
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Enum.valueOf throws IllegalArgumentException if the stored string matches no constant;
        // the default is BACKUP_PICTURES_AND_MOVIES.
        mBackupMedia = BackupMedia.valueOf(sharedPreferencesLocal.getString(KEY_BACKUP_MEDIA, BackupMedia.BACKUP_PICTURES_AND_MOVIES.toString()));
        return mBackupMedia;
    }

    public void setBackupMedia(BackupMedia backupMedia) {
        mBackupMedia = backupMedia;
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putString(KEY_BACKUP_MEDIA, backupMedia.toString());
        editor.apply();
    }

    public BackupTransferType getBackupTransferType() {
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Like getBackupMedia, this parses the stored constant name; the default is
        // TRANSFER_OVER_WIFI_AND_3G.
        BackupTransferType backupTransferType = BackupTransferType.valueOf(sharedPreferencesLocal.getString(KEY_BACKUP_TRANSFER_TYPE, BackupTransferType.TRANSFER_OVER_WIFI_AND_3G.toString()));
        return backupTransferType;
    }

    public void setBackupTransferType(BackupTransferType backupTransferType) {
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putString(KEY_BACKUP_TRANSFER_TYPE, backupTransferType.toString());
        editor.apply();
    }

    public int getDownloadedFilesCounter() {
        return mDownloadedFilesCounter;
    }

    public void setDownloadedFilesCounter(int counter) {
        mDownloadedFilesCounter = counter;
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putInt(DownloadsActivity.getSPKeyForDownloadedFiles(), mDownloadedFilesCounter);
        editor.apply();
    }

    public int getDownloadedFilesCounterPref() {
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDownloadedFilesCounter = sharedPreferencesLocal.getInt(DownloadsActivity.getSPKeyForDownloadedFiles(), 0);
        return mDownloadedFilesCounter;
    }

    /**
     * Reads the stored count instead of the cached field, adds one and persists it through
     * setDownloadedFilesCounter. For example, a stored 4 becomes 5.
     */
    public void incrementDownloadedFilesCounter() {

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDownloadedFilesCounter = sharedPreferencesLocal.getInt(DownloadsActivity.getSPKeyForDownloadedFiles(), 0);

        mDownloadedFilesCounter++;
        setDownloadedFilesCounter(mDownloadedFilesCounter);
    }

    /**
     * Held in memory only and never persisted, so it is false after a restart until setIsUserAdult
     * is called; logout clears it.
     */
    public boolean getIsUserAdult() {
        return mIsUserAdult;
    }

    public void setIsUserAdult(boolean isUserAdult) {
        mIsUserAdult = isUserAdult;
    }

    /**
     * Returns the stored timestamp plus the given offset. For example, a stored 1,000,000 with an
     * offset of 86,400,000 gives 87,400,000. If nothing is stored, the result is just the offset.
     */
    public long getLastGetTransfer(long oneDayTime) {
        return getLastGetTransfer() + oneDayTime;
    }

    public long getLastGetTransfer() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getLong(SHARED_PREFERENCES_LAST_GET_TRANSFER, 0);
    }

    /**
     * Records the current wall-clock time in milliseconds.
     */
    public void setLastGetTransfer() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(SHARED_PREFERENCES_LAST_GET_TRANSFER, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * A positive cached value is returned without touching preferences. Otherwise the stored
     * value, or -1 if none, is loaded into the cache.
     */
    public long getLastSynchronization() {

        if (mLastSynchronization > 0) {
            return mLastSynchronization;
        }

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);

        mLastSynchronization = sharedPreferencesLocal.getLong(KEY_BACKUP_LAST_SYNC, -1);
        return mLastSynchronization;
    }

    public void setLastSynchronization(long lastSynchronization) {

        mLastSynchronization = lastSynchronization;
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putLong(KEY_BACKUP_LAST_SYNC, mLastSynchronization);
        editor.apply();
    }

    /**
     * Called for its side effect of loading mLastSynchronization. Values below 1 show as "-"; any
     * other value is formatted as "dd-MM-yyyy HH:mm" in the device's default locale and time zone.
     */
    public String getLastSynchronizationAsString() {

        getLastSynchronization();

        if (mLastSynchronization < 1) {
            return "-";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mLastSynchronization);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public String getPoints() {
        return mPointsInfo;
    }

    /**
     * Reloads the points text from storage, with "" as the default, and updates the cached copy
     * that getPoints returns.
     */
    public String getPointsPref() {
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPointsInfo = sharedPreferencesLocal.getString(KEY_POINTS_STRING, "");
        return mPointsInfo;
    }

    public int getSavedFilesCounter() {
        return mSavedFilesCounter;
    }

    public void setSavedFilesCounter(int savedFilesCounter) {
        mSavedFilesCounter = savedFilesCounter;
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putInt(SavedFilesActivity.getSPKeyForSavedFiles(), mSavedFilesCounter);
        editor.apply();
    }

    public int getSavedFilesCounterPref() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSavedFilesCounter = sharedPreferences.getInt(SavedFilesActivity.getSPKeyForSavedFiles(), 0);
        return mSavedFilesCounter;
    }

    /**
     * Follows the same read-from-storage, add-one, persist sequence as
     * incrementDownloadedFilesCounter.
     */
    public void incrementSavedFilesCounter() {

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSavedFilesCounter = sharedPreferencesLocal.getInt(SavedFilesActivity.getSPKeyForSavedFiles(), 0);

        mSavedFilesCounter++;
        setSavedFilesCounter(mSavedFilesCounter);
    }

    /**
     * Synchronized on this instance; RequestManager calls it from the network threads while
     * attaching the Api-Key header.
     */
    public synchronized String getSessionKey() {

        return mSessionKey;
    }

    public int getUploadedFilesCounter() {
        return mUploadedFilesCounter;
    }

    public void setUploadedFilesCounter(int savedFilesCounter) {
        mUploadedFilesCounter = savedFilesCounter;
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putInt(UploadActivity.getSPKeyForUploadedFiles(), mUploadedFilesCounter);
        editor.apply();
    }

    public int getUploadedFilesCounterPref() {
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUploadedFilesCounter = sharedPreferencesLocal.getInt(UploadActivity.getSPKeyForUploadedFiles(), 0);
        return mUploadedFilesCounter;
    }

    /**
     * Follows the same read-from-storage, add-one, persist sequence as the other counters, under
     * the key from UploadActivity.
     */
    public void incrementUploadedFilesCounter() {

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUploadedFilesCounter = sharedPreferencesLocal.getInt(UploadActivity.getSPKeyForUploadedFiles(), 0);

        mUploadedFilesCounter++;
        setUploadedFilesCounter(mUploadedFilesCounter);
    }

    /**
     * Normalizes "0" to "", so callers always see an empty string when no account is known.
     */
    public String getUserId() {

        if (mUserId.length() < 1) {
            mUserId = "";
        }

        if (mUserId.length() < 1 || mUserId.equalsIgnoreCase("0")) {
            mUserId = "";
        }
        return mUserId;
    }

    public boolean getUserIsLogged() {
        return mUserIsLogged;
    }

    /**
     * Reloads the nick only when the user is logged in and the cached name is null; otherwise it
     * returns the cached value, which can be "...".
     */
    public String getUserName() {

        if (mUserIsLogged && mUserName == null) {
            SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
            mUserName = sharedPreferencesLocal.getString(KEY_NICK, "...");
        }
        return mUserName;
    }

    public boolean isBackupMediaEnabled() {

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mBackupMediaEnabled = sharedPreferencesLocal.getBoolean(KEY_BACKUP_ENABLED, false);
        return mBackupMediaEnabled;
    }

    /**
     * Defaults to true, so a fresh install counts as a first login until setLoggedFirstTime(false)
     * is stored.
     */
    public boolean isLoggedFirstTime() {

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        mLoggedFirstTime = sharedPreferencesLocal.getBoolean(KEY_LOGGED_FIRST_TIME, true);
        return mLoggedFirstTime;
    }

    public boolean isUnlimitedTransfer() {
        return mHasUnlimitedTransfer;
    }

    /**
     * Destroys the current DatabaseHelper before switching credentials. The credentials are then
     * applied in memory and in preferences before setUserStatus(true) marks the session active.
     * Only after that do the remote config refresh and the downloaded-files DB upgrade run.
     */
    public void login(String userId, String sessionKey, String login) {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(Application.getInstance().getBaseContext());
        if (databaseHelper != null) {
            databaseHelper.destroy();
        }

        mSessionKey = sessionKey;
        mUserName = login;
        mUserId = userId;

        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putString(KEY_SESSION, sessionKey);
        editor.putString(KEY_ACCOUNT_ID, userId);
        editor.putString(KEY_NICK, login);
        editor.apply();

        // Writes "active" = true through a second editor, after the credentials, so a later
        // checkIfUserIsLoggedIn finds both the flag and the account id.
        setUserStatus(true);

        RemoteConfigManager.getInstance().updateConfig();

        OrmUpgradeHelper.getInstance().upgradeDownloadedFilesDB();
    }

    /**
     * Asks both services to shut down without toasts and clears their notifications, then resets
     * the login state. After this, checkIfUserIsLoggedIn on the next start sees an empty account
     * id and reports the user as logged out.
     */
    public void logout() {

        // stop download service
        Intent downloadIntent = new Intent(mContext, DownloadService.class);
        downloadIntent.setAction("action_shutdown_download");
        downloadIntent.putExtra("download_show_toasts", false);
        // The shutdown is sent as an intent with the "action_shutdown_download" action through
        // DownloadService.startService, rather than by stopping the service directly.
        DownloadService.startService(mContext, downloadIntent);

        // stop upload service
        Intent uploadIntent = new Intent(mContext, UploadService.class);
        uploadIntent.setAction("action_shutdown_upload");
        uploadIntent.putExtra("upload_show_toasts", false);
        UploadService.startService(mContext, uploadIntent);

        // delete remaining download notifications
        DownloadNotification.getInstance().deleteAllNotification();

        // delete remaining Upload notifications
        UploadNotification.getInstance().deleteAllNotification();

        // reset user data
        setUserStatus(false);
        // setUserStatus(false) has already persisted session "0"; this updates the in-memory key
        // that RequestManager reads.
        setSessionKey("0");

        // Clears the account id and nick so that getUserId and checkIfUserIsLoggedIn both treat
        // the user as signed out.
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putString(KEY_SESSION, "0");
        editor.putString(KEY_ACCOUNT_ID, "");
        editor.putString(KEY_NICK, "...");
        editor.apply();

        mIsUserAdult = false;
        mUserId = "";
        mUserName = "...";
    }

    public void setAvailableTransfer2(LoginResponse.AccountTransfer2 accountTransfer2) {
        setAvailableTransfer(accountTransfer2.getBalanceInfo(), accountTransfer2.getPointsInfo(), accountTransfer2.getHasUnlimitedTransfer());
    }

    /**
     * Every overload ends here, so the cached quota, points and unlimited flag are always
     * persisted together.
     */
    public void setAvailableTransfer(String available, String points, boolean hasUnlimidedTransfer) {

        mAvailableQuota = available;
        mPointsInfo = points;
        mHasUnlimitedTransfer = hasUnlimidedTransfer;
        saveAccountBalance();
    }

    public void setAvailableTransfer(AccountTransfer accountTransfer) {
        setAvailableTransfer(accountTransfer.balanceInfo, accountTransfer.pointsInfo, accountTransfer.hasUnlimitedTransfer);
    }

    /**
     * Converts the JSONObject to text and parses it with Gson into AccountBalance; when parsing
     * yields null, the stored balance is left unchanged.
     */
    public void setBalanceInfo(JSONObject balanceInfo) {

        AccountBalance accountBalance = (GsonHelper.getGson().fromJson(balanceInfo.toString(), AccountBalance.class));
        if (accountBalance != null) {
            setAvailableTransfer(accountBalance.accountBalance);
        }
    }

    public void setLoggedFirstTime(boolean loggedFirstTime) {

        mLoggedFirstTime = loggedFirstTime;
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putBoolean(KEY_LOGGED_FIRST_TIME, loggedFirstTime);
        editor.apply();
    }

    public void setMediaBackupEnable(boolean backupMediaEnabled) {

        mBackupMediaEnabled = backupMediaEnabled;
        SharedPreferences sharedPreferencesLocal = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferencesLocal.edit();
        editor.putBoolean(KEY_BACKUP_ENABLED, mBackupMediaEnabled);
        editor.apply();
    }

    /**
     * The numeric codes are stored in preferences and are not contiguous; 4 to 6 have no constant.
     */
    public enum AccountType {

        UNDEFINED(0),
        FRIEND(1),
        EXPLORER(2),
        MANIAC(3),
        EDU(7),
        SPECIAL(8),
        ICE(9),
        HALLOWEEN(10),
        MINI(11),
        UNLIMITED(12);

        private final int mAccountType;

        AccountType(int type) {
            mAccountType = type;
        }

        /**
         * Linear search over the constants; an unknown code falls back to UNDEFINED. For example,
         * fromType(12) returns UNLIMITED and fromType(5) returns UNDEFINED.
         */
        public static AccountType fromType(int typeId) {
            for (AccountType type : AccountType.values()) {
                if (type.getAccountType() == typeId) {
                    return type;
                }
            }
            return UNDEFINED;
        }

        public int getAccountType() {
            return mAccountType;
        }
    }
}
