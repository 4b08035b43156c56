/*
 * Translates media button key events into broadcasts named after AudioBackgroundPlayerService
 * actions. Only key-up events are acted on, so one press sends one broadcast. Stop and pause both
 * send pause, and keys outside the six handled codes send nothing.
 */
package com.talrovel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * This is a {@link BroadcastReceiver} that receives broadcast intents for media buttons
 * and forwards them as audio player actions.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (ke == null) {
            return;
        }

        // Each press delivers a down event and an up event; ignoring everything but ACTION_UP
        // keeps each command from being sent twice.
        if(ke.getAction() != KeyEvent.ACTION_UP){
            return;
        }

        Intent outputIntent = null;

        switch (ke.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                outputIntent = new Intent("AudioBackgroundPlayerService.pause");
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                outputIntent = new Intent("AudioBackgroundPlayerService.pause");
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                outputIntent = new Intent("AudioBackgroundPlayerService.play");
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                outputIntent = new Intent("AudioBackgroundPlayerService.play_pause");
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                outputIntent = new Intent("AudioBackgroundPlayerService.next");
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                outputIntent = new Intent("AudioBackgroundPlayerService.prev");
                break;
        }

        if(outputIntent != null){
            // These are implicit broadcasts, received only by receivers registered for these
            // action strings.
            context.sendBroadcast(outputIntent);
        }
    }
}
