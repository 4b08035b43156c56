/*
 * Single private message preview that receives its message as a JSON string. On first create the
 * string comes from the intent, and after recreation it comes from saved state. On every create
 * the string is parsed to refresh the menu, and onSaveInstanceState stores it again. The preview
 * fragment is added only on first create, with the same string as its argument.
 */
package com.talrovel.activities;

import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.PrvMessagePreviewFragment;
import com.talrovel.managers.PrvMessagesMenuManager;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.parser.GsonHelper;
import com.talrovel.utils.Gemius;
import com.talrovel.z.views.BaseActivity;

public class PrvMessagePreviewActivity extends BaseActivity {

    /**
     * The message is kept as the JSON text it arrived in, so saving state needs no fresh
     * serialisation.
     */
    private String currentPreviewStr;
    private static final String SAVE_CURRENT_MESSAGE = "save_current_message";

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.MESSAGES;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gemius.partialPageEvent("page_preview_message");
        getToolbarManager().setTitle(R.string.prv_messages_title);
        // After recreation the fragment manager restores the preview fragment, so only the menu is
        // rebuilt here.
        if (savedInstanceState != null) {
            currentPreviewStr = savedInstanceState.getString(SAVE_CURRENT_MESSAGE, null);
            PrvMessagesMenuManager.updateMenu(this, GsonHelper.getGson().fromJson(currentPreviewStr, PrvMessage.class));
        } else {
            currentPreviewStr = getIntent().getStringExtra(PrvMessagesActivity.PARAM_ITEM);
            PrvMessagesMenuManager.updateMenu(this, GsonHelper.getGson().fromJson(currentPreviewStr, PrvMessage.class));

            Bundle bundle = new Bundle();
            bundle.putString(PrvMessagesActivity.PARAM_ITEM, currentPreviewStr);
            getRightFragmentsManager().nextFragment(PrvMessagePreviewFragment.class, bundle, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_CURRENT_MESSAGE, currentPreviewStr);
    }

    @Override
    public int getFragmentFrameId() {
        return R.id.fragment_prv_message_preview;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_prv_messages_preview;
    }
}
