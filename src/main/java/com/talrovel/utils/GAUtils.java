/*
 * Sends Google Analytics hits through the tracker held by the Application singleton. The string
 * constants and the title of each enum value are the category, action, label and screen-name
 * strings these hits carry. Callers pass them to sendEvent or trackScreen. sendDialogFilterDetails
 * turns a FilterItem into one event whose action names the kind of filter. Every method is static,
 * and the class keeps no state of its own.
 */
package com.talrovel.utils;

import com.talrovel.Application;
import com.talrovel.enums.FiltersType;
import com.talrovel.models.FilterItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAUtils {
    /**
     * Each constant is sent exactly as written, so editing a value changes what is recorded. The
     * leading spaces in values such as BOTTOM_SHEET_GOTO_FOLDER and DIALOG_DOWNLOAD_FILE are part
     * of the string.
     */
    public static final String EXTERNAL_MEDIA_CATEGORY = "External preview";
    public static final String EXTERNAL_MEDIA_VIEDO = "Video";
    public static final String EXTERNAL_MEDIA_AUDIO = "Audio";
    public static final String EXTERNAL_MEDIA_GALLERY = "Gallery";

    public static final String BACK_BUTTON = "Back_Button";

    public static final String RATE_US_CATEGORY = "RateUs";

    public static final String EVENT_SEARCH = "Search";

    public static final String PLAYER_CATEGORY = "PlayerBehavior";

    public static final String EVENT_PLAYER_PROGRESS_E = "Player update progress error";
    public static final String EVENT_PLAYER_BACKGROUND_NOTIFICATION = "Player Background Notification Button";

    public static final String EVENT_PLAYER_BACKGROUND_FRAGMENT = "Player Background Fragment Button";

    public static final String EVENT_DIALOG_FILTER = "Dialog Filter";
    public static final String DIALOG_SEARCH_FILTER = "Dialog filter search";
    public static final String DIALOG_DOWNLOAD_FILTER = "Dialog filter downloads";

    public static final String DIALOG_SETTINGS_CHANGE_SAVE_PATH = "Dialog settings change save path";
    public static final String DIALOG_SETTINGS_CHANE_SAVE_PATH__INTERNAL = "internal";
    public static final String DIALOG_SETTINGS_CHANE_SAVE_PATH__SDCARD = "SDcard";
    public static final String DIALOG_SETTINGS_CHANE_SAVE_PATH__SDCARDERROR = "SDCard not access";

    public static final String BOTTOM_SHEET_CATEGORY = "Bottom Sheet";
    public static final String BOTTOM_SHEET_CLICK = "Show";

    public static final String BOTTOM_SHEET_SAVED_FILES = "Click saved to my files";
    public static final String BOTTOM_SHEET_GOTO_FOLDER = " Click goto folder";
    public static final String BOTTOM_SHEET_GOTO_ROOT = " Click goto root folder";
    public static final String DIALOG_SEARCH_FILTER_RESULT = "DialogSearchFilterResult";
    public static final String DIALOG_SEARCH_FILTER_RESULT_SUCCESS = "Success";
    public static final String DIALOG_SEARCH_FILTER_RESULT_ERROR = "Error";

    public static final String EVENT_GCM_REGISTER = "GCM Register";

    public static final String EVENT_REQUEST = "Request";

    public static final String EVENT_LOGIN = "Login";
    public static final String EVENT_REGISTER = "Register";

    public static final String EVENT_RATE_US_ACCEPT = "RateUs dialog accept";
    public static final String EVENT_RATE_US_CANCEL = "RateUs dialog cancel";
    public static final String DIALOG_DOWNLOAD_FILE = " Dialog Download File";

    public static final String EVENT_MEDIAGALLERY_LOCAL = "MediaGallery Local";
    public static final String EVENT_MEDIAGALLERY_REMOTE = "MediaGallery Remote";

    public static final String LOGOUT = "SettingsLogout";

    public static final String EVENT_PURCHASE = "Purchase";
    public static final String EVENT_PURCHASE_CATEGORY_DIALOG = "Dialog";
    public static final String EVENT_PURCHASE_CATEGORY_ACTIVITY = "PurchaseActivity";
    public static final String EVENT_PURCHASE_RESPONSE = "Purchase Response";
    public static final String EVENT_PURCHASE_SERVER_RESPONSE = "Purchase Server Response";
    public static final String EVENT_PURCHASE_CONSUME_RESPONSE = "Purchase Consume Response";

    public static final String EVENT_SYNCHRONIZATION = "synchronization";

    @Deprecated
    public static final String DOWNLOAD = "Download Files";

    @Deprecated
    public static final String SEARCH = "SearchTerms";
    @Deprecated
    public static final String BACKUP_SETTINGS = "BackupSettings";
    public static final String DIALOG_BACKUP = "DialogBackup";

    /**
     * The action argument becomes the event category, and the filter description becomes the event
     * action. For example, an extension filter with both size bounds set gives action "extension
     * with size" and the extension as label.
     */
    public static void sendDialogFilterDetails(final FilterItem filterItem, final String action) {
        FiltersType filtersType = filterItem.getFiltersType();
        // A type not named in the switch keeps this empty string as the action.
        String excludeList = "";
        switch (filtersType) {
            case TYPE_DOCUMENTS:
                excludeList = "documents";
                break;
            case TYPE_MUSIC:
                excludeList = "music";
                break;
            case TYPE_PICTURES:
                excludeList = "pictures";
                break;
            case TYPE_VIDEOS:
                excludeList = "videos";
                break;
            case TYPE_EXTENSION:
                excludeList = "extension";
                break;
            case TYPE_ALL:
                excludeList = "all";
                break;
        }
        // Both bounds must be nonzero; if either is 0 no suffix is added. Example: TYPE_MUSIC with
        // sizes 10 and 500 gives "music with size", but 0 and 500 gives just "music".
        if (filterItem.getSizeFrom() != 0 && filterItem.getSizeTo() != 0) {
            excludeList += " with size";
        }
        // An account search replaces everything built above, size suffix included, so the action
        // is just "account" whatever the type.
        if (filterItem.getIsAccountSearch()) {
            excludeList = "account";
        }
        // Only extension filters carry a label, the extension itself; every other type sends a
        // null label.
        if (filtersType == FiltersType.TYPE_EXTENSION) {
            sendEvent(action, excludeList, filterItem.getFileExtension());
        } else {
            sendEvent(action, excludeList, null);
        }
    }

    /**
     * Looks up the tracker on each call and sends one event hit; any of the three strings may be
     * null, as sendDialogFilterDetails passes a null label.
     */
    public static void sendEvent(final String category, final String action, final String label) {
        Tracker tracker = Application.getInstance().getGATracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * The screen name is set on the tracker before the hit is built, so this hit carries it; it
     * stays set, so later hits through the same tracker carry it too.
     */
    public static void trackScreen(SCREEN screen) {
        Tracker tracker = Application.getInstance().getGATracker();
        tracker.setScreenName(screen.getTitle());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Button names for the background player; getTitle gives the stored string, which here equals
     * the value name.
     */
    public enum PlayerBackground {
        Prev("Prev"), Play("Play"), Pause("Pause"), Next("Next"), Close("Close");

        private final String title;

        PlayerBackground(String s) {
            title = s;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Outcome strings for push registration events.
     */
    public enum GCMaction {
        Success("Success"), HttpError("HttpError"), Error("Error");

        private final String title;

        GCMaction(String s) {
            title = s;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Outcome strings for purchase events.
     */
    public enum PurchaseResponse {
        Success("Success"), Error("Error"), Cancel("Cancel");

        private final String title;

        PurchaseResponse(String s) {
            title = s;
        }

        public String getTitle() {
            return title;
        }
    }

    @Deprecated
    public enum Search {
        Main
    }

    @Deprecated
    public enum Download {
        Name("Name"), Size("Size");

        private final String title;

        Download(String s) {
            title = s;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Titles differ from value names in case: OFF gives lowercase "off", while ON gives "On".
     */
    public enum DialogBackup {
        ON("On"), OFF("off");

        private final String title;

        DialogBackup(String s) {
            title = s;
        }

        public String getTitle() {
            return title;
        }
    }

    @Deprecated
    public enum DialogSearchFilter {
        FileExtension("FileExtension"), SizeFrom("SizeFrom"), SizeTo("SizeTo"), SearchType("SearchType");

        private final String title;

        DialogSearchFilter(String s) {
            title = s;
        }

        public String getTitle() {
            return title;
        }
    }

    @Deprecated
    public enum BackupSettings {
        /**
         * Several titles hold spaces and symbols, such as "WIFI & 3G" for TRANSFER_WIFI3G, so the
         * name of a value cannot stand in for its title.
         */
        TRANSFER("Transfer"), TRANSFER_WIFI("WIFI"), TRANSFER_WIFI3G("WIFI & 3G"), MEDIA("Media"), MEDIA_PHOTO("photo"), MEDIA_VIDEO("video"), MEDIA_BOTH("photo & video");

        private final String title;

        BackupSettings(String s) {
            title = s;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * trackScreen sends the title, not the enum name, so USER_FILES is recorded as "MyFiles" and
     * PRV_MESSAGES as "Private Messages". Renaming a value leaves the recorded screen name as it
     * was, but changing its title changes it.
     */
    public enum SCREEN {
        AUDIO("Audio"),
        DOWNLOADS("Downloads"),
        GALLERY("Gallery"),
        LOCALAUDIO("LocalAudio"),
        LOCALGALLERY("LocalGallery"),
        LOCALVIDEO("LocalVideo"),
        LOGIN("Login"),
        REGISTER("Register"),
        REMIND_PASSWORD("RemindPassword"),
        SET_NEW_PASSWORD("SetNewPassword"),
        USER_FILES("MyFiles"),
        OTHER_FILES("Other Files"),
        SAVED_FILES("Saved Files"),
        SEARCH("Search"),
        SETTINGS("Settings"),
        PAYMENTS("Payments"),
        VIDEO("Video"),
        MEDIAGALLERY_REMOTE("MediaGallery Remote"),
        MEDIAGALLERY_LOCAL("MediaGallery Local"),
        HOME("Home"),
        PRV_MESSAGES("Private Messages"),
        UPLOAD("Upload"),
        RATE_US_OPEN("RateUs open");

        private final String title;

        SCREEN(String screen) {
            title = screen;
        }

        public String getTitle() {
            return title;
        }
    }

}
