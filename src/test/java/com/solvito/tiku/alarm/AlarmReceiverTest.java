/*
 * Tests AlarmReceiver by firing, under Robolectric, the repeating alarm that ExamApplication
 * schedules, then checking the sound, vibration, started screens, notifications and broadcasts
 * that result. Each test seeds the static state in ExamApplication or SharedPreferences, sets
 * which app is in front, and fires the alarm. The receiver compares the stored alarms and the mock
 * exam start with the current second, so tests first wait until early in a second and build their
 * times from it. The notices use ids 1 for alarms, 2 for live classes and 3 for bless reminders.
 */
package com.solvito.tiku.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.wantiku.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private ExamApplication app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = (ExamApplication) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app's state is static and the test process outlives each test's application.
		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		ExamApplication.mediaPlayer = null;
		ExamApplication.tAlarm = null;
		ExamApplication.UserInPlay = false;
		ExamApplication.HadEntry = false;
		AlarmReceiver.mNotificationManager = null;
		// Gives every media source a duration of 1000 ms, so the shadow player can prepare and
		// play the raw tone that the receiver loads.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The current time, early in its second, so that the receiver runs within that second. */
	private static Calendar now() throws InterruptedException {
		// Sleeps in 5 ms steps until at most 200 ms of the second have passed; at 12:00:05.730 it
		// waits until about 12:00:06.000, which leaves around 800 ms for the receiver to run in
		// the same second the Calendar reads.
		while (System.currentTimeMillis() % 1000 > 200)
			Thread.sleep(5);
		return Calendar.getInstance();
	}

	/**
	 * isAlarm is always true here, so the alarm equals a key that the receiver builds from the
	 * current time; state picks sound (true) or vibration (false).
	 */
	private static TimerAlarm alarmAt(Calendar time, boolean state) {
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = time.get(Calendar.HOUR_OF_DAY);
		alarm.Minute = time.get(Calendar.MINUTE);
		alarm.Seconds = time.get(Calendar.SECOND);
		alarm.isAlarm = true;
		alarm.state = state;
		return alarm;
	}

	private void appInFront(boolean inFront) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only the package of the top activity differs between the two cases, and that is what
		// decides whether the app counts as in front.
		task.topActivity = new ComponentName(inFront ? app.getPackageName() : "other.app", "Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Fires the alarm that ExamApplication scheduled, as the system does every second. */
	private void fireScheduledAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The first scheduled alarm is the repeating one set in ExamApplication.onCreate;
		// fireAlarm sends its PendingIntent, and idling the main looper delivers the broadcast to
		// onReceive.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> matchBroadcasts() {
		List<Intent> matches = new ArrayList<>();
		// Looks through every broadcast the app has sent since the test began, not only the ones
		// from the last fire.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (GlobalConsts.ACTION_MoKao_Match.equals(intent.getAction()))
				matches.add(intent);
		return matches;
	}

	private static String text(Notification notification, String key) {
		return notification.extras.getCharSequence(key).toString();
	}

	private static String target(Notification notification) {
		// Reads the intent saved inside the notification's PendingIntent, which names the screen
		// that a tap on the notice opens.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void storedAlarmRingsOpensAlarmScreenAndNotifies() throws Exception {
		Calendar now = now();
		TimerAlarm alarm = alarmAt(now, true);
		ExamApplication.listAlarm.add(alarm);
		// tAlarm is set beforehand so that the last assertion shows the receiver clearing it after
		// ringing.
		ExamApplication.settAlarm(alarm);
		appInFront(false);

		fireScheduledAlarm();

		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertTrue(ExamApplication.mediaPlayer.isLooping());
		assertEquals(R.raw.wantiku1, shadowOf(ExamApplication.mediaPlayer).getSourceResId());
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmWelecome.class.getName(), screen.getComponent().getClassName());
		assertEquals(now.get(Calendar.HOUR_OF_DAY), screen.getIntExtra("Hour", -1));
		assertEquals(now.get(Calendar.MINUTE), screen.getIntExtra("Minute", -1));
		assertTrue(screen.getBooleanExtra("State", false));
		Notification notice = shadowOf(notifications).getNotification(1);
		assertEquals(app.getString(R.string.app_name), text(notice, Notification.EXTRA_TITLE));
		assertEquals("亲，再不学习就老了！", text(notice, Notification.EXTRA_TEXT));
		assertEquals(AlarmWelecome.class.getName(), target(notice));
		assertNull(ExamApplication.tAlarm);
	}

	@Test
	public void alarmRingsWhenTheAppHasNoTask() throws Exception {
		ExamApplication.listAlarm.add(alarmAt(now(), true));
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.emptyList());

		fireScheduledAlarm();

		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void nextAlarmReleasesTheSoundStillRinging() throws Exception {
		// Two sound alarms one second apart; the second fire must release the first player before
		// it starts a new one.
		Calendar now = now();
		ExamApplication.listAlarm.add(alarmAt(now, true));
		now.add(Calendar.SECOND, 1);
		ExamApplication.listAlarm.add(alarmAt(now, true));
		appInFront(false);

		fireScheduledAlarm();
		ShadowMediaPlayer first = shadowOf(ExamApplication.mediaPlayer);
		// Sleeps to the start of the next second; at 12:00:05.150 it sleeps 850 ms, so the second
		// fire sees the second alarm's time.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		fireScheduledAlarm();

		// END is the state after release, so the first player was released and not merely stopped.
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
	}

	@Test
	public void alarmNoticeOpensTheScreenWithItsOwnTime() {
		AlarmReceiver receiver = new AlarmReceiver();
		TimerAlarm morning = new TimerAlarm();
		morning.Hour = 7;
		morning.Minute = 30;
		TimerAlarm evening = new TimerAlarm();
		evening.Hour = 20;
		evening.Minute = 15;

		receiver.setNotify(app, morning);
		receiver.setNotify(app, evening);

		Intent opened = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(20, opened.getIntExtra("Hour", -1));
		assertEquals(15, opened.getIntExtra("Minute", -1));
	}

	@Test
	public void vibrationAlarmRepeatsItsPattern() throws Exception {
		ExamApplication.listAlarm.add(alarmAt(now(), false));
		appInFront(false);

		fireScheduledAlarm();

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(0, shadowOf(vibrator).getRepeat());
		assertEquals(6, shadowOf(vibrator).getPattern().length);
		assertNull(ExamApplication.mediaPlayer);
	}

	@Test
	public void appInFrontOnlyNotifiesAndOtherSecondsStaySilent() throws Exception {
		Calendar now = now();
		TimerAlarm alarm = alarmAt(now, true);
		ExamApplication.settAlarm(alarm);
		TimerAlarm later = alarmAt(now, true);
		later.Seconds = (later.Seconds + 30) % 60;
		ExamApplication.listAlarm.add(later);
		appInFront(true);

		fireScheduledAlarm();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		ExamApplication.listAlarm.add(alarm);
		fireScheduledAlarm();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertNull(ExamApplication.mediaPlayer);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertSame(alarm, ExamApplication.tAlarm);
	}

	@Test
	public void snoozedAlarmRingsOnceAndLeavesItsList() throws Exception {
		Calendar now = now();
		ExamApplication.listLaterAlarm.add(alarmAt(now, true));
		appInFront(false);

		fireScheduledAlarm();
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		assertNotNull(shadowOf(app).getNextStartedActivity());

		fireScheduledAlarm();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void storedAlarmDropsItsSnoozedCopy() throws Exception {
		Calendar now = now();
		ExamApplication.listAlarm.add(alarmAt(now, true));
		ExamApplication.listLaterAlarm.add(alarmAt(now, true));
		appInFront(false);

		fireScheduledAlarm();
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alarmScreenShowsTheTimeAndItsButtonSilences() throws Exception {
		Calendar now = now();
		ExamApplication.listAlarm.add(alarmAt(now, true));
		appInFront(false);
		fireScheduledAlarm();

		// The screen is built from the intent the receiver started, so it sees the same Hour,
		// Minute and State extras.
		AlarmWelecome screen = Robolectric.buildActivity(AlarmWelecome.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		assertEquals(time, screen.<TextView>findViewById(R.id.alarm_time).getText().toString());
		ShadowMediaPlayer sound = shadowOf(ExamApplication.mediaPlayer);
		screen.findViewById(R.id.alarm_close).performClick();
		assertEquals(ShadowMediaPlayer.State.END, sound.getState());
		assertTrue(screen.isFinishing());

		// A looping vibration gives the vibration branch of the button something to cancel.
		ExamApplication.mVibrator.vibrate(new long[] { 300, 200 }, 0);
		Intent vibrating = new Intent(app, AlarmWelecome.class).putExtra("State", false);
		screen = Robolectric.buildActivity(AlarmWelecome.class, vibrating).setup().get();
		screen.findViewById(R.id.alarm_close).performClick();
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());
	}

	/**
	 * PreUserManger.getMoKaoInfo reads this key for the current subject, and BeginDate is in epoch
	 * seconds; commit writes synchronously, so the receiver sees the value on the next fire.
	 */
	private void storeMockExam(long beginDate) {
		ExamApplication.preferences().edit()
				.putLong("MoKaoBeginDate" + ExamApplication.getSubjectID(), beginDate).commit();
	}

	@Test
	public void mockExamAtThisSecondIsBroadcast() throws Exception {
		// Called only for its wait, so that the epoch second taken next stays current during the
		// fire.
		now();
		long beginDate = System.currentTimeMillis() / 1000;
		storeMockExam(beginDate);
		ExamApplication.HadEntry = true;
		appInFront(true);

		fireScheduledAlarm();

		List<Intent> matches = matchBroadcasts();
		assertEquals(1, matches.size());
		assertEquals(beginDate, ((MoKaoInfo) matches.get(0).getSerializableExtra("MoKaoInfo")).BeginDate);
	}

	@Test
	public void mockExamIsNotBroadcastToABusyOrAbsentUserOrAtAnotherSecond() throws Exception {
		now();
		storeMockExam(System.currentTimeMillis() / 1000);
		ExamApplication.HadEntry = true;
		ExamApplication.UserInPlay = true;
		appInFront(true);
		fireScheduledAlarm();

		ExamApplication.UserInPlay = false;
		appInFront(false);
		fireScheduledAlarm();

		appInFront(true);
		storeMockExam(System.currentTimeMillis() / 1000 + 60);
		fireScheduledAlarm();
		assertTrue(matchBroadcasts().isEmpty());
	}

	/**
	 * Stores the last bless time as a String of epoch millis; the L makes the product a long, so
	 * two hours gives 7,200,000 ms subtracted from now.
	 */
	private void lastBlessHoursAgo(int hours) {
		ExamApplication.preferences().edit()
				.putString("lastBlessTime" + ExamApplication.getSubjectID(),
						"" + (System.currentTimeMillis() - hours * 3600000L)).commit();
	}

	@Test
	public void blessReminderNotifiesOnceItsHoursHavePassed() {
		ExamApplication.setFrequency(ExamApplication.getSubjectID(), "1.5");
		lastBlessHoursAgo(2);

		fireScheduledAlarm();

		Notification notice = shadowOf(notifications).getNotification(3);
		assertEquals("拜考神时间到了！", text(notice, Notification.EXTRA_TITLE));
		assertEquals(TestGodActivity.class.getName(), target(notice));
		assertEquals("0", ExamApplication.getFrequency(ExamApplication.getSubjectID()));
	}

	@Test
	public void blessReminderWaitsForItsHoursAndStaysOffAtZero() {
		ExamApplication.setFrequency(ExamApplication.getSubjectID(), "1.5");
		lastBlessHoursAgo(1);
		fireScheduledAlarm();
		assertEquals("1.5", ExamApplication.getFrequency(ExamApplication.getSubjectID()));

		ExamApplication.setFrequency(ExamApplication.getSubjectID(), "0");
		lastBlessHoursAgo(2);
		fireScheduledAlarm();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void liveNoticeOpensTheLive() {
		AlarmReceiver receiver = new AlarmReceiver();
		// onReceive runs once with a plain tick before setNotify is called directly on the same
		// receiver.
		receiver.onReceive(app, new Intent(app, AlarmReceiver.class));
		LivePlayInfo live = new LivePlayInfo();
		live.setShortSlogan("英语听力");

		receiver.setNotify(app, live);

		// The live notice uses id 2, its text is the short slogan followed by a fixed suffix, and
		// its tap opens PlayerLiveActivity with the LivePlayInfo, which the screen shows as its
		// title.
		Notification notice = shadowOf(notifications).getNotification(2);
		assertEquals("英语听力直播马上开始~", text(notice, Notification.EXTRA_TEXT));
		Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(PlayerLiveActivity.class.getName(), opened.getComponent().getClassName());
		PlayerLiveActivity player = Robolectric.buildActivity(PlayerLiveActivity.class, opened).setup().get();
		assertEquals("英语听力", player.getTitle().toString());
	}
}
