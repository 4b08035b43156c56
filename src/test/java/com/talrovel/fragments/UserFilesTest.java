/*
 * Tests the signed-in user's own files list against server data seeded through FilesRun's API
 * calls, checking the list rows and, where it matters, the server. It covers paging and refresh,
 * entering and leaving folders, and creating, renaming, moving through the folder chooser and
 * deleting through the selection action mode. It also covers setting and removing a folder
 * password, and the rating prompt shown once. Row actions go through the more button and a menu
 * string, prompts are answered with FilesRun.input, and results arrive asynchronously, so most
 * checks poll with AppRun.waitUntil.
 */
package com.talrovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.models.DownloadListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserFilesTest {
    /**
     * The per-row more button whose menu every rowMenu call below opens.
     */
    private static final int MORE = R.id.cell_file_more_button;

    @Test
    public void browseFoldersPagesRefreshAndBack() {
        String key = FilesRun.apiAccount("uf_browse");
        String docs = FilesRun.folder(key, "0", "Docs");
        FilesRun.upload(key, docs, "note.txt", "hello");
        // Twenty-one files, f10 to f30; with two-digit numbers, text order matches number order,
        // so f30 ends up as the last row.
        for (int i = 0; i < 21; i++) FilesRun.upload(key, "0", "f" + (10 + i) + ".txt", "x");
        Activity files = FilesRun.ownFiles("uf_browse");
        ListView list = files.findViewById(R.id.userfiles_listview);
        // The first page shows 20 of the 22 entries (Docs plus 21 files). rows leaves out the
        // extra loading row that the adapter counts.
        assertEquals(20, FilesRun.rows(list).size());
        assertEquals(21, list.getAdapter().getCount()); // and the loading row
        FilesRun.scrollToEnd(list);
        // Scrolling brings the second page: 22 entries with no loading row, and f30 at index 21.
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 22);
        assertTrue(FilesRun.rows(list).get(21).startsWith("f30|"));

        // A folder created on the server after the list loaded appears only once the list is
        // refreshed.
        FilesRun.folder(key, "0", "Later");
        FilesRun.fragment(files, UserFilesListFragment.class).onRefresh(); // what the pull-to-refresh spinner calls when let go
        // Later takes index 1, directly after Docs.
        AppRun.waitUntil(() -> FilesRun.rows(list).get(1).equals("Later|"));

        FilesRun.row(list, "Docs|").performClick();
        // Inside Docs the adapter holds two rows: the back row and note.txt.
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("[Back to uf_browse|, note|5 B | txt|]", FilesRun.rows(list).toString());
        // The screen's text shows the open folder's name as its title.
        assertTrue(AppRun.screen(files).startsWith(files.getClass().getName() + "\n  Docs\n"));
        // Back from a folder returns to the root, with Docs first again.
        files.onBackPressed();
        AppRun.waitUntil(() -> FilesRun.rows(list).get(0).equals("Docs|"));
        FilesRun.row(list, "Docs|").performClick();
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 2);
        // The open folder's options are a folder's: no file download
        assertEquals("Delete|Move|Rename|Set password|Download folder|", FilesRun.folderOptions(files, R.id.user_file_extra_button));
        FilesRun.action(files, R.id.user_file_extra_button); // closes them
        // The back row does what the back key did, and the title returns to the account name.
        FilesRun.row(list, "Back to uf_browse|").performClick();
        AppRun.waitUntil(() -> FilesRun.rows(list).get(0).equals("Docs|"));
        assertTrue(AppRun.screen(files).startsWith(files.getClass().getName() + "\n  uf_browse\n"));
    }

    @Test
    public void createFolder() {
        String key = FilesRun.apiAccount("uf_create");
        FilesRun.folder(key, "0", "Docs");
        Activity files = FilesRun.ownFiles("uf_create");
        ListView list = files.findViewById(R.id.userfiles_listview);

        // An empty name is dropped before any request is made, so no progress dialog appears.
        createFolder(files, "");
        assertNull(FilesRun.shownDialog(files)); // nothing sent: no progress dialog
        // The used-name check ignores case: "docs" clashes with the existing Docs.
        createFolder(files, "docs");
        FilesRun.waitToast(files, R.string.error_new_folder_used_name);
        createFolder(files, "Photos");
        // A free name is created and listed after Docs.
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[Docs|, Photos|]"));
    }

    /**
     * Opens the new-folder prompt from the plus-folder button and types the given name into it.
     */
    private static void createFolder(Activity files, String name) {
        files.findViewById(R.id.userfiles_plus_folder).performClick();
        FilesRun.input(files, name);
    }

    @Test
    public void renameFileAndFolder() {
        String key = FilesRun.apiAccount("uf_rename");
        FilesRun.folder(key, "0", "Docs");
        FilesRun.upload(key, "0", "note.txt", "hello");
        FilesRun.upload(key, "0", "old.txt", "hi");
        Activity files = FilesRun.ownFiles("uf_rename");
        ListView list = files.findViewById(R.id.userfiles_listview);

        // Renaming a file changes only its shown name; its size and extension stay the same.
        FilesRun.rowMenu(files, list, "note|5 B | txt|", MORE, R.string.button_change_name);
        FilesRun.input(files, "memo");
        FilesRun.waitToast(files, R.string.toast_name_changed_success);
        // Docs keeps index 0, so the renamed file is checked at index 1.
        AppRun.waitUntil(() -> FilesRun.rows(list).get(1).equals("memo|5 B | txt|"));
        FilesRun.rowMenu(files, list, "Docs|", MORE, R.string.button_change_name);
        FilesRun.input(files, "Papers");
        AppRun.waitUntil(() -> FilesRun.rows(list).get(0).equals("Papers|"));

        // Renaming to the current name is refused with its own toast.
        FilesRun.rowMenu(files, list, "Papers|", MORE, R.string.button_change_name);
        FilesRun.input(files, "Papers");
        FilesRun.waitToast(files, R.string.toast_change_file_name_same_name);
        FilesRun.rowMenu(files, list, "memo|5 B | txt|", MORE, R.string.button_change_name);
        // Renaming memo to "old" clashes with the existing old.txt and is refused.
        FilesRun.input(files, "old");
        FilesRun.waitToast(files, R.string.toast_change_file_name_exists);
        // Neither refused rename changed the list.
        assertEquals("[Papers|, memo|5 B | txt|, old|2 B | txt|]", FilesRun.rows(list).toString());
    }

    @Test
    public void moveThroughTheFolderChooser() {
        String key = FilesRun.apiAccount("uf_move");
        FilesRun.folder(key, "0", "Docs");
        FilesRun.folder(key, "0", "Papers");
        FilesRun.upload(key, "0", "note.txt", "hello");
        Activity files = FilesRun.ownFiles("uf_move");
        ListView list = files.findViewById(R.id.userfiles_listview);

        // Move from a row's menu starts a selection holding that row; the action mode's move
        // button then opens the folder chooser for a result.
        FilesRun.rowMenu(files, list, "Papers|", MORE, R.string.button_move_file);
        FilesRun.action(files, R.id.user_files_actionmode_move);
        Activity chooser = FilesRun.startedForResult(files);
        ListView folders = chooser.findViewById(R.id.file_chooser_listview);
        AppRun.waitUntil(() -> folders.getAdapter().getCount() == 2);
        chooser.findViewById(R.id.file_chooser_btn_cancel).performClick();
        // returnResult hands the chooser's result back to the files screen; after a cancel,
        // nothing moves.
        FilesRun.returnResult(chooser, files);
        assertEquals("[Docs|, Papers|, note|5 B | txt|]", FilesRun.rows(list).toString()); // no check boxes: the selection ended

        FilesRun.rowMenu(files, list, "note|5 B | txt|", MORE, R.string.button_move_file);
        FilesRun.action(files, R.id.user_files_actionmode_move);
        Activity chooser2 = FilesRun.startedForResult(files);
        ListView folders2 = chooser2.findViewById(R.id.file_chooser_listview);
        AppRun.waitUntil(() -> folders2.getAdapter().getCount() == 2);
        assertEquals("[Docs|, Papers|]", FilesRun.rows(folders2).toString()); // folders only
        FilesRun.row(folders2, "Docs|").performClick();
        // Inside Docs the chooser shows only its back row, since Docs has no subfolders.
        AppRun.waitUntil(() -> FilesRun.rows(folders2).toString().equals("[Back to uf_move|]"));
        chooser2.findViewById(R.id.file_chooser_btn_accept).performClick();
        // Accepting moves note.txt into Docs, and the list then shows Docs's content.
        FilesRun.returnResult(chooser2, files);
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[Back to uf_move|, note|5 B | txt|]"));
        assertEquals(files.getString(R.string.toast_move_success, files.getString(R.string.files_second)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteThroughTheActionModeAndConfirm() {
        String key = FilesRun.apiAccount("uf_delete");
        FilesRun.folder(key, "0", "Docs");
        FilesRun.upload(key, "0", "note.txt", "hello");
        FilesRun.upload(key, "0", "keep.txt", "hi");
        Activity files = FilesRun.ownFiles("uf_delete");
        ListView list = files.findViewById(R.id.userfiles_listview);

        // A long click starts the selection with Docs, and ticking note's checkbox adds it as
        // well.
        FilesRun.row(list, "Docs|").performLongClick();
        FilesRun.row(list, "note|5 B | txt|").findViewById(R.id.cell_file_checkbox).performClick();
        FilesRun.action(files, R.id.user_files_actionmode_delete);
        // Cancelling the confirmation leaves all three items in place; idle runs pending work
        // before the list is checked.
        FilesRun.dialog(files).findViewById(R.id.dialog_confirm_btn_cancel).performClick();
        AppRun.idle();
        assertEquals("[Docs|, note|5 B | txt|, keep|2 B | txt|]", FilesRun.rows(list).toString());

        FilesRun.row(list, "Docs|").performLongClick();
        FilesRun.row(list, "note|5 B | txt|").findViewById(R.id.cell_file_checkbox).performClick();
        FilesRun.action(files, R.id.user_files_actionmode_delete);
        FilesRun.dialog(files).findViewById(R.id.dialog_confirm_btn_accept).performClick();
        // Accepting deletes the folder and the file together, leaving only keep.txt.
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[keep|2 B | txt|]"));
        assertEquals(files.getString(R.string.toast_remove_success, files.getString(R.string.elements_second)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAndRemoveAFolderPassword() {
        String key = FilesRun.apiAccount("uf_password");
        // The Docs folder's tree URL, requested further down as a different account to see whether
        // the password applies.
        String tree = "/folders/tree?AccountId=" + FilesRun.accountId(key) + "&FolderId=" + FilesRun.folder(key, "0", "Docs");
        String other = FilesRun.apiAccount("uf_password_b");
        Activity files = FilesRun.ownFiles("uf_password");
        ListView list = files.findViewById(R.id.userfiles_listview);

        FilesRun.rowMenu(files, list, "Docs|", MORE, R.string.button_set_password);
        View dialog = FilesRun.dialog(files);
        ((CheckBox) dialog.findViewById(R.id.set_pass_chb_protected)).performClick();
        dialog.findViewById(R.id.set_pass_btn_accept).performClick(); // empty: refused by the dialog
        AppRun.idle();
        // The refusal shows as the input field's error, using the invalid password text.
        assertEquals(files.getString(R.string.toast_invalid_password), ((EditText) dialog.findViewById(R.id.set_pass_et_input)).getError().toString());
        ((EditText) dialog.findViewById(R.id.set_pass_et_input)).setText("open sesame");
        dialog.findViewById(R.id.set_pass_btn_accept).performClick();
        FilesRun.waitToast(files, R.string.toast_change_folder_password_success);
        // With the password set, the other account's request gives 10.
        assertEquals(10, FilesRun.fails("GET", tree, other, null));

        // The list must first reload with Docs marked as protected; only then is the checkbox
        // clicked, which unticks it.
        AppRun.waitUntil(() -> ((DownloadListItem) list.getAdapter().getItem(0)).isHasPassword()); // the list reloaded
        FilesRun.rowMenu(files, list, "Docs|", MORE, R.string.button_set_password);
        ((CheckBox) FilesRun.dialog(files).findViewById(R.id.set_pass_chb_protected)).performClick(); // unchecked: removes it
        FilesRun.waitToast(files, R.string.toast_change_folder_password_removed);
        // Once the password is removed, the same request gives 0.
        assertEquals(0, FilesRun.fails("GET", tree, other, null));
    }

    @Test
    public void rateUsTwoWeeksAfterTheFirstStartOnce() {
        AppRun.account("uf_rate", FilesRun.PW);
        Activity first = FilesRun.ownFiles("uf_rate");
        // No prompt appears on the first start.
        assertNull(FilesRun.shownDialog(first));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(first);
        // Moves the stored rating time back 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, one day more
        // than two weeks; a missing key reads as 0 and becomes negative. commit writes at once, so
        // the relaunch sees the new value.
        prefs.edit().putLong("key_rating_time", prefs.getLong("key_rating_time", 0) - 15L * 24 * 3600 * 1000).commit(); // two weeks pass
        Activity home = AppRun.launch(); // still logged in
        home.findViewById(R.id.navigation_user_files).performClick();
        Activity files = AppRun.follow(home);
        // Opening the files screen now shows the prompt, and accepting it starts an intent to the
        // app's store page.
        FilesRun.dialog(files).findViewById(R.id.dialog_rate_us_btn_accept).performClick();
        AppRun.idle();
        Intent store = shadowOf(files).getNextStartedActivity();
        assertEquals("market://details?id=pl.jalridex.mobile", store.getDataString());

        // Covering and restarting the screen goes through a path that could show the prompt again;
        // this time none must appear.
        FilesRun.covered(files);
        FilesRun.lifecycle(files, "performRestart", from(boolean.class, true));
        assertNull(FilesRun.shownDialog(files)); // once only
    }
}
