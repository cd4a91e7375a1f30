package com.privaza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privaza.service.AudioService;

/**
 * Pauses playback through AudioService whenever this broadcast arrives.
 */
public class SoundBecomesNoisyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Headphones are out or something else makes sounds
        // come from other source than the main volume

        // Just pause for sure
        try {
            Intent serviceIntent = new Intent(context, AudioService.class);
            serviceIntent.setAction(AudioService.ACTION_PAUSE);
            // Failures are only printed, so onReceive never throws.
            context.startService(serviceIntent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
