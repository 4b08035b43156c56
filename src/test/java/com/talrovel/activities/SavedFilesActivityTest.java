/*
 * Checks the saved-files screen. One account uploads 21 files, and another saves copies of them
 * through ServerData. The app then lists the copies in pages, previews the picture, offers the
 * download for a text file, and opens the owner's files from the more menu.
 */
package com.talrovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.fragments.dialog.DialogDownloadFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedFilesActivityTest {

    @Rule
    public final TestRule fresh = ServerData.freshApp();

    @Test
    public void savedFilesPagePreviewOfferTheDownloadAndGoToTheAccount() {
        AppRun.account("keptowner", "secret123");
        String[] names = new String[21];
        names[0] = "kept.jpg";
        // Only names[0] is a picture, so row 0 opens the media preview while row 1, a text file,
        // opens the download dialog.
        for (int i = 1; i < names.length; i++) names[i] = "kept" + i + ".txt";
        long[] ids = ServerData.upload("keptowner", "secret123", names);
        AppRun.account("keptuser", "secret123");
        ServerData.saveCopies("keptuser", "secret123", ids);
        Activity home = AppRun.logIn("keptuser", "secret123");
        home.findViewById(R.id.navigation_saved_files).performClick();
        Activity screen = AppRun.start(shadowOf(home).getNextStartedActivity());

        ListView list = screen.findViewById(R.id.data_container);
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 20 + 1); // a page and the loading row
        list.setSelection(20);
        // 21 copies are a page of 20 plus one, so the count is 21 both before and after the second
        // page arrives; the view type at 20 tells the two apart.
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 21 && list.getAdapter().getItemViewType(20) != -2);

        list.setSelection(0);
        AppRun.idle();
        list.getChildAt(0).performClick();
        assertEquals(MediaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(1).performClick();
        AppRun.idle();
        assertTrue(SearchActivityTest.shown(screen, DialogDownloadFile.class) != null);

        // The first entry of a file row's bottom menu opens the account that owns the original,
        // here keptowner.
        list.getChildAt(1).findViewById(R.id.cell_file_more_button).performClick();
        ViewGroup menu = screen.findViewById(R.id.bottom_menu_items);
        menu.getChildAt(0).findViewById(R.id.bottom_menu_item_frame).performClick();
        Intent other = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherFilesActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("keptowner", other.getStringExtra("BaseTreeFragment_foldername"));
    }
}
