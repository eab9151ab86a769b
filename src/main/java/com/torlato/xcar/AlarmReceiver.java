/*
 * Turns each alarm broadcast into a launch of AlarmActivity, which performs the check-in.
 */
package com.torlato.xcar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent2 = new Intent(context, AlarmActivity.class);
		// Needed because the receiver's context is not an activity.
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent2);
	}

}
