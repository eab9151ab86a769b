/*
 * Re-arms the check-in alarm whenever this receiver gets a broadcast, using the next time computed
 * from the stored setting.
 */
package com.torlato.xcar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver{
	 @Override
	    public void onReceive(Context context, Intent intent) {
		 	 AlarmManager mgr = (AlarmManager) context
				         .getSystemService(Context.ALARM_SERVICE);
				  Intent i = new Intent(context, AlarmReceiver.class);
				  // Request code 0 with the AlarmReceiver intent matches the one AlarmActivity
				  // builds, so set replaces any pending alarm. The auto flag is not checked here.
				  PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
				  Calendar calendar = XCarActivity.getNext(SettingManager.getSetting(context));
				  mgr.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pi);
	    }
}
