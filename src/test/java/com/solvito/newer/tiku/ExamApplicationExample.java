package com.solvito.newer.tiku;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;
import com.solvito.wantiku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Collections;

/**
 * Starts the app under Robolectric, its host here, and does the host's part: fires the alarm that
 * the app scheduled, starts both services and sends each a command, then prints what comes back.
 * Not part of the test run: mvn -q test -Dtest=ExamApplicationExample
 */
@RunWith(RobolectricTestRunner.class)
public class ExamApplicationExample {

	@Test
	public void start() throws Exception {
		// Robolectric creates ExamApplication from the manifest, so onCreate has already scheduled
		// the repeating alarm.
		ExamApplication app = (ExamApplication) RuntimeEnvironment.getApplication();
		Looper main = Looper.getMainLooper();
		// The host's part: which app is in front, and what the player knows of each media.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Another app on top counts as the background, so the receiver rings, opens the alarm
		// screen and notifies.
		task.topActivity = new ComponentName("launcher", "Home");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// Every media source reports a length of 500 ms, so a MediaPlayer can be prepared and
		// played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

		// An alarm at the current second, fired as the system does every second.
		while (System.currentTimeMillis() % 1000 > 200)
			Thread.sleep(5);
		// Read after the wait above, early in its second, so the receiver that fires right after
		// still sees this same second.
		Calendar now = Calendar.getInstance();
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = now.get(Calendar.HOUR_OF_DAY);
		alarm.Minute = now.get(Calendar.MINUTE);
		alarm.Seconds = now.get(Calendar.SECOND);
		alarm.isAlarm = true;
		alarm.state = true;
		ExamApplication.listAlarm.add(alarm);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// There is only one scheduled alarm: the one onCreate set.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		// The broadcast is delivered on the main looper.
		shadowOf(main).idle();
		for (Notification notice : shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("notification: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("alarm sound playing: " + ExamApplication.mediaPlayer.isPlaying());
		System.out.println("opened: " + shadowOf(app).getNextStartedActivity());

		// A tone file, played by the audio service.
		File tone = new File(app.getFilesDir(), "tone.wav");
		try (InputStream in = app.getResources().openRawResource(R.raw.wantiku1)) {
			Files.copy(in, tone.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// A service start with startId 1, before its command is sent.
		Robolectric.buildService(MusicPlayService.class).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_PLAY)
				.putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, tone.getPath()));
		shadowOf(main).idle();

		// A recording in the downloader's folder, and its row, downloaded by the download service.
		File server = new File(app.getFilesDir(), "vodserver");
		server.mkdirs();
		// The download service copies the recording from filesDir/vodserver/<vodId>; here 30000
		// zero bytes.
		Files.write(new File(server, "lesson1").toPath(), new byte[30000]);
		DatabaseUtil database = new DatabaseUtil(app);
		ContentValues row = new ContentValues();
		row.put("vodId", "lesson1");
		// A row with only vodId; ADD reports an unknown id when the row is missing.
		database.getWritableDatabase().insert(DatabaseUtil.TABLE_LIVE_VOD, null, row);
		Robolectric.buildService(LiveDownloadService.class).create().startCommand(0, 2);
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_ADD).putExtra("vodId", "lesson1"));
		// The row stores the status as text, so the enum code is turned into a String before
		// comparing.
		String finish = VodDownLoadStatus.FINISH.getStatus() + "";
		// Up to 1000 rounds of 5 ms, about 5 s, running the main looper where the downloader
		// reports.
		for (int i = 0; i < 1000 && !finish.equals(database.queryByVodId("lesson1").status); i++) {
			shadowOf(main).idle();
			Thread.sleep(5);
		}

		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
		LiveVod vod = database.queryByVodId("lesson1");
		System.out.println("recording row: status " + vod.status + ", localPath " + vod.localPath);
		database.close();
	}
}
