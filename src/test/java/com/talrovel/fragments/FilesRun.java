/*
 * Helpers for the fragment tests. One half puts data into other accounts over the server's /api/v3
 * HTTP API; call and send add the Api-Key and File-Range headers and turn any status of 300 or
 * above into an IllegalStateException carrying the reply body. The other half drives the app under
 * Robolectric as a user would. It logs in, opens drawer screens, reads list rows as their adapters
 * draw them, taps toolbar and menu items, and finds shown dialogs. It also steps activities
 * through pause, stop, restart and resume by reflection, so that results pass between screens.
 */
package com.talrovel.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.adapters.AdapterWithLoading;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Other accounts' data made through the backend stand-in's own HTTP API, and the app driven as a user would. */
final class FilesRun {

    /** Every test account's password. */
    static final String PW = "secret123";

    private FilesRun() {
    }

    /** Registers an account and logs it in through the API; returns its Api-Key. */
    static String apiAccount(String name) {
        // The account is made through AppRun first, then logged in over the API for a key of its
        // own.
        AppRun.account(name, PW);
        return call("POST", "/account/login", null, "{\"AccountName\":\"" + name + "\",\"Password\":\"" + PW + "\"}").get("ApiKey").getAsString();
    }

    static String accountId(String key) {
        // Reads Owner.Id from the tree of the root folder, 0.
        return call("GET", "/folders/tree?FolderId=0", key, null).getAsJsonObject("Owner").get("Id").getAsString();
    }

    /** Creates a folder and returns its id. */
    static String folder(String key, String parentId, String name) {
        return call("POST", "/folders/create", key, "{\"FolderName\":\"" + name + "\",\"ParentId\":\"" + parentId + "\"}").get("FolderId").getAsString();
    }

    static void password(String key, String folderId, String password) {
        // The reply is ignored; a refusal still throws from send.
        call("POST", "/folders/changePassword", key, "{\"FolderId\":\"" + folderId + "\",\"Password\":\"" + password + "\"}");
    }

    /** Uploads a small file in one chunk, as the app's uploader does. */
    static void upload(String key, String folderId, String name, String text) {
        // The size counts UTF-8 bytes, not chars: "héllo" is 5 chars but declares 6.
        int size = text.getBytes(StandardCharsets.UTF_8).length;
        String url = call("POST", "/files/upload/partialUpload", key, "{\"FolderId\":\"" + folderId + "\",\"Name\":\"" + name
                + "\",\"Size\":" + size + ",\"Hash\":\"h" + name + "\"}").get("Url").getAsString();
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n" + text + "\r\n--b--\r\n";
        // The range 0 to size-1 names the whole text as one chunk; the upload URL is already
        // complete, so send posts to it directly and sends no key.
        send("POST", url, null, "multipart/form-data; boundary=b", body, "0-" + (size - 1));
    }

    static void message(String key, String to, String subject, String body) {
        call("POST", "/messages/send", key, "{\"AccountTo\":\"" + to + "\",\"Subject\":\"" + subject + "\",\"Body\":\"" + body + "\"}");
    }

    /** The Code of the stand-in's refusal, or 0 when it answers. */
    static int fails(String method, String path, String key, String json) {
        try {
            call(method, path, key, json);
            return 0;
        } catch (IllegalStateException e) {
            // Relies on send's message ending with the reply body: the regex keeps the digits
            // after {"Code":, so a body {"Code":404,...} gives 404.
            return Integer.parseInt(e.getMessage().replaceAll(".*\\{\"Code\":(\\d+).*", "$1"));
        }
    }

    static JsonObject call(String method, String path, String key, String json) {
        // Paths are relative to /api/v3 on server 0, and every body is sent as JSON.
        return JsonParser.parseString(send(method, AppRun.server(0).url() + "/api/v3" + path, key, "application/json", json, null)).getAsJsonObject();
    }

