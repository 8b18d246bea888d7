package com.ElreRio;

import android.app.IntentService;
import android.content.Intent;

/** Sets a track as ringtone, notification or alarm sound. CONTRACT STUB: to be completed. */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override protected void onHandleIntent(Intent intent) { }
}
