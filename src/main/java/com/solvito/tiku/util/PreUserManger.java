package com.solvito.tiku.util;

import android.content.SharedPreferences;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.MoKaoInfo;

/** The user's stored data, kept in the app's SharedPreferences. */
public class PreUserManger {
	/**
	 * Created eagerly; every caller shares this one instance.
	 */
	private static final PreUserManger preUserManger = new PreUserManger();

	public static PreUserManger getPreUserManger() {
		return preUserManger;
	}

	/** The mock exam stored for a subject, or null when there is none. */
	public MoKaoInfo getMoKaoInfo(String subjectId) {
		SharedPreferences preferences = ExamApplication.preferences();
		// The key joins the prefix and the subject, e.g. subject "3" uses "MoKaoBeginDate3".
		String key = "MoKaoBeginDate" + subjectId;
		// contains() tells a missing exam apart from a stored 0, because getLong would also return
		// 0 for a missing key.
		if (!preferences.contains(key))
			return null;
		MoKaoInfo info = new MoKaoInfo();
		info.BeginDate = preferences.getLong(key, 0);
		return info;
	}
}
