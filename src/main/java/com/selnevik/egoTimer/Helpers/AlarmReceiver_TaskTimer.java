/*
 * Plays an alarm sound when an alarm broadcast arrives: onReceive builds the preferences and
 * controller, then playAlarm resolves a sound URI and starts a MediaPlayer with it.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

public class AlarmReceiver_TaskTimer extends BroadcastReceiver {

    /**
     * These fields are set on each onReceive, and playAlarm reads them, so playAlarm relies on
     * onReceive having run first.
     */
    AppPrefs settings;
    com.selnevik.egoTimer.AppController appController;

    MediaPlayer mediaPlayer;

    public AlarmReceiver_TaskTimer() {
        super();

    }

    public void playAlarm(final Context context) {

        String alarmSound = settings.getTimerSoundCustomFilePath();

        Uri alarmSoundUri = appController.getAlarmSoundUri(settings.getTimerSound(), alarmSound);

        // When no configured sound resolves to a URI, the code falls back to the system default
        // alarm sound, then to the default ringtone.
        if (alarmSoundUri == null)
        {

            alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (alarmSoundUri == null)
                alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        }

        try {

            // A failure while creating or starting the player is printed and swallowed, so the
            // broadcast ends without sound.
            mediaPlayer = MediaPlayer.create(context, alarmSoundUri);

            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CommonUtils.logDebug("hhhhh AlarmReceiver_TaskTimer onReceive");

        settings = new AppPrefs(context);
        appController = new com.selnevik.egoTimer.AppController(context);

        playAlarm(context);

    }

}
