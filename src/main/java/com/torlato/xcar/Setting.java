/*
 * Plain mutable holder for one account's check-in settings: credentials, the auto and Wi-Fi
 * switches, the daily time, and the check-in history text. It does no validation, so hour and
 * minute take any int and the strings stay null until set. The test builds one with only hour and
 * minute to ask XCarActivity.getNext for the next check-in time.
 */
package com.torlato.xcar;

public class Setting {
	private String username;
	private String password;
	private boolean auto;
	private boolean toggleWifi;
	private int hour;
	private int minute;
	private String lastMessage;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public boolean isToggleWifi() {
		return toggleWifi;
	}

	public void setToggleWifi(boolean toggleWifi) {
		this.toggleWifi = toggleWifi;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
}
