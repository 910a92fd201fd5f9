package com.solvito.newer.tiku;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.solvito.tiku.alarm.AlarmReceiver;
import com.solvito.tiku.info.TimerAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: keeps the state that AlarmReceiver reads and writes, and schedules that
 * receiver every second, since it compares the current second with the stored alarms.
 */
public class ExamApplication extends Application {
	/**
	 * Set in onCreate; getInstance and preferences() read it, so both work only once the app has
	 * been created.
	 */
	private static ExamApplication instance;

	/**
	 * Stored alarms that the receiver compares with the current second each time it runs.
	 */
	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	/**
	 * Snoozed alarms; once one of them rings, it is removed from this list.
	 */
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();
	public static TimerAlarm tAlarm;
	/**
	 * The ringing alarm sound. AlarmWelecome stops it, releases it and sets it back to null.
	 */
	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;
	public static boolean UserInPlay = false;
	public static boolean IsInMokaoConutDown = false;
	public static boolean IsInMoKaoPaper = false;
	public static boolean HadEntry = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent operation = PendingIntent.getBroadcast(this, 0,
				new Intent(this, AlarmReceiver.class), 0);
		// The first run is now, then one every 1000 ms. RTC_WAKEUP wakes the device, so per-second
		// matching also works while it sleeps.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), 1000, operation);
	}

	public static ExamApplication getInstance() {
		return instance;
	}

	public static void settAlarm(TimerAlarm alarm) {
		tAlarm = alarm;
	}

	/** The app's settings, which PreUserManger shares. */
	public static SharedPreferences preferences() {
		// The "config" file is private to the app; PreUserManger reads its keys from here too.
		return instance.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static int getSubjectID() {
		// Returns 0 when no subject has been stored.
		return preferences().getInt("subjectID", 0);
	}

	/** Hours between bless reminders for a subject; "0" turns the reminder off. */
	public static String getFrequency(int subject) {
		// The key joins the prefix and the subject, e.g. subject 3 uses "frequency3".
		return preferences().getString("frequency" + subject, "0");
	}

	public static void setFrequency(int subject, String frequency) {
		preferences().edit().putString("frequency" + subject, frequency).apply();
	}

	/** Epoch millis of the subject's last bless, as a String. */
	public static String getLastBlessTime(int subject) {
		return preferences().getString("lastBlessTime" + subject, "0");
	}
}
