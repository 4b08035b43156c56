package com.talrovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.download.Files;
import com.talrovel.enums.FiltersType;
import com.talrovel.fragments.dialog.DialogDownloadFile;
import com.talrovel.fragments.dialog.DialogFilters;
import com.talrovel.fragments.dialog.DialogTutorialMoreOptions;
import com.talrovel.managers.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public final TestRule fresh = ServerData.freshApp();

    /** Types the phrase into the home search box and starts its search. */
    static Activity search(Activity home, String phrase) {
        EditText box = home.findViewById(R.id.main_search);
        box.setText(phrase);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return AppRun.follow(home);
    }

    static GridView results(Activity screen) {
        GridView grid = screen.findViewById(R.id.search_grid_view);
        AppRun.waitUntil(() -> grid.getAdapter() != null);
        return grid;
    }

    static Fragment shown(Activity screen, Class<?> type) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    @Test
    public void searchPagesAndSavesAFoundFileToMyFiles() {
        AppRun.account("beachowner", "secret123");
        String[] names = new String[21];
        for (int i = 0; i < names.length; i++) names[i] = String.format("beach%02d.txt", i);
        ServerData.upload("beachowner", "secret123", names);
        AppRun.account("beachuser", "secret123");
        Activity screen = search(AppRun.logIn("beachuser", "secret123"), " beach ");

        GridView grid = results(screen);
        assertEquals(20 + 1, grid.getAdapter().getCount()); // a page and the loading row
        closeTutorial(screen);
        grid.setSelection(20);
        AppRun.waitUntil(() -> grid.getAdapter().getCount() == 21 && grid.getAdapter().getItemViewType(20) != -2);

        grid.setSelection(0);
        AppRun.idle();
        grid.getChildAt(0).findViewById(R.id.cell_file_more_button).performClick();
        ViewGroup menu = screen.findViewById(R.id.bottom_menu_items);
        menu.getChildAt(0).findViewById(R.id.bottom_menu_item_frame).performClick();
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("beach00.txt saved to your files", ShadowToast.getTextOfLatestToast());
        ((BaseMediaActivity) screen).openDrawer(); // the drawer reads the counters as it opens
        AppRun.idle();
        TextView saved = screen.findViewById(R.id.navigation_drawer_textview_saved_files_counter);
        assertEquals(View.VISIBLE, saved.getVisibility());
        assertEquals("1", saved.getText().toString());
        screen.findViewById(R.id.navigation_saved_files).performClick();
        AppRun.start(shadowOf(screen).getNextStartedActivity()); // which clears the counter
        assertEquals(0, SessionManager.getInstance().getSavedFilesCounterPref());
    }

    /** Left while its first page loads, the search shows it on return; turned while a save is on its way, it doesn't crash. */
    @Test
    public void aSearchOutlivesTheBackgroundAndATurn() {
        AppRun.account("duneowner", "secret123");
        ServerData.upload("duneowner", "secret123", "dune.txt");
        AppRun.account("duneuser", "secret123");
        Activity home = AppRun.logIn("duneuser", "secret123");
        EditText box = home.findViewById(R.id.main_search);
        box.setText("dune");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity());
        c.create().start().postCreate(null).stop(); // the home button, before the reply comes
        long end = System.currentTimeMillis() + 500;
        AppRun.waitUntil(() -> System.currentTimeMillis() > end);
        c.restart().resume().visible();
        GridView grid = results(c.get());
        assertEquals(1, grid.getAdapter().getCount());

        closeTutorial(c.get());
        grid.getChildAt(0).findViewById(R.id.cell_file_more_button).performClick();
        ViewGroup menu = c.get().findViewById(R.id.bottom_menu_items);
        menu.getChildAt(0).findViewById(R.id.bottom_menu_item_frame).performClick();
        c.recreate();
        long later = System.currentTimeMillis() + 500;
        AppRun.waitUntil(() -> System.currentTimeMillis() > later); // the replies come
        assertTrue(AppRun.find(results(c.get()), "dune") != null);
    }

    @Test
    public void shortPhrasesAreRefusedAndFiltersPickPicturesOrAccounts() {
        AppRun.account("sunsetowner", "secret123");
        ServerData.upload("sunsetowner", "secret123", "sunset.txt", "sunset.jpg");
        AppRun.account("sunsetuser", "secret123");
        Activity home = AppRun.logIn("sunsetuser", "secret123");

        Activity refused = search(home, "su ");
        AppRun.idle();
        assertEquals(refused.getString(R.string.toast_phrase_to_short), ShadowToast.getTextOfLatestToast());
        assertNull(((GridView) refused.findViewById(R.id.search_grid_view)).getAdapter());

        Activity screen = search(home, "sunset");
        GridView grid = results(screen);
        assertEquals(2, grid.getAdapter().getCount());
        closeTutorial(screen);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRun.idle();
        assertTrue(shown(screen, DialogDownloadFile.class) != null);

        pick(screen, FiltersType.TYPE_PICTURES);
        AppRun.waitUntil(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(MediaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        pick(screen, null);
        AppRun.waitUntil(() -> grid.getNumColumns() == 1 && grid.getChildCount() == 2); // sunsetowner and sunsetuser
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent other = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherFilesActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("sunsetowner", other.getStringExtra("BaseTreeFragment_foldername"));
    }

    /** Sizes are typed in megabytes: from 1 MB finds the 1.1 MB file only, to 1 MB the 4.9 KB file only. */
    @Test
    public void sizeFiltersCountMegabytes() {
        AppRun.account("tideowner", "secret123");
        Files.upload("tideowner", "secret123", "0", "tidesmall.txt", Files.bytes(4900));
        Files.upload("tideowner", "secret123", "0", "tidelarge.txt", Files.bytes(1_100_000));
        AppRun.account("tideuser", "secret123");
        Activity screen = search(AppRun.logIn("tideuser", "secret123"), "tide");
        GridView grid = results(screen);
        closeTutorial(screen);

        for (String[] sizes : new String[][]{{"1", "", "tidelarge"}, {"", "1", "tidesmall"}}) {
            View dialog = filters(screen);
            ((EditText) dialog.findViewById(R.id.et_size_from)).setText(sizes[0]);
            ((EditText) dialog.findViewById(R.id.et_size_to)).setText(sizes[1]);
            dialog.findViewById(R.id.dialog_filters_button_accept).performClick();
            AppRun.waitUntil(() -> grid.getAdapter().getCount() == 1 && AppRun.find(grid, sizes[2]) != null);
        }
    }

    /** The first results show the more-options tutorial over the list; its OK closes it. */
    static void closeTutorial(Activity screen) {
        shown(screen, DialogTutorialMoreOptions.class).getView().findViewById(R.id.button_ok).performClick();
        AppRun.idle();
        assertNull(shown(screen, DialogTutorialMoreOptions.class));
    }

    /** Opens the filters dialog; returns its view. */
    private static View filters(Activity screen) {
        screen.findViewById(R.id.filters_text).performClick();
        AppRun.idle();
        return ((DialogFilters) shown(screen, DialogFilters.class)).getView();
    }

    /** Opens the filters dialog, picks a file type (null: accounts) and accepts. */
    private static void pick(Activity screen, FiltersType type) {
        View dialog = filters(screen);
        View radio = type == null ? dialog.findViewById(R.id.filter_account_radio_button) : dialog.findViewWithTag(type);
        radio.performClick();
        dialog.findViewById(R.id.dialog_filters_button_accept).performClick();
        AppRun.idle();
    }
}
