/*
 * Private messages screen with a list and, on tablets in landscape, a detail pane. Choosing a
 * message through showMessage fills that pane, or on other screens starts
 * PrvMessagePreviewActivity with the message as JSON. The chosen message and an isPreviewLoaded
 * flag go into saved state, so onCreate can decide whether the detail pane still needs a preview.
 * onMessagesLoaded shows the first loaded message automatically on tablets in landscape while
 * nothing is chosen yet.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talrovel.R;
import com.talrovel.fragments.EmptyMessFragment;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.PrvMessagePreviewFragment;
import com.talrovel.fragments.PrvMessagesListFragment;
import com.talrovel.interfaces.fragments.PrvMessageCommands;
import com.talrovel.managers.PrvMessagesMenuManager;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.parser.GsonHelper;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.Gemius;
import com.talrovel.utils.ScreenUtils;
import com.talrovel.z.views.BaseActivity;

public class PrvMessagesActivity extends BaseActivity implements PrvMessageCommands {

    public static final String PARAM_ITEM = "prv_message_param_item";
    public static final String PARAM_CURRENT_ITEM = "prv_message_param_current_item";
    public static final String PARAM_PREVIEW_LOADED = "param_preview_loaded";
    private PrvMessage currentPreview;
    /**
     * True once a preview fragment has been put into the tablet detail pane; saved and restored
     * with the activity.
     */
    private boolean isPreviewLoaded = false;

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.MESSAGES;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gemius.partialPageEvent("page_messages");
        getToolbarManager().setTitle(R.string.prv_messages_title);
        PrvMessagesMenuManager.updateMenu(this, currentPreview);
        if (savedInstanceState != null) {

            // The flag is read before the early return, so it is restored even when no message was
            // chosen.
            isPreviewLoaded = savedInstanceState.getBoolean(PARAM_PREVIEW_LOADED);
            String tmp = savedInstanceState.getString(PARAM_CURRENT_ITEM);
            // Without a saved message there is nothing to preview, and the restored fragments stay
            // as they are.
            if (tmp == null)
                return;
            currentPreview = GsonHelper.getGson().fromJson(tmp, PrvMessage.class);

            if (ScreenUtils.isTabletLandscape()) {
                PrvMessagesMenuManager.updateMenu(this, currentPreview);
                // If a preview was already in the pane, the restored fragment is kept. For
                // example, choosing a message in portrait leaves the flag false, so after rotating
                // to landscape a preview is built here.
                if (isPreviewLoaded)
                    return;

                Bundle bundle = new Bundle();
                bundle.putString(PARAM_ITEM, tmp);
                isPreviewLoaded = true;
                showPreviewFragment(bundle);
            }
        } else {
            getRightFragmentsManager().nextFragment(PrvMessagesListFragment.class, null, true);
            // First start on a tablet in landscape puts a placeholder into the detail pane until a
            // message is shown.
            if (ScreenUtils.isTabletLandscape()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_prv_messages_detail, new EmptyMessFragment())
                        .commit();
            }
        }
    }

    @Override
    public void onMessagesLoaded(PrvMessage message) {
        // Auto-preview only fills an empty selection; a message the user already chose, or one
        // restored from saved state, is not replaced.
        if (this.currentPreview != null)
            return;
        if (message == null)
            return;

        if (ScreenUtils.isTabletLandscape())
            showMessage(message);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_PREVIEW_LOADED, isPreviewLoaded);
        // Written only when a message is chosen, so onCreate finds null and returns early
        // otherwise.
        if (currentPreview != null)
            outState.putString(PARAM_CURRENT_ITEM, GsonHelper.getGson().toJson(currentPreview));
    }

    private void showPreviewFragment(Bundle bundle) {
        Fragment fragment = new PrvMessagePreviewFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_prv_messages_detail, fragment)
                .commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.trackScreen(GAUtils.SCREEN.PRV_MESSAGES);
    }

    @Override
    public void showMessage(PrvMessage item) {
        Bundle bundle = new Bundle();
        // Stored in both branches, so the chosen message survives a save and restore even when it
        // opened in a separate activity.
        currentPreview = item;
        String json = GsonHelper.getGson().toJson(item);
        bundle.putString(PARAM_ITEM, json);
        if (ScreenUtils.isTabletLandscape()) {
            Gemius.partialPageEvent("page_messages");
            isPreviewLoaded = true;
            showPreviewFragment(bundle);
            PrvMessagesMenuManager.updateMenu(this, currentPreview);
        } else {
            Intent intent = new Intent(this, PrvMessagePreviewActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public int getFragmentFrameId() {
        return R.id.fragment_prv_messages;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_prv_messages;
    }
}
