/*
 * Robolectric tests that drive the app's screens, alarm receiver and boot broadcast against
 * ForumStandIn or a bare local HTTP server on port 80, then check toasts, notifications, alarms
 * and the saved preferences. startApp clears SettingManager's static setting before each test, so
 * every test behaves like a fresh process reading only the preferences it seeds itself. Check-ins
 * run on the app's own threads, so the helpers first trigger a screen action and then poll the
 * main looper with waitUntil until a toast appears or the activity finishes. stopForum must
 * release port 80 after each test, or the next server cannot bind it.
 */
package com.torlato.xcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import forum.ForumStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest {
	/**
	 * A non-ASCII user name, so a check-in passes only if the name survives the app's form
	 * encoding and ForumStandIn's GBK decoding of the login post.
	 */
	static final String USER = "车主";
	static final String PASSWORD = "secret";
	/**
	 * Times are compared to the minute, so two values computed moments apart still match unless a
	 * minute boundary falls between them.
	 */
	static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	Application app;
	SharedPreferences prefs;
	AlarmManager alarms;
	/**
	 * Stays null in tests that start no forum, which is why stopForum checks it.
	 */
	ForumStandIn forum;

	@Before
	public void startApp() throws Exception {
		// each test is a new start of the app's process, whose settings SettingManager holds
		Field setting = SettingManager.class.getDeclaredField("setting");
		setting.setAccessible(true);
		// Without this reset, a Setting cached by an earlier test would survive and hide the
		// preferences this test seeds.
		setting.set(null, null);
		app = RuntimeEnvironment.getApplication();
		// The assertions rely on the app reading and writing this same preferences file.
		prefs = app.getSharedPreferences("com.torlato.xcar", 0);
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	@After
	public void stopForum() {
		if (forum != null) {
			forum.stop();
		}
	}

	@Test
	public void openShowsHistoryAndAutoToggle() {
		prefs.edit().putString("lastmessage", "12/14/26 07:00 done").putBoolean("auto", true).commit();
		XCarActivity activity = Robolectric.buildActivity(XCarActivity.class).setup().get();
		assertEquals("12/14/26 07:00 done", text(activity, R.id.lastmessage));
		assertTrue(((ToggleButton) activity.findViewById(R.id.autoToggle)).isChecked());
	}

	@Test
	public void manualCheckinCountsCoinsAndKeepsFiveInHistory() throws Exception {
		forum = new ForumStandIn(80, USER + ":" + PASSWORD);
		// Five entries, newest first, separated by blank lines; after one check-in they become
		// new, m1, m2, m3, m4, so m5 is dropped and m4 ends up at index 4.
		prefs.edit().putString("lastmessage", "m1\n\nm2\n\nm3\n\nm4\n\nm5").commit();
		XCarActivity activity = manualCheckin(USER, PASSWORD);
		// The coin count is read from ForumStandIn after the check-in, so the toast must carry the
		// total the site reported.
		String result = activity.getString(R.string.checkin_success) + " " + forum.coins(USER) + "爱卡币";
		assertEquals(result, ShadowToast.getTextOfLatestToast());
		String[] history = prefs.getString("lastmessage", "").split("\n\n");
		assertEquals(5, history.length);
		// Each entry is a timestamp, a space and then the result, so only the ending is compared.
		assertTrue(history[0].endsWith(" " + result));
		assertEquals("m4", history[4]);
		assertEquals(prefs.getString("lastmessage", ""), text(activity, R.id.lastmessage));
		assertEquals(USER, prefs.getString("username", null));
		assertEquals(PASSWORD, prefs.getString("password", null));
	}

	@Test
	public void missingUserOrPasswordIsAskedForAndNothingSaved() throws Exception {
		// A lone space counts as empty, so the three rows mean both missing, user missing and
		// password missing, matched in order by asked.
		String[][] fields = { { " ", "" }, { "", PASSWORD }, { USER, " " } };
		int[] asked = { R.string.user_password_needed, R.string.user_needed, R.string.password_needed };
		for (int i = 0; i < fields.length; i++) {
			// Cleared before each screen, so a toast left over from the previous case cannot
			// satisfy the assertion.
			ShadowToast.reset();
			XCarActivity activity = manualCheckin(fields[i][0], fields[i][1]);
			assertEquals(activity.getString(asked[i]), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			AutoActivity auto = Robolectric.buildActivity(AutoActivity.class).setup().get();
			fill(auto.getWindow(), fields[i][0], fields[i][1]);
			auto.findViewById(R.id.autook).performClick();
			assertEquals(activity.getString(asked[i]), ShadowToast.getTextOfLatestToast());
			// The settings screen stays open when input is refused.
			assertFalse(auto.isFinishing());
		}
		// Neither screen wrote anything for any of the refused inputs.
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void rejectedLoginFailsCheckinByHandAndByAlarm() throws Exception {
		forum = new ForumStandIn(80, USER + ":" + PASSWORD);
		// With the wifi setting off, the alarm run does not wait for the Wi-Fi connection that
		// dailyAlarmTurnsWifiOnChecksInNotifiesAndRearms has to simulate.
		prefs.edit().putBoolean("wifi", false).commit();
		XCarActivity activity = manualCheckin(USER, "wrong");
		assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		// The alarm run logs in with whatever the manual check-in saved, here the wrong password,
		// so it must fail the same way and report it in a notification.
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		waitUntil(alarm::isFinishing);
		assertNotified(activity.getString(R.string.wrong_password));
	}

	@Test
	public void pageWithoutLoginFormFailsCheckin() throws Exception {
		// The site answers, but with no login form, so the app must report checkin_fail rather
		// than network_fail.
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		site.createContext("/", exchange -> {
			byte[] page = "<html><body>closed</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		site.start();
		try {
			XCarActivity activity = manualCheckin(USER, PASSWORD);
			assertEquals(activity.getString(R.string.checkin_fail), ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopped in finally so that a failed assertion still frees port 80.
			site.stop(0);
		}
	}

	@Test
	public void siteDownIsNetworkFailure() throws Exception {
		// Nothing listens on port 80 here, so the connection fails and the toast is network_fail
		// followed by a space and further detail.
		XCarActivity activity = manualCheckin(USER, PASSWORD);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.network_fail) + " "));
	}

	@Test
	public void autoSetupSavesAccountAndTimeAndSetsAlarm() {
		XCarActivity activity = Robolectric.buildActivity(XCarActivity.class).setup().get();
		activity.findViewById(R.id.auto_text).performClick();
		// Clicking the label starts nothing; only the toggle opens the settings screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.autoToggle).performClick();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AutoActivity.class.getName(), started.getComponent().getClassName());

		AutoActivity auto = Robolectric.buildActivity(AutoActivity.class, started).setup().get();
		auto.findViewById(R.id.auto_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 45);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// The chosen time is shown as two-digit hours and minutes.
		assertEquals("06:45", text(auto, R.id.auto_time));
		fill(auto.getWindow(), USER, PASSWORD);
		((ToggleButton) auto.findViewById(R.id.toggleWifi)).setChecked(false);
		auto.findViewById(R.id.autook).performClick();
		assertTrue(auto.isFinishing());
		assertEquals(USER, prefs.getString("username", null));
		assertEquals(PASSWORD, prefs.getString("password", null));
		assertFalse(prefs.getBoolean("wifi", true));
		assertEquals(6, prefs.getInt("hour", 0));
		assertEquals(45, prefs.getInt("minute", 0));
		assertTrue(prefs.getBoolean("auto", false));

		// The result arrives as cancelled, yet the alarm is set and the toggle stays on, so the
		// main screen goes by the saved settings and not by the result code.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		Calendar next = assertAlarmAtNextCheckin();
		assertEquals(activity.getString(R.string.next_check) + " " + new SimpleDateFormat("MM/dd/yyyy HH:mm").format(next.getTime()),
				ShadowToast.getTextOfLatestToast());
		assertTrue(((ToggleButton) activity.findViewById(R.id.autoToggle)).isChecked());
	}

	@Test
	public void turningAutoOffCancelsAlarmAndIsSaved() {
		prefs.edit().putBoolean("auto", true).commit();
		// A pending alarm for AlarmReceiver that turning auto off must remove; the empty-list
		// assertion expects the app's cancel to match this PendingIntent.
		alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60000,
				PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), 0));
		XCarActivity activity = Robolectric.buildActivity(XCarActivity.class).setup().get();
		activity.findViewById(R.id.autoToggle).performClick();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertFalse(prefs.getBoolean("auto", true));
	}

	@Test
	public void dailyAlarmTurnsWifiOnChecksInNotifiesAndRearms() throws Exception {
		forum = new ForumStandIn(80, USER + ":" + PASSWORD);
		prefs.edit().putString("username", USER).putString("password", PASSWORD).putBoolean("auto", true)
				.putBoolean("wifi", true).putString("lastmessage", "old").commit();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off so that the check at 285 proves the alarm turned it on.
		wifi.setWifiEnabled(false);
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		// Idling delivers the broadcast; AlarmReceiver is then expected to start AlarmActivity,
		// which the next line picks up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, started).setup();
		AlarmActivity activity = controller.get();
		assertTrue(wifi.isWifiEnabled());
		// The next day's alarm is already set before the check-in itself runs.
		assertAlarmAtNextCheckin();

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The check-in waits for a connected Wi-Fi network; until this state is set, the activity
		// does not finish.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		waitUntil(activity::isFinishing);

		String result = activity.getString(R.string.checkin_success) + " " + forum.coins(USER) + "爱卡币";
		Notification notification = assertNotified(result);
		assertEquals(XCarActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Wi-Fi is switched back off after the check-in because the app switched it on.
		assertFalse(wifi.isWifiEnabled());
		String[] history = prefs.getString("lastmessage", "").split("\n\n");
		assertTrue(history[0].endsWith(" " + result));
		assertEquals("old", history[1]);
		// After the screen is destroyed, the keyguard lock must be enabled again.
		controller.destroy();
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
	}

	@Test
	public void bootSetsAlarmForNextCheckin() {
		// The saved hour and minute must become the alarm time once the device has booted.
		prefs.edit().putBoolean("auto", true).putInt("hour", 5).putInt("minute", 30).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("05:30", new SimpleDateFormat("HH:mm").format(assertAlarmAtNextCheckin().getTime()));
	}

	@Test
	public void nextCheckinIsTodayWhileTimeIsAheadElseTomorrow() {
		Calendar ahead = Calendar.getInstance();
		ahead.add(Calendar.MINUTE, 1);
		// At 10:00, a 10:01 setting gives 10:01 today; at 10:00, a 09:59 setting gives 09:59
		// tomorrow.
		assertEquals(MINUTE.format(ahead.getTime()), MINUTE.format(next(ahead).getTime()));
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -1);
		Calendar next = next(past);
		past.add(Calendar.DATE, 1);
		assertEquals(MINUTE.format(past.getTime()), MINUTE.format(next.getTime()));
	}

	/** Asserts that the alarm is set for the next check-in time of the saved setting, and returns that time. */
	private Calendar assertAlarmAtNextCheckin() {
		Calendar next = XCarActivity.getNext(SettingManager.getSetting(app));
		// getNextScheduledAlarm gives the earliest alarm, which must fall in the same minute as
		// the computed next check-in.
		assertEquals(MINUTE.format(next.getTime()), MINUTE.format(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime));
		return next;
	}

	/** Asserts that the app's notification shows the given text, and returns it. */
	private Notification assertNotified(String text) {
		// The app's check-in result is expected under notification id 1.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return notification;
	}

	private static Calendar next(Calendar time) {
		// Only hour and minute are set, which is all getNext needs here.
		Setting setting = new Setting();
		setting.setHour(time.get(Calendar.HOUR_OF_DAY));
		setting.setMinute(time.get(Calendar.MINUTE));
		return XCarActivity.getNext(setting);
	}

	/** Opens the app, fills and confirms the manual check-in dialog, and waits for its toast. */
	private XCarActivity manualCheckin(String user, String password) throws InterruptedException {
		XCarActivity activity = Robolectric.buildActivity(XCarActivity.class).setup().get();
		activity.findViewById(R.id.manual).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		fill(dialog.getWindow(), user, password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast is the only sign that the background check-in has ended.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		return activity;
	}

	/** Fills the user name and password fields of a screen or of the manual check-in dialog. */
	private static void fill(Window window, String user, String password) {
		((EditText) window.findViewById(R.id.username)).setText(user);
		((EditText) window.findViewById(R.id.password)).setText(password);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, while the app's own threads do their work. */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// This waits at most 300 rounds of 50 ms, about 15 seconds; on timeout it returns quietly
		// and the caller's assertion fails instead.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle runs anything the app posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
