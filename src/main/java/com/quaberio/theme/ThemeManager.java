package com.quaberio.theme;

import com.quaberio.data.SharedData;

public class ThemeManager {

	private static final String STATION_NAME = "Radio";

	/**
	 * The small icon of the playing notification.
	 */
	public static int getNotificationIcon() {
		return SharedData.SPLASH_LOGO;
	}

	/**
	 * The station's name, shown as the notification's ticker.
	 */
	public static String getStationName() {
		return STATION_NAME;
	}
}
