/*
 * Chooses the toolbar actions for the private-message screens and carries them out. updateMenu
 * installs an ActionsListener that holds the current activity and message. The reply action
 * serializes the message to JSON and opens the compose screen. Mark-as-read sends a request, and
 * its success broadcasts refresh_messages.
 */
package com.talrovel.managers;

import android.content.Intent;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.PrvMessagesActivity;
import com.talrovel.activities.PrvMessagesNewActivity;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.parser.GsonHelper;
import com.talrovel.requestsgson.async.PostMarkAllAsRead;
import com.talrovel.utils.ScreenUtils;
import com.talrovel.z.views.BaseActivity;

public class PrvMessagesMenuManager {

    /**
     * The message travels as a Gson JSON string under message_to_respond, so the receiving
     * activity must parse it with a matching model.
     */
    public static void reply(BaseActivity activity, PrvMessage item) {
        String msg = GsonHelper.getGson().toJson(item);
        Intent intent = new Intent(activity, PrvMessagesNewActivity.class);
        intent.putExtra("message_to_respond", msg);
        activity.startActivity(intent);
    }

    static void markAllAsReadSelected() {
        markAllAsRead();
    }

    /**
     * Outside PrvMessagesActivity, a message with a sender gets the reply menu; otherwise only the
     * search button is shown. Inside it, the full messages menu needs tablet landscape and a
     * sender, and every other case gets only mark-as-read.
     */
    public static void updateMenu(BaseActivity activity, PrvMessage prvMessage) {
        ToolbarManager manager = activity.getToolbarManager();
        ActionsListener listener = new ActionsListener(activity, prvMessage);
        if (!(activity instanceof PrvMessagesActivity)) {
            if (prvMessage != null && prvMessage.from != null) {
                manager.setActions(R.menu.messages_reply, true, listener);
            } else {
                manager.showSearchButton();
            }
        } else if (ScreenUtils.isTabletLandscape() && prvMessage != null && prvMessage.from != null) {
            manager.setActions(R.menu.messages, true, listener);
        } else {
            manager.setActions(R.menu.messages_mark_read, true, listener);
        }
    }

    /**
     * Keeps the activity and message from the updateMenu call that created it; action ids other
     * than reply and mark-read are ignored.
     */
    private static class ActionsListener implements ToolbarManager.ActionsListener {

        private BaseActivity activity;
        private PrvMessage msg;

        public ActionsListener(BaseActivity activity, PrvMessage msg) {
            this.activity = activity;
            this.msg = msg;
        }

        @Override
        public void actionSelected(int actionId) {
            switch (actionId) {
                case R.id.action_messages_reply:
                    PrvMessagesMenuManager.reply(activity, msg);
                    break;
                case R.id.action_messages_mark_read:
                    PrvMessagesMenuManager.markAllAsReadSelected();
            }
        }
    }

    /**
     * Errors are dropped silently; on success the refresh_messages broadcast goes out through the
     * application context.
     */
    private static void markAllAsRead() {
        PostMarkAllAsRead markAllAsRead = new PostMarkAllAsRead(new RequestListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                Application.getInstance().sendBroadcast(new Intent("refresh_messages"));
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        RequestManager.getInstance().doRequest(markAllAsRead);
    }
}
