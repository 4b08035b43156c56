/*
 * Turns power and battery broadcasts into a low or ok status, stores it in BackupMediaManager, and
 * starts or stops synchronization only when the status differs from the one stored before.
 * Connecting power or a battery-okay broadcast counts as ok and a battery-low broadcast counts as
 * low. On disconnect, the current charge decides the status.
 */
package com.talrovel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talrovel.managers.BackupMediaManager;
import com.talrovel.utils.Logs;

public class BatteryLevelReceiver extends BroadcastReceiver {

    public enum BatteryStatus {
        BATTERY_LOW, BATTERY_OK
    }

    private BatteryStatus checkBatteryLevel(Intent batteryStatus){
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // With level 15 and scale 100 the result is 0.15, so the status is LOW. At exactly 20/100
        // the float, widened to double, is slightly above 0.20, so the status is OK. If both
        // extras are missing, -1/-1 gives 1.0 and OK.
        float batteryPct = level / (float)scale;
        BatteryStatus newBatteryStatus = BatteryStatus.BATTERY_OK;

        if(batteryPct <= 0.20){
            newBatteryStatus = BatteryStatus.BATTERY_LOW;
        }

        Logs.d("Battery power disconnected. Current battery level: " + batteryPct);

        return newBatteryStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BatteryStatus currentBatteryStatus = BatteryStatus.BATTERY_OK;
        BatteryStatus oldBatteryStatus = BackupMediaManager.getInstance().getBatteryStatus();

        switch (action) {
            case Intent.ACTION_POWER_CONNECTED:
                currentBatteryStatus = BatteryStatus.BATTERY_OK;
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                // Passing a null receiver only returns the last sticky battery-changed intent and
                // registers nothing. If no such intent exists, the incoming intent is checked
                // instead.
                Intent batteryChanged = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                currentBatteryStatus = checkBatteryLevel(batteryChanged != null ? batteryChanged : intent);
                break;
            case Intent.ACTION_BATTERY_OKAY:
                currentBatteryStatus = BatteryStatus.BATTERY_OK;
                break;
            case Intent.ACTION_BATTERY_LOW:
                currentBatteryStatus = BatteryStatus.BATTERY_LOW;
                break;
        }

        // Stored before sync is toggled, as starting it checks the battery status; the comparison
        // below uses the status read before.
        BackupMediaManager.getInstance().setBatteryStatus(currentBatteryStatus);

        // A null stored status, as before any broadcast has been handled, always triggers a start
        // or a stop.
        if(oldBatteryStatus == null || currentBatteryStatus != oldBatteryStatus){
            if(currentBatteryStatus == BatteryStatus.BATTERY_LOW){
                BackupMediaManager.getInstance().stopSynchronization();
            }
            else {
                BackupMediaManager.getInstance().startSynchronization();
            }
        }
    }
}
