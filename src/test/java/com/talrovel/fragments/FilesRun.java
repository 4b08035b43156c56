package com.talrovel.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.adapters.AdapterWithLoading;
import com.talrovel.helpers.RatingHelper;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.SessionManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Another account's data made through the backend stand-in's own HTTP API, and the way to own files. */
final class FilesRun {

    private FilesRun() {
    }

    /** Registers an account and logs it in through the API; returns its Api-Key. */
    static String apiAccount(String name, String password) {
        AppRun.account(name, password);
        return call("POST", "/account/login", null, "{\"AccountName\":\"" + name + "\",\"Password\":\"" + password + "\"}").get("ApiKey").getAsString();
    }

    static String accountId(String key) {
        return call("GET", "/folders/tree?FolderId=0", key, null).getAsJsonObject("Owner").get("Id").getAsString();
    }

    /** Creates a folder and returns its id. */
    static String folder(String key, String parentId, String name) {
        return call("POST", "/folders/create", key, "{\"FolderName\":\"" + name + "\",\"ParentId\":\"" + parentId + "\"}").get("FolderId").getAsString();
    }

    static void password(String key, String folderId, String password) {
        call("POST", "/folders/changePassword", key, "{\"FolderId\":\"" + folderId + "\",\"Password\":\"" + password + "\"}");
    }

    /** Uploads a small file in one chunk, as the app's uploader does. */
    static void upload(String key, String folderId, String name, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String url = call("POST", "/files/upload/partialUpload", key, "{\"FolderId\":\"" + folderId + "\",\"Name\":\"" + name
                + "\",\"Size\":" + data.length + ",\"Hash\":\"h" + name + "\"}").get("Url").getAsString();
        String head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n";
        byte[] body = (head + text + "\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8);
        send("POST", url, null, "multipart/form-data; boundary=b", body, "0-" + (data.length - 1));
    }

    /** The Code of the stand-in's refusal, or 0 when it answers. */
    static int fails(String method, String path, String key, String json) {
        try {
            call(method, path, key, json);
            return 0;
        } catch (IllegalStateException e) {
            return Integer.parseInt(e.getMessage().replaceAll(".*\\{\"Code\":(\\d+).*", "$1"));
        }
    }

    static JsonObject call(String method, String path, String key, String json) {
        String url = AppRun.server(0).url() + "/api/v3" + path;
        return JsonParser.parseString(send(method, url, key, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8), null)).getAsJsonObject();
    }

