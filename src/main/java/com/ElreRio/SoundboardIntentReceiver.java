/*
 * Receives broadcasts and ignores every intent, since onReceive is empty.
 */
package com.ElreRio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}
}
