/*
 * Stops playback when audio leaves the headphones, either on the becoming-noisy broadcast or when
 * a Bluetooth headset reports it has disconnected. A saved preference decides whether playback
 * actually stops, and the other headset states are only logged.
 */
package com.sollavo.core.utils;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.PreferenceSettings;

public class MusicIntentReceiver extends BroadcastReceiver {

    private void stopAudioIfNeeded(Context context){
        // Playback stops unless the user chose to keep playing after the headset is unplugged.
        if (!PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged()) {
            Logger.logD("Stop playback after disconnecting");
            PlaybackServiceHelper.stop(context);
        } else
            Logger.logD("No need to stop playback");

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MusicIntentReceiver", "" + intent);

        if(TextUtils.equals(intent.getAction(), AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Logger.logD("The headphones has been removed");
            stopAudioIfNeeded(context);
        } else if (TextUtils.equals(intent.getAction(), BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            // A missing state extra defaults to disconnected, so such an intent also goes through
            // the stop check.
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                    BluetoothHeadset.STATE_DISCONNECTED);
            // The connecting, connected and disconnecting states are only logged, and unlisted
            // values do nothing.
            switch (state){
                case BluetoothHeadset.STATE_CONNECTED:
                    Logger.logD("The BlueTooth headphones has been connected.");
                    break;
                case BluetoothHeadset.STATE_CONNECTING:
                    Logger.logD("The BlueTooth headphones is connecting now.");
                    break;
                case BluetoothHeadset.STATE_DISCONNECTED:
                    Logger.logD("The BlueTooth headphones has been disconnected");
                    stopAudioIfNeeded(context);
                    break;
                case BluetoothHeadset.STATE_DISCONNECTING:
                    Logger.logD("The BlueTooth headphones is disconnecting now.");
                    break;
            }
        }
    }
}
