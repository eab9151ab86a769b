/*
 * Lets the user run a one-off check-in against a remote site and switch a daily automatic check-in
 * on or off. The manual button opens a credentials dialog. Its values are stored through
 * SettingManager and passed to XCARCheckinTask, which logs in over HTTP on a background thread,
 * reads a report page and returns a message. onPostExecute puts that message at the head of a
 * stored history kept to five entries. The toggle either opens AutoActivity for a result or
 * cancels the alarm, and onActivityResult re-reads the stored auto flag and, when it is set,
 * schedules the AlarmReceiver broadcast for the time computed by getNext.
 */
package com.torlato.xcar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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

public class XCarActivity extends Activity {
	/**
	 * Shows the stored check-in history, filled in onCreate and rewritten after every check-in.
	 */
	TextView lastmessage;
	/**
	 * Assigned right after the task is started, which is still before onPostExecute dismisses it,
	 * because onPostExecute runs on the UI thread only after this click handler returns.
	 */
	ProgressDialog progressDialog;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		lastmessage = (TextView) findViewById(R.id.lastmessage);
		lastmessage.setText(SettingManager.getSetting(this).getLastMessage());

		Button manual = (Button) findViewById(R.id.manual);
		manual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						XCarActivity.this);
				builder.setCancelable(true);
				// A fresh dialog view is inflated on every click and prefilled with the stored
				// username and password.
				final View added = getLayoutInflater().inflate(
						R.layout.userpassword, null);
				builder.setView(added);
				final EditText username = (EditText) added
						.findViewById(R.id.username);
				username.setText(SettingManager.getSetting(XCarActivity.this)
						.getUsername());
				final EditText password = (EditText) added
						.findViewById(R.id.password);
				password.setText(SettingManager.getSetting(XCarActivity.this)
						.getPassword());
				builder.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String strUsername = username.getText()
										.toString();
								String strPassword = password.getText()
										.toString();
								// Blank is tested on trimmed text, but the untrimmed text is what
								// gets stored and sent; with both fields blank nothing is stored.
								if (strUsername.trim().equals("")
										&& strPassword.trim().equals("")) {
									Toast.makeText(
											getBaseContext(),
											getString(R.string.user_password_needed),
											Toast.LENGTH_LONG).show();
								} else {
									// With one field blank, the other value is set on the setting
									// object but saveSetting is not called and no check-in starts.
									if (strUsername.trim().equals("")) {
										SettingManager.getSetting(
												XCarActivity.this)
												.setPassword(strPassword);
										Toast.makeText(
												getBaseContext(),
												getString(R.string.user_needed),
												Toast.LENGTH_LONG).show();
									} else if (strPassword.trim().equals("")) {
										SettingManager.getSetting(
												XCarActivity.this).setUsername(
												strUsername);

										Toast.makeText(
												getBaseContext(),
												getString(R.string.password_needed),
												Toast.LENGTH_LONG).show();
									} else {
										SettingManager.getSetting(
												XCarActivity.this).setUsername(
												strUsername);
										SettingManager.getSetting(
												XCarActivity.this).setPassword(
												strPassword);
										// Saves before the task starts, and the task then reads
										// the credentials back from the settings instead of from
										// the dialog.
										SettingManager
												.saveSetting(XCarActivity.this);
										XCARCheckinTask checkinTask = new XCARCheckinTask();
										checkinTask.execute(
												SettingManager.getSetting(
														getBaseContext())
														.getUsername(),
												SettingManager.getSetting(
														getBaseContext())
														.getPassword());
										// An indeterminate spinner; the task's onPostExecute is
										// the only place that closes it.
										progressDialog = ProgressDialog.show(
												XCarActivity.this,
												"",
												getResources()
														.getString(
																R.string.Checkining),
												true);
									}
								}
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
		});

		final ToggleButton tButton = (ToggleButton) findViewById(R.id.autoToggle);
		tButton.setChecked(SettingManager.getSetting(XCarActivity.this)
				.isAuto());
		tButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// isChecked already holds the new state. Turning it on only opens AutoActivity,
				// and onActivityResult later resyncs the toggle from the stored flag, so it falls
				// back to off if auto was not saved there.
				if (tButton.isChecked()) {
					Intent autoSetting = new Intent(XCarActivity.this,
							AutoActivity.class);
					startActivityForResult(autoSetting, 0);
				} else {
					SettingManager.getSetting(XCarActivity.this).setAuto(false);
					SettingManager.saveSetting(XCarActivity.this);
					// The cancel matches the scheduled alarm because it builds the same broadcast
					// intent with request code 0, as onActivityResult does.
					AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent(XCarActivity.this,
							AlarmReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							XCarActivity.this, 0, intent, 0);
					mgr.cancel(pendingIntent);
				}
			}
		});
		TextView autoText = (TextView) findViewById(R.id.auto_text);
		autoText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The label reopens the auto settings only while automatic mode is already on.
				if (tButton.isChecked()) {
					Intent autoSetting = new Intent(XCarActivity.this,
							AutoActivity.class);
					startActivityForResult(autoSetting, 0);
				}
			}
		});

	}

	/**
	 * requestCode and resultCode are ignored; the stored auto flag alone decides whether an alarm
	 * is set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final ToggleButton tButton = (ToggleButton) findViewById(R.id.autoToggle);
		tButton.setChecked(SettingManager.getSetting(XCarActivity.this)
				.isAuto());
		if (SettingManager.getSetting(XCarActivity.this).isAuto()) {
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(XCarActivity.this, AlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					XCarActivity.this, 0, intent, 0);
			Calendar calendar = getNext(SettingManager
					.getSetting(XCarActivity.this));
			// A one-shot RTC alarm, which does not wake a sleeping device.
			mgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			Toast.makeText(getBaseContext(),
					getString(R.string.next_check) + " "
							+ sdf.format(calendar.getTime()), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Returns the next occurrence of the stored hour and minute at second 1. At 14:30, a setting
	 * of 14:30 or 09:00 gives tomorrow, while 15:00 gives today. The day is added before the
	 * fields are set, and milliseconds keep their current value.
	 */
	static Calendar getNext(Setting setting) {
		Calendar calendar = Calendar.getInstance();
		if (setting.getHour() < calendar.get(Calendar.HOUR_OF_DAY)
				|| (setting.getHour() == calendar.get(Calendar.HOUR_OF_DAY) && setting
						.getMinute() <= calendar.get(Calendar.MINUTE))) {
			calendar.add(Calendar.DATE, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, setting.getHour());
		calendar.set(Calendar.MINUTE, setting.getMinute());
		calendar.set(Calendar.SECOND, 1);
		return calendar;

	}

	/**
	 * Expects params[0] as username and params[1] as password, and always returns a message string
	 * for display, whether it succeeds or fails.
	 */
	private class XCARCheckinTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// A new client for each run; the cookie store keeps the session from the login POST
			// for the report request.
			DefaultHttpClient httpClient = new DefaultHttpClient();

			String result = "";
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
			httpClient.getParams()
					.setParameter("Accept-Language", "en-us,en;q=0.5");
			CookieStore cookieStore = new BasicCookieStore();
			httpClient.setCookieStore(cookieStore);
			// First step: fetch the login page to collect its hidden form fields.
			HttpGet httpGet = new HttpGet(
					"http://my.xcar.com.cn/logging.php?action=login&referer=http://my.xcar.com.cn/index.php");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				String html = EntityUtils.toString(entity, "gbk");
				// Lazily takes the text from the first "p-form" to the next "btn" across lines,
				// which is taken to be the login form.
				Pattern body = Pattern.compile("p-form(.*?)btn", Pattern.DOTALL
						| Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				// Only inputs whose name attribute comes before a value attribute are captured,
				// with group 1 the name and group 2 the value.
				Pattern fields = Pattern
						.compile(
								"<input.*?name=\"([^\"]*?)\"[^>]*?value=\"([^\"]*?)\"[^>]*>",
								Pattern.DOTALL | Pattern.MULTILINE
										| Pattern.CASE_INSENSITIVE);
				Matcher bodyMatcher = body.matcher(html);
				if (bodyMatcher.find()) {
					String form = bodyMatcher.group();
					Matcher fieldsMatcher = fields.matcher(form);
					while (fieldsMatcher.find()) {
						// The page's own username and password inputs are dropped so the real
						// credentials are added once, below.
						if (!(fieldsMatcher.group(1).equals("username") || fieldsMatcher
								.group(1).equals("password"))) {
							nameValuePairs.add(new BasicNameValuePair(
									fieldsMatcher.group(1), fieldsMatcher
											.group(2)));
						}
					}
				}
				// No hidden fields means the form was not found, so the task stops before posting
				// anything.
				if (nameValuePairs.size() == 0) {
					return getString(R.string.checkin_fail);
				}
				nameValuePairs.add(new BasicNameValuePair("username", params[0]));
				nameValuePairs.add(new BasicNameValuePair("password", params[1]));

				// Second step: post the collected fields plus credentials, GBK-encoded, with the
				// home page as Referer.
				HttpPost httpPost = new HttpPost(
						"http://my.xcar.com.cn/logging.php?action=login");
				httpPost.setHeader("Referer",
						"http://my.xcar.com.cn/index.php");
				UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						nameValuePairs, "gbk");
				httpPost.setEntity(postEntity);
				response = httpClient.execute(httpPost);
				entity = response.getEntity();
				html = EntityUtils.toString(entity, "gbk");
				System.out.println(html);
				// Third step: the report page, requested with the cookies set by the login.
				httpGet = new HttpGet("http://my.xcar.com.cn/daka.php?action=report");

				response = httpClient.execute(httpGet);
				entity = response.getEntity();
				html = EntityUtils.toString(entity, "gbk");
				// Captures the number in bold that comes just before the coin label.
				Pattern reportPattern = Pattern.compile(
						"<b>(\\d+)</b> 枚爱卡币</p>", Pattern.DOTALL
								| Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				Matcher reportMatcher = reportPattern.matcher(html);
				if (reportMatcher.find()) {
					result = reportMatcher.group(1) +"爱卡币";
				} else {
					// the report shows the coins only to a logged-in user: the login was rejected
					return getString(R.string.wrong_password);
				}
				// For example, a report showing 12 gives the success text, a space, then "12" and
				// the coin label.
				return getString(R.string.checkin_success)+" "+result;
			} catch (ClientProtocolException e) {
				return getString(R.string.network_fail) + " " + e.toString();
			} catch (IOException e) {
				return getString(R.string.network_fail) + " " + e.toString();
			} finally {
				// Runs on every return path, including the early failure returns, and releases the
				// client's connections.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the progress dialog shown when the check-in was started from the dialog.
			progressDialog.dismiss();
			Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
			String msg = sdf.format(new Date()) + " " + result;

			// Entries are separated by blank lines. Only the first four old ones are kept, so with
			// six stored, the new one plus four old gives five.
			String[] omsgs = SettingManager.getSetting(XCarActivity.this)
					.getLastMessage().split("\n\n");
			for (int i = 0; i < (omsgs.length >= 4 ? 4 : omsgs.length); i++) {
				msg += "\n\n" + omsgs[i];
			}
			SettingManager.getSetting(XCarActivity.this).setLastMessage(msg);
			SettingManager.saveSetting(XCarActivity.this);
			lastmessage.setText(SettingManager.getSetting(XCarActivity.this)
					.getLastMessage());

		}
	}
}
