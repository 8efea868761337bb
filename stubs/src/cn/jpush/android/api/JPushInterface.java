/*
 * Stand-in for the JPush push service SDK (cn.jpush.android.api.JPushInterface), which no
 * registry serves. The app only starts it and reports its screens' pause/resume; there is no push
 * server here, so every call does nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Does nothing; JPush's init starts its push service.
	 */
	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
