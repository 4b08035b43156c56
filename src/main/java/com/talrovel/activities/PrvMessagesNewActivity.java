/*
 * Opens the screen for writing a new private message and hosts the fragment that composes and
 * sends it. onCreate sets up the toolbar with a send action and, on a fresh start only, pushes the
 * compose fragment with an optional recipient taken from the launch intent. The toolbar's send
 * action reaches the fragment through actionSelected.
 */
package com.talrovel.activities;

import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.PrvMessagesNewFragment;
import com.talrovel.managers.ToolbarManager;
import com.talrovel.utils.Gemius;
import com.talrovel.z.views.BaseActivity;

public class PrvMessagesNewActivity extends BaseActivity implements
        ToolbarManager.ActionsListener {

    /**
     * Intent extra key whose string value is forwarded to the fragment as the recipient user name.
     */
    public static final String BUNDLE_MESSAGE_TO_RESPOND = "message_to_respond";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gemius.partialPageEvent("page_new_message");
        // Title and send action are set before the saved-state check, so they are applied again
        // when the activity is recreated.
        getToolbarManager().setTitle(R.string.prv_messages_title);
        getToolbarManager().setActions(R.menu.messages_new_send, false, this);
        // On recreation the fragment stack is left as it is, so a second compose fragment is not
        // pushed.
        if (savedInstanceState != null) {
            return;
        }
        String userName = getIntent().getStringExtra(BUNDLE_MESSAGE_TO_RESPOND);
        Bundle bundle = new Bundle();
        if (userName != null) {
            // The value is passed on under a different key than the one it arrived with; without
            // the extra the fragment gets an empty bundle.
            bundle.putString("NEW_MESS_BUNDLE_MESSAGE_TO_RESPOND", userName);
        }
        getRightFragmentsManager().nextFragment(PrvMessagesNewFragment.class, bundle, true);
    }

    @Override
    public int getFragmentFrameId() {
        return R.id.fragment_prv_message_new;
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.MESSAGES;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_prv_messages_new;
    }

    @Override
    public void actionSelected(int itemId) {
        if (itemId == R.id.action_messages_send) {
            // The send action does nothing if no compose fragment is currently shown.
            PrvMessagesNewFragment fragment = getRightFragmentsManager().getCurrentFragment(PrvMessagesNewFragment.class);
            if (fragment != null) {
                fragment.sendMessage();
            }
        }
    }
}
