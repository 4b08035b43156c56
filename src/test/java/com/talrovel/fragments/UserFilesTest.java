package com.talrovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talrovel.AppRun;
import com.talrovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserFilesTest {

    @Test
    public void browseFoldersPagesRefreshAndBack() {
        String key = FilesRun.apiAccount("uf_browse", "secret123");
        String docs = FilesRun.folder(key, "0", "Docs");
        FilesRun.upload(key, docs, "note.txt", "hello");
        for (int i = 0; i < 21; i++) FilesRun.upload(key, "0", "f" + (10 + i) + ".txt", "x");
        Activity files = FilesRun.ownFiles("uf_browse", "secret123");
        ListView list = files.findViewById(R.id.userfiles_listview);
        assertEquals(20, FilesRun.rows(list).size());
        assertEquals(21, list.getAdapter().getCount()); // and the loading row
        FilesRun.scrollToEnd(list);
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 22);
        assertTrue(FilesRun.rows(list).get(21).startsWith("f30|"));

        FilesRun.folder(key, "0", "Later");
        FilesRun.fragment(files, UserFilesListFragment.class).onRefresh(); // what the pull-to-refresh spinner calls when let go
        AppRun.waitUntil(() -> FilesRun.rows(list).get(1).equals("Later|"));

        FilesRun.row(list, "Docs|").performClick();
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("[Back to uf_browse|, note|5 B | txt|]", FilesRun.rows(list).toString());
        assertTrue(AppRun.screen(files).startsWith(files.getClass().getName() + "\n  Docs\n"));
        files.onBackPressed();
        AppRun.waitUntil(() -> FilesRun.rows(list).get(0).equals("Docs|"));
        FilesRun.row(list, "Docs|").performClick();
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 2);
        FilesRun.row(list, "Back to uf_browse|").performClick();
        AppRun.waitUntil(() -> FilesRun.rows(list).get(0).equals("Docs|"));
        assertTrue(AppRun.screen(files).startsWith(files.getClass().getName() + "\n  uf_browse\n"));
    }

    @Test
    public void createFolder() {
        String key = FilesRun.apiAccount("uf_create", "secret123");
        FilesRun.folder(key, "0", "Docs");
        Activity files = FilesRun.ownFiles("uf_create", "secret123");
        ListView list = files.findViewById(R.id.userfiles_listview);

        createFolder(files, "");
        assertEquals(0, ((androidx.fragment.app.FragmentActivity) files).getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof androidx.fragment.app.DialogFragment).count());
        createFolder(files, "docs");
        AppRun.waitUntil(() -> files.getString(R.string.error_new_folder_used_name).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        createFolder(files, "Photos");
        AppRun.waitUntil(() -> FilesRun.rows(list).toString().equals("[Docs|, Photos|]"));
    }

    private static void createFolder(Activity files, String name) {
        files.findViewById(R.id.userfiles_plus_folder).performClick();
        View dialog = FilesRun.dialog(files);
        ((EditText) dialog.findViewById(R.id.dialog_input_edittext)).setText(name);
        dialog.findViewById(R.id.dialog_input_accept).performClick();
        AppRun.idle();
    }
}
