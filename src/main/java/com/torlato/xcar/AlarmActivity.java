/*
 * Runs one unattended check-in when the alarm fires. It wakes the screen past the lock, can switch
 * Wi-Fi on, re-arms the next alarm, and waits for Wi-Fi before any network work starts. A timer
 * task polls connectivity off the UI thread and reports through mDialogHandler, whose message 0
 * launches XCARAutoCheckinTask on the UI thread. That task logs in with the stored credentials,
 * reads the coin count from the report page and returns a status text. onPostExecute shows that
 * text as a notification, restores Wi-Fi, prepends it to the saved history and finishes the
 * activity, which re-enables the keyguard.
 */
package com.torlato.xcar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AlarmActivity extends Activity {
	/**
	 * Shared by onCreate and UpdateTimeTask so the task can cancel its own schedule once it hands
	 * off to the check-in.
	 */
	Timer timer;
	Boolean toggleWifi;
	/**
	 * Set only when this activity switched Wi-Fi on itself, so onPostExecute turns Wi-Fi off again
	 * only in that case.
	 */
	boolean turnoffwifi = false;
	ProgressDialog progressDialog;
	/**
	 * Held from onCreate to onDestroy so the keyguard disabled here can be re-enabled afterwards.
	 */
	KeyguardLock mLock;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyguard lock and the window flags let the activity appear and turn the screen on
		// when the alarm fires on a locked device.
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mLock = km.newKeyguardLock("AlarmActivity");
		mLock.disableKeyguard();
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.alarm);
		Setting setting = SettingManager.getSetting(this);
		// Copied into a field because UpdateTimeTask reads it from the timer thread.
		toggleWifi = setting.isToggleWifi();
		if (setting.isToggleWifi()) {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (!wifi.isWifiEnabled()) {
				Toast.makeText(getBaseContext(),
						getString(R.string.turnon_wifi), Toast.LENGTH_LONG)
						.show();
				wifi.setWifiEnabled(true);
				turnoffwifi = true;
			}

		}

		// Re-arms the alarm for the next check-in before this one runs. Request code 0 and the
		// AlarmReceiver intent match the PendingIntent that BootReceiver builds, so AlarmManager
		// replaces any pending alarm instead of adding a second one.
		if (setting.isAuto()) {
			AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent i = new Intent(this, AlarmReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
			Calendar calendar = XCarActivity.getNext(SettingManager
					.getSetting(this));
			mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			Toast.makeText(
					getBaseContext(),
					getString(R.string.next_check) + " "
							+ sdf.format(calendar.getTime()), Toast.LENGTH_LONG)
					.show();
		}

		timer = new Timer();
		// With Wi-Fi toggling on, the task polls every 1000 ms until Wi-Fi connects or the wait
		// times out. Otherwise it runs once, right away, and goes straight to the check-in.
		if (setting.isToggleWifi()) {
			timer.scheduleAtFixedRate(new UpdateTimeTask(), 0, 1000);
			Toast.makeText(getBaseContext(), getString(R.string.waiting_wifi),
					Toast.LENGTH_LONG).show();
		} else {
			timer.schedule(new UpdateTimeTask(), 0);
		}
		// The indeterminate dialog stays up until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.Checkining), true);

	}

	@Override
	protected void onDestroy() {
		// Undoes the disableKeyguard call made in onCreate.
		mLock.reenableKeyguard();
		super.onDestroy();
	}

	/**
	 * Runs on the timer thread, so it reaches the UI only by sending what codes to mDialogHandler.
	 */
	class UpdateTimeTask extends TimerTask {
		/**
		 * Counts only the polls that found Wi-Fi down, which is about one per second at the 1000
		 * ms period.
		 */
		int times = 0;

		public void run() {
			if (toggleWifi) {

				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (!mWifi.isConnected()) {
					times++;
					// Polls 10, 20, 30, 40 and 50 remind the user through message 1; every other
					// poll below 60 just waits.
					if (times % 10 == 0 && times < 60) {
						mDialogHandler.sendEmptyMessage(1);
						return;
					}
					if (times < 60) {
						return;
					}
					// At poll 60 the wait gives up. Message 2 reports the failure, then the code
					// falls through, still cancels the timer and starts the check-in.
					mDialogHandler.sendEmptyMessage(2);
				}
			}
			// Reached when Wi-Fi is connected, when toggling is off, or when the wait has run out.
			// Cancelling first stops later ticks from sending message 0 again.
			timer.cancel();
			mDialogHandler.sendEmptyMessage(0);
		}

	}

	/**
	 * Created as a field while the activity is built on the main thread, so its messages are
	 * handled there; that is why the AsyncTask is started from here and not from the timer thread.
	 */
	private Handler mDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// params[0] is the user name and params[1] the password, in the order
				// doInBackground reads them.
				XCARAutoCheckinTask checkinTask = new XCARAutoCheckinTask();
				checkinTask.execute(SettingManager.getSetting(
						AlarmActivity.this).getUsername(), SettingManager
						.getSetting(AlarmActivity.this).getPassword());
				break;
			case 1:
				Toast.makeText(getBaseContext(),
						getString(R.string.waiting_wifi), Toast.LENGTH_LONG)
						.show();

				break;
			case 2:
				Toast.makeText(getBaseContext(), getString(R.string.wifi_failed),
						Toast.LENGTH_LONG).show();

				break;

			}
		}
	};

	private class XCARAutoCheckinTask extends AsyncTask<String, Void, String> {

		/**
		 * Three requests share one client and cookie store, so the session cookies set during
		 * login carry into the report request. Network failures come back as a returned message
		 * and are never thrown.
		 */
		protected String doInBackground(String... params) {
			DefaultHttpClient httpClient = null;
			String message = "";
			try {
				httpClient = new DefaultHttpClient();
				httpClient
						.getParams()
						.setParameter(
								"User-Agent",
								"Mozilla/5.0 (X11; Linux x86_64; rv:11.0) Gecko/20100101 Firefox/11.0");
				httpClient
						.getParams()
						.setParameter(
								"http.useragent",
								"Mozilla/5.0 (X11; Linux x86_64; rv:11.0) Gecko/20100101 Firefox/11.0");
				httpClient
						.getParams()
						.setParameter("Accept",
								"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				httpClient.getParams().setParameter("Accept-Encoding",
						"gzip, deflate");
				httpClient.getParams().setParameter("Accept-Language",
						"en-us,en;q=0.5");

				CookieStore store = new BasicCookieStore();
				httpClient.setCookieStore(store);

				HttpGet httpGet = new HttpGet(
						"http://my.xcar.com.cn/logging.php?action=login&referer=http://my.xcar.com.cn/index.php");
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();

				String content = EntityUtils.toString(entity, "gbk");

				// The login form is cut out between the markers p-form and btn. Every input inside
				// it that has both a name and a value, except the two credential fields, is copied
				// unchanged, so hidden form fields are posted back.
				Pattern pattern = Pattern.compile("p-form(.*?)btn",
						Pattern.DOTALL);
				Pattern pattern_input = Pattern.compile(
						"<input.*?name=\"([^\"]*?)\"[^>]*?value=\"([^\"]*?)\"[^>]*>",
						Pattern.DOTALL);
				Matcher matcher = pattern.matcher(content);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				if (matcher.find()) {
					String match = matcher.group();
					Matcher mInput = pattern_input.matcher(match);
					while (mInput.find()) {
						if (!(mInput.group(1).equals("username") || mInput
								.group(1).equals("password"))) {
							nameValuePairs.add(new BasicNameValuePair(mInput
									.group(1), mInput.group(2)));
						}
					}
				}
				// No fields found means the login page did not match the expected layout, so
				// nothing is posted.
				if (nameValuePairs.size() == 0) {
					return getString(R.string.checkin_fail);
				}

				nameValuePairs.add(new BasicNameValuePair("username",
						params[0]));
				nameValuePairs
						.add(new BasicNameValuePair("password", params[1]));

				HttpPost httpPost = new HttpPost(
						"http://my.xcar.com.cn/logging.php?action=login");
				httpPost.setHeader("Referer", "http://my.xcar.com.cn/index.php");
				// The form is encoded in gbk, the same charset used to read every page here.
				UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						nameValuePairs, "gbk");
				httpPost.setEntity(postEntity);

				entity = httpClient.execute(httpPost).getEntity();

				content = EntityUtils.toString(entity, "gbk");
				System.out.println(content);
				HttpGet reportGet = new HttpGet(
						"http://my.xcar.com.cn/daka.php?action=report");
				entity = httpClient.execute(reportGet).getEntity();

				content = EntityUtils.toString(entity, "gbk");

				String money = "";
				// Only the coin number is captured, and it is appended to the success text.
				Pattern result= Pattern.compile("<b>(\\d+)</b> 枚爱卡币</p>", Pattern.DOTALL);
				Matcher resultMatcher=result.matcher(content);
				if (resultMatcher.find()){
					money =resultMatcher.group(1)+"爱卡币";
				} else {
					// the report shows the coins only to a logged-in user: the login was rejected
					return getString(R.string.wrong_password);
				}
				
				return getString(R.string.checkin_success)+" "+money;
			} catch (ClientProtocolException e) {
				message = getString(R.string.network_fail) + " "
						+ e.toString();
			} catch (IOException e) {
				message = getString(R.string.network_fail) + " "
						+ e.toString();
			} finally {
				// Runs on every path, including the early returns, to release the client's
				// connections.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			return message;

		}

		/**
		 * Runs on the UI thread with the status text that doInBackground returned.
		 */
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			int icon = android.R.drawable.star_big_off;
			CharSequence tickerText = result;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);

			CharSequence contentTitle = getString(R.string.app_name);
			CharSequence contentText = result;
			Intent notificationIntent = new Intent(AlarmActivity.this,
					XCarActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					AlarmActivity.this, 0, notificationIntent, 0);

			notification.setLatestEventInfo(AlarmActivity.this, contentTitle,
					contentText, contentIntent);

			// The fixed id 1 means each run's notification replaces the previous one. Auto-cancel
			// removes it once tapped, and tapping opens XCarActivity.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

			mNotificationManager.notify(1, notification);
			
			// turn wifi back off if it was switched on for the check-in
			if (SettingManager.getSetting(AlarmActivity.this).isToggleWifi()) {
				WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				// turnoffwifi limits this to runs where Wi-Fi was off before onCreate.
				if (turnoffwifi) {
					wifi.setWifiEnabled(false);
					Toast.makeText(getBaseContext(),
							getString(R.string.turnoff_wifi), Toast.LENGTH_LONG)
							.show();
				}
			}
			
			
			// History is kept newest first, with entries separated by a blank line. The new entry
			// is followed by at most 4 older ones, so with 6 stored entries the saved text holds 5
			// and the two oldest are dropped.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
			String msg = sdf.format(new Date()) + " " +result;
			String omsg = SettingManager.getSetting(AlarmActivity.this).getLastMessage();
			String[] omsgs = omsg.split("\n\n");
			for (int i = 0; i < (omsgs.length>=4 ? 4 : omsgs.length); i++) {
				msg += "\n\n" + omsgs[i];
			}
			SettingManager.getSetting(AlarmActivity.this).setLastMessage(msg);
			SettingManager.saveSetting(AlarmActivity.this);
			
			// Finishing leads to onDestroy, which re-enables the keyguard.
			finish();
		}

	}

}
