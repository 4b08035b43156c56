package com.talrovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.PrvMessagesNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherFilesTest {

    @Test
    public void browseStarAndMessageTheOwner() {
        String key = FilesRun.apiAccount("of_owner");
        String docs = FilesRun.folder(key, "0", "Docs");
        FilesRun.upload(key, "0", "ofbrowse.txt", "hello");
        FilesRun.upload(key, docs, "inner.txt", "hi");
        String visitor = FilesRun.apiAccount("of_visitor");
        Activity files = FilesRun.otherFiles("of_visitor", "ofbrowse");
        ListView list = files.findViewById(R.id.fragment_base_tree_listview);
        assertEquals("[Docs|, ofbrowse|5 B | txt|]", FilesRun.rows(list).toString());
        assertEquals("of_owner|", FilesRun.texts(files.findViewById(R.id.other_files_user_bar)));

        ImageView star = files.findViewById(R.id.other_files_add_favorites);
        assertEquals(R.drawable.ic_favourites_off_light, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        AppRun.waitUntil(() -> FilesRun.call("GET", "/friends", visitor, null).getAsJsonArray("Friends").size() == 1);
        assertEquals(R.drawable.ic_favourites_on_light, shadowOf(star.getDrawable()).getCreatedFromResId());
        FilesRun.settle(); // the reply reaches the screen
        star.performClick();
        AppRun.waitUntil(() -> FilesRun.call("GET", "/friends", visitor, null).getAsJsonArray("Friends").size() == 0);
        FilesRun.settle(); // the reply, with no body, reaches the screen
        assertEquals(R.drawable.ic_favourites_off_light, shadowOf(star.getDrawable()).getCreatedFromResId());

        FilesRun.row(list, "Docs|").performClick();
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[Back to of_owner|, inner|2 B | txt|]"));
        assertEquals("Download folder|", FilesRun.folderOptions(files, R.id.other_file_extra_button)); // not a file's "Save to my files"
        FilesRun.action(files, R.id.other_file_extra_button);
        files.findViewById(R.id.other_files_user_bar).performClick();
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[Docs|, ofbrowse|5 B | txt|]"));

        files.findViewById(R.id.other_files_send_message).performClick();
        Intent message = shadowOf(files).getNextStartedActivity();
        assertEquals(PrvMessagesNewActivity.class.getName(), message.getComponent().getClassName());
        String owner = FilesRun.accountId(key);
        assertEquals("{\"Title\":\"\",\"From\":{\"Id\":\"" + owner + "\",\"Name\":\"of_owner\"}}", message.getStringExtra("message_to_respond"));
    }

    @Test
    public void folderAndAccountPasswordPrompts() {
        String key = FilesRun.apiAccount("of_locker");
        String secret = FilesRun.folder(key, "0", "Secret");
        FilesRun.password(key, secret, "pw1");
        FilesRun.upload(key, secret, "hidden.txt", "hello");
        FilesRun.upload(key, "0", "oflocker.txt", "hello");
        AppRun.account("of_guest", FilesRun.PW);
        Activity files = FilesRun.otherFiles("of_guest", "oflocker");
        ListView list = files.findViewById(R.id.fragment_base_tree_listview);

        FilesRun.row(list, "Secret|").performClick();
        FilesRun.waitDialog(files, R.string.dialog_title_folder_password);
        FilesRun.input(files, "wrong");
        FilesRun.waitToast(files, R.string.toast_invalid_password);
        FilesRun.input(files, "pw1");
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[Back to of_locker|, hidden|5 B | txt|]"));

        FilesRun.password(key, "0", "acc1"); // the owner locks the whole account meanwhile
        files.findViewById(R.id.other_files_user_bar).performClick();
        FilesRun.waitDialog(files, R.string.dialog_title_account_password);
        ShadowToast.reset();
        FilesRun.input(files, "wrong");
        FilesRun.waitToast(files, R.string.toast_invalid_password);
        FilesRun.input(files, "acc1");
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[Secret|, oflocker|5 B | txt|]"));
    }

    @Test
    public void adultGate() {
        String key = FilesRun.apiAccount("of_adult");
        String adult = FilesRun.folder(key, "0", "Night");
        FilesRun.upload(key, adult, "late.txt", "hello");
        FilesRun.upload(key, "0", "ofadult.txt", "hello");
        AppRun.server(0).markForAdult(adult);
        AppRun.account("of_young", FilesRun.PW);
        Activity files = FilesRun.otherFiles("of_young", "ofadult");
        ListView list = files.findViewById(R.id.fragment_base_tree_listview);

        FilesRun.row(list, "Night|").performClick();
        FilesRun.dialog(files).findViewById(R.id.dialog_accept_btn_cancel).performClick();
        FilesRun.settle();
        assertEquals("[Night|, ofadult|5 B | txt|]", FilesRun.rows(list).toString());
        FilesRun.row(list, "Night|").performClick();
        FilesRun.dialog(files).findViewById(R.id.dialog_accept_btn_accept).performClick();
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[Back to of_adult|, late|5 B | txt|]"));
        files.onBackPressed();
        AppRun.waitUntil(() -> FilesRun.rows(list).get(0).equals("Night|"));
        FilesRun.row(list, "Night|").performClick(); // asked once a session
        AppRun.waitUntil(() -> FilesRun.rows(list).get(0).equals("Back to of_adult|"));
    }
}
