/*
 * On each broadcast, builds a TimerAlarm from the current time and looks for an equal entry first
 * in ExamApplication.listAlarm, then in listLaterAlarm. On a match it plays a looping sound or
 * vibrates when the app is not in front, then posts to mHandler, which opens AlarmWelecome in that
 * case and posts a reminder notification. Next it broadcasts the mock exam match when the
 * subject's stored BeginDate equals the current epoch second. Last, it posts the exam-god
 * notification once the subject's frequency interval has passed. All of this shares
 * ExamApplication's static lists, player and vibrator, the static notification manager, and the
 * context field set at the start of onReceive.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The field is kept because mHandler's case 273 and the LivePlayInfo overload of setNotify
		// read this field rather than a parameter.
		this.context = context;

		// Matching relies on TimerAlarm equality against the current hour, minute and second,
		// read from one Calendar so that they can't straddle a second or minute boundary.
		Calendar now = Calendar.getInstance();
		int Hour = now.get(Calendar.HOUR_OF_DAY);
		int Minute = now.get(Calendar.MINUTE);
		int Secends = now.get(Calendar.SECOND);
		tAlarm = new TimerAlarm();
		tAlarm.Hour = Hour;
		tAlarm.Minute = Minute;
		tAlarm.Seconds = Secends;
		tAlarm.isAlarm = true;
		tAlarm.state = true;
		if (ExamApplication.listAlarm.contains(tAlarm)) {
			// A regular alarm wins over a later one at the same time, and the same-time entry is
			// also dropped from listLaterAlarm so it is not left behind there.
			if (ExamApplication.listLaterAlarm.contains(tAlarm))
				ExamApplication.listLaterAlarm.remove(tAlarm);
			// The stored entry, not the probe with its forced state, decides between sound and
			// vibration and is what the handler receives.
			TimerAlarm tAlarm2 = ExamApplication.listAlarm
					.get(ExamApplication.listAlarm.indexOf(tAlarm));

			// The else binds to the inner if, so vibration happens only when the app is in the
			// background and the stored state is false.
			if (!isRunningForeground(context))
				if (tAlarm2.state) {
					try {
						// The previous player is released before it is replaced, so only one
						// looping instance plays; any exception, including a null from
						// MediaPlayer.create, is swallowed and the handler message is still sent.
						if (ExamApplication.mediaPlayer != null)
							ExamApplication.mediaPlayer.release();
						ExamApplication.mediaPlayer = MediaPlayer.create(
								context, R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {
					}
				} else {
					// The pattern alternates off and on times: wait 300 ms, buzz 200, wait 300,
					// buzz 200, wait 200, buzz 100; repeat index 0 loops it until it is cancelled.
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200,
							300, 200, 200, 100 }, 0);
				}
			// what=1 when the app is in front (notification only); what=0 in the background (open
			// AlarmWelecome, notify, then clear the app's alarm).
			Message msg = new Message();
			if (isRunningForeground(context))
				msg.what = 1;
			else
				msg.what = 0;
			msg.obj = tAlarm2;
			mHandler.sendMessage(msg);
		} else if (ExamApplication.listLaterAlarm.contains(tAlarm)) {
			TimerAlarm tAlarm2 = ExamApplication.listLaterAlarm
					.get(ExamApplication.listLaterAlarm.indexOf(tAlarm));

			StringBuilder log = new StringBuilder();

			for (int i = 0; i < ExamApplication.listLaterAlarm.size(); i++) {
				log.append(ExamApplication.listLaterAlarm.get(i).Hour + ":"
						+ ExamApplication.listLaterAlarm.get(i).Minute + ":"
						+ ExamApplication.listLaterAlarm.get(i).isAlarm + ":"
						+ ExamApplication.listLaterAlarm.get(i).state + ",");
			}

			String logText = log.toString();
			// Trims the trailing comma, e.g. "7:30:true:true," becomes "7:30:true:true"; an empty
			// list leaves the text empty.
			if (logText.length() > 1)
				logText = logText.substring(0, logText.length() - 1);

			if (!isRunningForeground(context))
				if (tAlarm2.state) {
					try {
						if (ExamApplication.mediaPlayer != null)
							ExamApplication.mediaPlayer.release();
						ExamApplication.mediaPlayer = MediaPlayer.create(
								context, R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {
					}
				} else {
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200,
							300, 200, 200, 100 }, 0);
				}
			Message msg = new Message();
			if (isRunningForeground(context))
				msg.what = 1;
			else
				msg.what = 0;
			msg.obj = tAlarm2;
			mHandler.sendMessage(msg);
			// The handler already holds tAlarm2 in msg.obj, so removing the list entry here does
			// not affect the message.
			ExamApplication.listLaterAlarm.remove(tAlarm);
		}
		long alarmDount = 0;
		if (PreUserManger
				.getPreUserManger()
				.getMoKaoInfo(ExamApplication.getSubjectID() + "") != null) {
			Log.v("AlarmDount",
					"BeginDate :: "
							+ PreUserManger
									.getPreUserManger()
									.getMoKaoInfo(ExamApplication.getSubjectID() + "").BeginDate);
			Log.v("AlarmDount",
					"currentTimeMillis :: "
							+ (System.currentTimeMillis()) / 1000);
			// BeginDate is in epoch seconds, so the difference is the number of seconds left, e.g.
			// BeginDate 1000 with now at 940 s gives 60.
			alarmDount = PreUserManger
					.getPreUserManger()
					.getMoKaoInfo(ExamApplication.getSubjectID() + "").BeginDate
					- (System.currentTimeMillis()) / 1000;
			Log.v("AlarmDount", "alarmDount :: " + (alarmDount));
		}

		// This needs an exact match to the second; a broadcast arriving in any other second does
		// not trigger the match.
		if (PreUserManger
				.getPreUserManger()
				.getMoKaoInfo(ExamApplication.getSubjectID() + "") != null)
			if (PreUserManger
					.getPreUserManger()
					.getMoKaoInfo(ExamApplication.getSubjectID() + "").BeginDate == (System
					.currentTimeMillis()) / 1000) {
				if (isRunningForeground(context)) {
					// Broadcasts only when the user is not playing, not in the countdown, not in a
					// paper, and HadEntry is true.
					if (!ExamApplication.UserInPlay
							&& !ExamApplication.IsInMokaoConutDown
							&& !ExamApplication.IsInMoKaoPaper
							&& ExamApplication.HadEntry) {
						JPushInterface.clearAllNotifications(context);
						Intent muKaoMatch = new Intent(
								GlobalConsts.ACTION_MoKao_Match);
						Bundle bundle = new Bundle();
						bundle.putSerializable(
								"MoKaoInfo",
								PreUserManger
										.getPreUserManger()
										.getMoKaoInfo(
												ExamApplication.getSubjectID()
														+ ""));
						muKaoMatch.putExtras(bundle);
						context.sendBroadcast(muKaoMatch);
					}
				}
			}

		// The frequency is a string of hours in which "0" means off, e.g. "1.5" gives
		// 1.5*3,600,000 = 5,400,000 ms; dTime is the last bless time in ms, and a non-numeric
		// value makes the parse throw.
		if (!ExamApplication.getFrequency(ExamApplication.getSubjectID())
				.equals("0")) {
			double dFrequency = Double.parseDouble(ExamApplication
					.getFrequency(ExamApplication.getSubjectID()));
			long dTime = Long.parseLong(ExamApplication
					.getLastBlessTime(ExamApplication.getSubjectID()));

			Log.v("Frequency", "Frequency Diff :: "
					+ (System.currentTimeMillis() - dTime));
			Log.v("Frequency",
					"dFrequency * 60 * 60 * 1000 :: " + 60 * dFrequency * 60
							* 1000);
			if ((System.currentTimeMillis() - dTime) >= 60 * dFrequency * 60
					* 1000) {
				// Resetting to "0" makes this notification fire once, until a new frequency is
				// stored.
				ExamApplication.setFrequency(ExamApplication.getSubjectID(),
						"0");
				Log.v("Frequency", "getFrequency-time :: "
						+ ExamApplication.getFrequency(ExamApplication
								.getSubjectID()));
				setTestGodNotify(ExamApplication.getInstance());
			}
		}
	}

	private void livePlay() {
	}

	private TimerAlarm tAlarm = null;

	/**
	 * Compares the package of the top activity of the most recent task with this app's own
	 * package; with no task the app is not in front.
	 */
	private boolean isRunningForeground(Context context) {
		android.app.ActivityManager am = (android.app.ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is examined; its top activity's package is compared with this
		// app's.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty())
			return false;
		ComponentName cn = tasks.get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName)
				&& currentPackageName.equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	/**
	 * Posts notification id 3, which opens TestGodActivity in a new task with CLEAR_TOP; unlike
	 * setNotify, it does not cancel the other notifications first, and AUTO_CANCEL removes it when
	 * tapped.
	 */
	public void setTestGodNotify(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) context
					.getSystemService(ns);

		CharSequence contentTitle = "拜考神时间到了！";
		CharSequence contentText = "考神庇佑，考试必过~";
		Intent notificationIntent = new Intent(context, TestGodActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentItent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		// 以下是Build.Builder的相关方法，代替了老版本的setLatestEventinfo方法
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL); // 应用默认设置
		// 整个过程不需要手动创建notification，直接调用builder.build()或者builder.getNotification()；
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentIntent(contentItent);
		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 通知Notification
		mNotificationManager.notify(3, notification);
	}

	/**
	 * This field is static and shared by every receiver instance; whichever notify method runs
	 * first fetches it.
	 */
	public static NotificationManager mNotificationManager;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the receiver, so
	 * messages from onReceive run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				Intent intent = new Intent(ExamApplication.getInstance(),
						AlarmWelecome.class);
				TimerAlarm tAlarm = (TimerAlarm) msg.obj;
				intent.putExtra("Hour", tAlarm.Hour);
				intent.putExtra("Minute", tAlarm.Minute);
				intent.putExtra("State", tAlarm.state);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ExamApplication.getInstance().startActivity(intent);
				// 继续执行 case 1，同样发出通知
			case 1:
				setNotify(ExamApplication.getInstance(),
						(TimerAlarm) msg.obj);
				break;

			// This branch broadcasts through the context field, so onReceive must have run first
			// on this instance.
			case 273:
				Intent intentResever = new Intent();
				intentResever.setAction(GlobalConsts.ACTION_LIVE);
				LivePlayInfo liveinfo = (LivePlayInfo) msg.obj;
				Bundle bundle = new Bundle();
				bundle.putSerializable("LivePlayInfo", liveinfo);
				intentResever.putExtras(bundle);
				context.sendBroadcast(intentResever);
			}
			// Only the background path clears the application's current alarm after AlarmWelecome
			// is started.
			if (msg.what == 0) {
				ExamApplication.settAlarm(null);
			}
		}
	};

	/**
	 * Removes all of the app's notifications (ids 1–3) before posting id 1. FLAG_UPDATE_CURRENT
	 * with request code 0 replaces the pending intent's Hour, Minute and State extras with the
	 * latest alarm's values.
	 */
	public void setNotify(Context context, TimerAlarm tAlarm) {
		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
		mNotificationManager.cancelAll();

		CharSequence contentTitle = context.getResources().getString(
				R.string.app_name);
		CharSequence contentText = "亲，再不学习就老了！";

		Intent notificationIntent = new Intent(context, AlarmWelecome.class);
		notificationIntent.putExtra("Hour", tAlarm.Hour);
		notificationIntent.putExtra("Minute", tAlarm.Minute);
		notificationIntent.putExtra("State", tAlarm.state);
		notificationIntent.putExtra("isFromNotify", false);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentItent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		// 以下是Build.Builder的相关方法，代替了老版本的setLatestEventinfo方法
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL); // 应用默认设置
		builder.setContentIntent(contentItent);
		// 整个过程不需要手动创建notification，直接调用builder.build()或者builder.getNotification()；
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentIntent(contentItent);
		Notification notification = builder.getNotification();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(1, notification);
	}
	
	/**
	 * Reads resources and the manager through the context field rather than its instance
	 * parameter. It posts id 2 to open PlayerLiveActivity, and FLAG_CANCEL_CURRENT discards the
	 * previous pending intent before a new one is made with this liveinfo.
	 */
	protected void setNotify(ExamApplication instance,
			LivePlayInfo liveinfo) {
		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
		mNotificationManager.cancelAll();

		CharSequence contentTitle = context.getResources().getString(
				R.string.app_name);
		// The text is the slogan followed by a fixed suffix; a null slogan would be printed as
		// "null".
		CharSequence contentText = liveinfo.getShortSlogan() + "直播马上开始~";

		Intent notificationIntent = new Intent();
		notificationIntent.putExtra("liveinfo", liveinfo);
		notificationIntent.setClass(context, PlayerLiveActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentItent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		// 以下是Build.Builder的相关方法，代替了老版本的setLatestEventinfo方法
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL); // 应用默认设置
		// 整个过程不需要手动创建notification，直接调用builder.build()或者builder.getNotification()；
		builder.setSmallIcon(R.drawable.ic_launcher);

		builder.setContentIntent(contentItent);
		Notification notification = builder.getNotification();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(2, notification);
	}
}
