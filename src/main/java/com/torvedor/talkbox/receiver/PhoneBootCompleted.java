/*
 * Receives a broadcast and only logs the start and end of onReceive; it does no other work.
 */
package com.torvedor.talkbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Logger;

public class PhoneBootCompleted extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Logger.debug("phoneBootCompleted - onReceive");
	
		
		Logger.debug("phoneBootCompleted - onReceive END");
	}

}
