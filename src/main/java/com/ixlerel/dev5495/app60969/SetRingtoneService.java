package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets an item as ringtone, notification or alarm sound: extras SetRingtoneService.AUDIO_ITEM (AudioItem),
 * AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (a RingtoneManager type); reports
 * SetRingtoneService.RINGTONE_SET or ERROR as a local broadcast (prefix "com.ixlerel.dev5495.app60969.").
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SKELETON
    }
}
