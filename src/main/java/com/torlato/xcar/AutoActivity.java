/*
 * Edit screen for automatic check-in. It fills its fields from the shared cached Setting and lets
 * the user pick a daily time; on confirmation it validates the credentials and saves everything
 * with automatic mode enabled.
 */
package com.torlato.xcar;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto);
		final EditText username = (EditText) findViewById(R.id.username);
		username.setText(SettingManager.getSetting(this).getUsername());
		final EditText password = (EditText) findViewById(R.id.password);
		password.setText(SettingManager.getSetting(this).getPassword());
		final ToggleButton toggleWifi =(ToggleButton)findViewById(R.id.toggleWifi);
		toggleWifi.setChecked(SettingManager.getSetting(this).isToggleWifi());
		final TextView time =(TextView)findViewById(R.id.auto_time);
		
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		// The Date exists only to render hour and minute as HH:mm; its date part is unused.
		time.setText( df.format(new Date(0,0,0,SettingManager.getSetting(this).getHour(), SettingManager.getSetting(this).getMinute())));
		time.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view) {
				// The picker opens at the stored time in 24-hour mode. Its result goes straight
				// into the shared Setting but reaches storage only through saveSetting, so a
				// picked time stays in memory for this process even if the screen is left without
				// confirming.
				TimePickerDialog tp=new TimePickerDialog(AutoActivity.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
						SettingManager.getSetting(AutoActivity.this).setHour(hourOfDay);
						SettingManager.getSetting(AutoActivity.this).setMinute(minute);
						SimpleDateFormat df = new SimpleDateFormat("HH:mm");
						
						time.setText( df.format(new Date(0,0,0,SettingManager.getSetting(AutoActivity.this).getHour(), SettingManager.getSetting(AutoActivity.this).getMinute())));
					}
				}, SettingManager.getSetting(AutoActivity.this).getHour(),SettingManager.getSetting(AutoActivity.this).getMinute(), true);
				tp.show();
				
			}
			
		});
		
		Button autoOK = (Button) findViewById(R.id.autook);
		autoOK.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				String strUsername = username.getText().toString().trim();
				String strPassword = password.getText().toString().trim();
				// Values are trimmed, so input made only of spaces counts as empty. Both fields
				// empty gets its own message before the single-field checks.
				if (strUsername.equals("") && strPassword.equals("")) {
					Toast.makeText(getBaseContext(),
							getString(R.string.user_password_needed),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (strUsername.equals("")) {
					Toast.makeText(getBaseContext(),
							getString(R.string.user_needed), Toast.LENGTH_LONG)
							.show();
					return;
				}
				if (strPassword.equals("")) {
					Toast.makeText(getBaseContext(),
							getString(R.string.password_needed),
							Toast.LENGTH_LONG).show();
					return;
				}
				SettingManager.getSetting(AutoActivity.this).setUsername(strUsername);
				SettingManager.getSetting(AutoActivity.this).setPassword(strPassword);
				SettingManager.getSetting(AutoActivity.this).setToggleWifi(toggleWifi.isChecked());
				
				// Confirming always turns automatic mode on, and all fields are then persisted
				// together in one save.
				SettingManager.getSetting(AutoActivity.this).setAuto(true);
				SettingManager.saveSetting(AutoActivity.this);
				finish();
			}

		});

	}

}