    private static String send(String method, String url, String key, String type, byte[] body, String range) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (key != null) c.setRequestProperty("Api-Key", key);
            if (range != null) c.setRequestProperty("File-Range", range);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                c.getOutputStream().write(body);
            }
            if (c.getResponseCode() >= 300) {
                throw new IllegalStateException(method + " " + url + ": " + new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return text.isEmpty() ? "{}" : text;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in through the app's form, as on a fresh install: forgets the singletons that an earlier test of this JVM left,
     * which hold that test's preferences, and its request queue (a GET whose reply that test never took holds back every
     * later GET of the same URL).
     */
    static Activity logIn(String name, String password) {
        try {
            for (Class<?> type : new Class<?>[] {SessionManager.class, RatingHelper.class, RequestManager.class}) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return AppRun.logIn(name, password);
    }

    static Activity ownFiles(String name, String password) {
        return ownFiles(name, password, false);
    }

    /** Logs in through the app and opens own files from the drawer; "not now" on the rate-us dialog unless asked to keep it. */
    static Activity ownFiles(String name, String password, boolean rateUs) {
        Activity home = logIn(name, password);
        home.findViewById(R.id.navigation_user_files).performClick();
        AppRun.idle();
        Activity files = AppRun.follow(home);
        AppRun.waitUntil(() -> ((android.widget.ListView) files.findViewById(R.id.userfiles_listview)).getAdapter() != null
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) files.findViewById(R.id.user_files_swipe_refresh_layout)).isRefreshing());
        if (rateUs) return files;
        dialog(files).findViewById(R.id.dialog_rate_us_btn_cancel).performClick(); // a new id from 100 up counts as a power user
        AppRun.idle();
        return files;
    }

    /** The texts of each row of a list as its adapter draws them, but the loading row. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) != AdapterWithLoading.VIEW_TYPE_LOADING) out.add(texts(adapter.getView(i, null, list)));
        }
        return out;
    }

    /** Scrolls to the end of the list: draws its last row (the loading row asks for the next page). */
    static void scrollToEnd(ListView list) {
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The row whose texts hold the given text, as its adapter draws it. */
    static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Taps the shown view with this text (or its nearest clickable parent). */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no " + text + " in " + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppRun.idle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view of the dialog shown last. */
    static View dialog(Activity activity) {
        AppRun.idle();
        View shown = shownDialog(activity);
        if (shown == null) throw new AssertionError("no dialog");
        return shown;
    }

    static View shownDialog(Activity activity) {
        DialogFragment last = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) last = (DialogFragment) f;
        }
        return last == null ? null : last.getDialog().getWindow().getDecorView();
    }

    /** Waits for a dialog with this title. */
    static void waitDialog(Activity activity, int title) {
        AppRun.waitUntil(() -> shownDialog(activity) != null && find(shownDialog(activity), activity.getString(title)) != null);
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the "more" button of a row, then the bottom menu's item; lets the menu's closing animation end. */
    static void rowMenu(Activity activity, ListView list, String row, int item) {
        row(list, row).findViewById(R.id.cell_file_more_button).performClick();
        AppRun.idle();
        tap(activity.findViewById(R.id.bottom_menu_items), activity.getString(item));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Types into the input dialog shown last and accepts. */
    static void input(Activity activity, String text) {
        View dialog = dialog(activity);
        ((android.widget.EditText) dialog.findViewById(R.id.dialog_input_edittext)).setText(text);
        dialog.findViewById(R.id.dialog_input_accept).performClick();
        AppRun.idle();
    }

    static void waitToast(Activity activity, int text) {
        AppRun.waitUntil(() -> activity.getString(text).equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    /** Taps the toolbar's or the action mode's menu item with this id, from its overflow menu when it found no room. */
    static void action(Activity activity, int id) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // an action mode slides in
        View menu = actionView(activity.getWindow().getDecorView(), id);
        if (menu == null) throw new AssertionError("no action " + activity.getResources().getResourceEntryName(id));
        ((androidx.appcompat.widget.ActionMenuView) menu).getMenu().performIdentifierAction(id, 0);
        AppRun.idle();
    }

    private static View actionView(View view, int id) {
        if (view instanceof androidx.appcompat.widget.ActionMenuView && view.isShown()
                && ((androidx.appcompat.widget.ActionMenuView) view).getMenu().findItem(id) != null) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = actionView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the activity that this one started for a result, over it (this one stops), and returns it. */
    static Activity startedForResult(Activity activity) {
        android.content.Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        lifecycle(activity, "performPause");
        lifecycle(activity, "performStop", from(boolean.class, false), from(String.class, "covered"));
        Activity started = AppRun.start(intent);
        AppRun.idle();
        return started;
    }

    /** Hands the result that the finished activity set back to the one that started it, which comes back to the front. */
    static void returnResult(Activity from, Activity to) {
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(to).getNextStartedActivityForResult();
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(sent.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        lifecycle(to, "performRestart", from(boolean.class, true));
        lifecycle(to, "performResume", from(boolean.class, false), from(String.class, "uncovered"));
        AppRun.idle();
    }

    /** One step of the system's lifecycle, as Robolectric's ActivityController takes it. */
    static void lifecycle(Activity activity, String step, ReflectionHelpers.ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, step, args);
        AppRun.idle();
    }

    /** Logs in, searches for a file from the home screen, and goes to its owner's files through the found row's menu. */
    static Activity otherFiles(String name, String password, String file) {
        Activity home = logIn(name, password);
        android.widget.EditText search = home.findViewById(R.id.main_search);
        search.setText(file);
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Activity found = AppRun.follow(home);
        AppRun.waitUntil(() -> found.findViewById(R.id.cell_file_more_button) != null);
        found.getWindow().getDecorView().findViewById(R.id.cell_file_more_button).performClick();
        AppRun.idle();
        tap(found.getWindow().getDecorView(), found.getString(R.string.menu_bottom_sheet_go_to_user_files));
        Activity files = AppRun.follow(found);
        ListView tree = files.findViewById(R.id.fragment_base_tree_listview);
        AppRun.waitUntil(() -> tree.getAdapter() != null && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) files.findViewById(R.id.other_files_swipe_refresh_layout)).isRefreshing());
        return files;
    }

    /** Lets a reply that the stand-in already sent reach the screen. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        AppRun.waitUntil(() -> System.currentTimeMillis() > end);
    }

    static void send(String key, String to, String subject, String body) {
        call("POST", "/messages/send", key, "{\"AccountTo\":\"" + to + "\",\"Subject\":\"" + subject + "\",\"Body\":\"" + body + "\"}");
    }

    /** Logs in and opens the private messages from the drawer; waits for both tabs. */
    static Activity messages(String name, String password) {
        Activity home = logIn(name, password);
        home.findViewById(R.id.navigation_messages).performClick();
        AppRun.idle();
        Activity messages = AppRun.follow(home);
        AppRun.waitUntil(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) messages.findViewById(R.id.prv_messages_inbox_swipe_refresh_layout)).isRefreshing()
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) messages.findViewById(R.id.prv_messages_outbox_swipe_refresh_layout)).isRefreshing());
        return messages;
    }
}
