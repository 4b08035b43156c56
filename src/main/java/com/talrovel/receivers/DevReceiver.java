/*
 * Logs a warning when it receives the action_dev broadcast and ignores any other action or a null
 * action. getFilter supplies the matching IntentFilter for registering the receiver at runtime.
 */
package com.talrovel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class DevReceiver extends BroadcastReceiver {

    private static final String DEV_ACTION = "action_dev";

    private Context ctx;

    public DevReceiver(Context context){
        ctx = context;
    }

    private void doAction(){
        Log.w("x","== DEV AKCJA");
    }

    /**
     * The filter matches only DEV_ACTION, so onReceive sees other actions only if the receiver is
     * registered with a different filter.
     */
    public static IntentFilter getFilter(){
        IntentFilter f = new IntentFilter();

        f.addAction(DEV_ACTION);

        return f;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null){
            return;
        }

        if(action.equals(DEV_ACTION)){
            doAction();
        }
    }
}
