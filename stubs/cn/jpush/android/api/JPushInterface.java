/*
 * Stand-in for the push service's client, which no registry here serves. No push service is
 * reachable here, so nothing is ever posted through it and there is nothing to clear.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	/**
	 * Empty here; the real client clears the notifications it posted.
	 */
	public static void clearAllNotifications(Context context) {
	}
}