    private static String send(String method, String url, String key, String type, String body, String range) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (key != null) c.setRequestProperty("Api-Key", key);
            if (range != null) c.setRequestProperty("File-Range", range);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status below 300 counts as success; error bodies are read from getErrorStream,
            // since getInputStream throws on error statuses.
            boolean ok = c.getResponseCode() < 300;
            String text = new String((ok ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            if (!ok) throw new IllegalStateException(method + " " + url + ": " + text);
            // An empty success body becomes {}, so callers can still parse it as an object.
            return text.isEmpty() ? "{}" : text;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in through the app's form as on a fresh install (AppRun.launch starts a fresh process). */
    static Activity logIn(String name) {
        return AppRun.logIn(name, PW);
    }

    /** Logs in and opens a screen from the drawer; waits until the given pull-to-refresh spinners stop. */
    static Activity drawer(String name, int item, int... spinners) {
        Activity home = logIn(name);
        home.findViewById(item).performClick();
        AppRun.idle();
        Activity screen = AppRun.follow(home);
        // Waits on each listed SwipeRefreshLayout to stop refreshing, so the first load has
        // arrived before the test reads the list.
        for (int spinner : spinners) AppRun.waitUntil(() -> !((SwipeRefreshLayout) screen.findViewById(spinner)).isRefreshing());
        return screen;
    }

    /** Own files from the drawer. */
    static Activity ownFiles(String name) {
        return drawer(name, R.id.navigation_user_files, R.id.user_files_swipe_refresh_layout);
    }

    /** Taps the open folder's toolbar "Folder options"; returns the texts of the bottom menu that it opens. */
    static String folderOptions(Activity files, int action) {
        action(files, action);
        // The menu's items come back as one string from texts, for example A|B|.
        return texts(files.findViewById(R.id.bottom_menu_items));
    }

    /** Logs in, searches for a file from the home screen, and goes to its owner's files through the found row's menu. */
    static Activity otherFiles(String name, String file) {
        Activity home = logIn(name);
        EditText search = home.findViewById(R.id.main_search);
        search.setText(file);
        // Sends the search action as the keyboard's search key would; the results open in a new
        // activity, which follow picks up.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity found = AppRun.follow(home);
        AppRun.waitUntil(() -> found.findViewById(R.id.cell_file_more_button) != null);
        found.findViewById(R.id.cell_file_more_button).performClick();
        AppRun.idle();
        AppRun.tap(found.getWindow().getDecorView(), found.getString(R.string.menu_bottom_sheet_go_to_user_files));
        Activity files = AppRun.follow(found);
        // Waits for the owner's files to finish loading.
        AppRun.waitUntil(() -> !((SwipeRefreshLayout) files.findViewById(R.id.other_files_swipe_refresh_layout)).isRefreshing());
        return files;
    }

    /** The texts of each row of a list as its adapter draws them, but the loading row. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Loading rows are skipped by view type; every other row is drawn fresh, with no view
            // to reuse, and flattened to text.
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
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are drawn with no view to reuse, so a row that is off screen is found as well.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) return row;
        }
        // On a miss, the error lists every row's text, so it shows what was there.
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A TextView adds its text and a | separator, then its children follow depth first: a row
        // with title alpha and size 2 KB gives alpha|2 KB|.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static View first(View view, Predicate<View> test) {
        // Depth-first over visible views only; returns the first match in layout order, or null.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a row's "more" button, then the bottom menu's item; lets the menu's closing animation end. */
    static void rowMenu(Activity activity, ListView list, String row, int button, int item) {
        row(list, row).findViewById(button).performClick();
        AppRun.idle();
        AppRun.tap(activity.findViewById(R.id.bottom_menu_items), activity.getString(item));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the toolbar's or the action mode's menu item with this id, from its overflow menu when it found no room. */
    static void action(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // an action mode slides in
        // Looks for the ActionMenuView whose menu holds the id; items that found no room still sit
        // in that menu, in its overflow, so performIdentifierAction reaches them without opening
        // it.
        View menu = first(activity.getWindow().getDecorView(), v -> v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(id) != null);
        // Names the missing item by its resource entry name.
        if (menu == null) throw new AssertionError("no action " + activity.getResources().getResourceEntryName(id));
        ((ActionMenuView) menu).getMenu().performIdentifierAction(id, 0);
        AppRun.idle();
    }

    /** The view of the dialog shown last. */
    static View dialog(Activity activity) {
        AppRun.idle();
        View shown = shownDialog(activity);
        if (shown == null) throw new AssertionError("no dialog");
        return shown;
    }

    static View shownDialog(Activity activity) {
        View last = null;
        // Of all showing DialogFragments, the last one in the fragment manager's list wins;
        // dialogs not shown through a DialogFragment are not seen.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                last = ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        // Returns null when none shows, which waitDialog keeps polling on.
        return last;
    }

    static void waitDialog(Activity activity, int title) {
        AppRun.waitUntil(() -> shownDialog(activity) != null && AppRun.find(shownDialog(activity), activity.getString(title)) != null);
    }

    /** Types into the input dialog shown last and accepts. */
    static void input(Activity activity, String text) {
        View dialog = dialog(activity);
        ((EditText) dialog.findViewById(R.id.dialog_input_edittext)).setText(text);
        dialog.findViewById(R.id.dialog_input_accept).performClick();
        AppRun.idle();
    }

    static void waitToast(Activity activity, int text) {
        // String.valueOf turns a missing toast's null into "null", so equals never throws while
        // waiting.
        AppRun.waitUntil(() -> activity.getString(text).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Lets a reply that the stand-in already sent reach the screen. */
    static void settle() {
        // Lets 300 ms of real time pass inside AppRun.waitUntil, so what it runs while polling can
        // deliver the reply.
        long end = System.currentTimeMillis() + 300;
        AppRun.waitUntil(() -> System.currentTimeMillis() > end);
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Returns the first fragment of the type among the activity's fragment manager's own
        // fragments; nested child fragments are not searched.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Starts the activity that this one started for a result, over it (this one stops), and returns it. */
    static Activity startedForResult(Activity activity) {
        // Peek leaves the request recorded, so returnResult can later take it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The caller is paused and stopped before the new activity starts, as when it is covered.
        covered(activity);
        return AppRun.start(intent);
    }

    /** Hands the result that the finished activity set back to the one that started it, which comes back to the front. */
    static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // Feeds the finished activity's result code and intent to the caller for the request it
        // recorded, taking that request off the list.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Then restart and resume, as the system does when the activity on top finishes; the
        // boolean and reason string fill the hidden methods' parameters.
        lifecycle(to, "performRestart", from(boolean.class, true));
        lifecycle(to, "performResume", from(boolean.class, false), from(String.class, "uncovered"));
    }

    static void covered(Activity activity) {
        lifecycle(activity, "performPause");
        lifecycle(activity, "performStop", from(boolean.class, false), from(String.class, "covered"));
    }

    /** One step of the system's lifecycle, as Robolectric's ActivityController takes it. */
    static void lifecycle(Activity activity, String step, ReflectionHelpers.ClassParameter<?>... args) {
        // Calls Activity's hidden lifecycle method by name, so the argument types must match that
        // method's parameters; idle then runs what the step posted.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, step, args);
        AppRun.idle();
    }
}
