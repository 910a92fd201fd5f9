/*
 * Plays one audio source at a time with a single MediaPlayer, driven entirely by broadcasts.
 * InnerReceiver turns play, pause, stop, seek and stop-service actions into calls on play, pause,
 * stop and seekTo. The player's listeners broadcast state, duration and buffering percent back.
 * workThread loops while isLooper is true: it broadcasts the position once a second while playing
 * and otherwise waits until play, seekTo, onPrepared or onDestroy notifies it. In isFromAnaly mode
 * the duration and a start offset come from the PLAY intent instead of the player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

/**
 * 在线播放音频
 */
public class MusicPlayService extends Service {
	private MediaPlayer player;
	/**
	 * play(false) resumes instead of reloading only while this is true; pause sets it, while stop
	 * and every play clear it.
	 */
	private boolean isPause=false;
	private boolean isLooper;
	private Thread workThread;
	private boolean needUpdate;
	/**
	 * Latest buffering percent, 0 to 100. It is reset to 0 for new media and caps how far seekTo
	 * may jump.
	 */
	private int currentPrecent=0;
	private String currentPath="";
	private int totalDuration=0;
	private boolean isFromAnaly=false;
	/**
	 * Start offset in milliseconds, used only in isFromAnaly mode: the player seeks to it once
	 * prepared.
	 */
	private int startMills=0;
	 private InnerReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void play(boolean newMedia) {
		// An empty path returns after reset. That leaves the player idle and skips the isPause
		// reset and the notify below.
		if (isPause&&!newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				if(currentPath.equals(""))
					return;
				this.currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths containing "http:" or "https:" are prepared asynchronously and started in
				// onPrepared; local files start immediately.
				if (currentPath.contains("http:") || currentPath.contains("https:"))
					player.prepareAsync();
				else {
					// A local prepare is synchronous, so playback starts at once. Errors from
					// setDataSource or prepare are printed and swallowed.
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// The notify wakes the progress thread. On the async path the player is not playing yet,
		// so the thread waits again until onPrepared notifies it.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Example: totalDuration 200000 and 50% buffered give a limit of 100000, so a seek to
		// 150000 is ignored. In isFromAnaly mode with 60000 and a 30000 offset, the total becomes
		// 90000.
		int bufferedLimit = totalDuration * currentPrecent / 100;
		int totalLength = totalDuration;
		if(isFromAnaly){
			bufferedLimit = (totalDuration+startMills) * currentPrecent / 100;
			totalLength = totalDuration+startMills;
		}
		// For local files the whole length counts as buffered.
		if (!currentPath.contains("http"))
			bufferedLimit = totalLength;
		// Seeks that are negative or past the end are dropped without any broadcast.
		if (time >= 0 && time < totalLength) {
			if(time >= bufferedLimit)
				return;
			 else {
				player.seekTo(time);
				// Seeking while paused also resumes playback and restarts progress updates.
				if (isPause) {
					player.start();
					isPause = false;
					synchronized (workThread) {
						try {
							workThread.notify();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				Intent broadcast = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				broadcast.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_OVER);
				sendBroadcast(broadcast);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				// Returning false makes MediaPlayer also call the completion listener, so an error
				// ends with STATE_OVER being broadcast.
				switch (what) {
				default:
					break;
				}
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// In isFromAnaly mode totalDuration keeps the value from the intent, and no
				// duration extra is sent.
				if(isFromAnaly)
					player.seekTo(startMills);
				else
				totalDuration = player.getDuration();
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent broadcast = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				broadcast.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_PLAYING);
				if(!isFromAnaly)
					broadcast.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, totalDuration);
				sendBroadcast(broadcast);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer player, int percent) {
				currentPrecent = percent;
				final Intent intent = new Intent(
						GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
				intent.putExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Sends the position about once a second for as long as updates are wanted and
					// the player is playing.
					while (needUpdate && player.isPlaying()) {
						final Intent intent = new Intent(
								GlobalConsts.ACTION_UPDATE_PROGRESS);
						intent.putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS,
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The wait is on the thread object itself; the notify calls elsewhere
					// synchronize on workThread, which is that same object. A wake-up that came
					// before the wait already changed what is checked here, so none is lost.
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		
		receiver = new InnerReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_PAUSE);
		filter.addAction(GlobalConsts.ACTION_STOP);
		filter.addAction(GlobalConsts.ACTION_PLAY);
		filter.addAction(GlobalConsts.ACTION_SEEKTO);
		filter.addAction(GlobalConsts.ACTION_STOP_SERVICE);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STARTED);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The flags are cleared before the notify, so the woken thread leaves its loop instead of
		// waiting again.
		super.onDestroy();
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}
	
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (GlobalConsts.ACTION_PLAY.equals(action)) {
				// EXTRA_NEW_MEDIA defaults to true, so a PLAY without it loads the path from the
				// intent.
				final boolean newMedia = intent.getBooleanExtra(GlobalConsts.EXTRA_NEW_MEDIA, true);
				if(newMedia)
					player.reset();
				if (newMedia) {
					currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
					isFromAnaly = intent.getBooleanExtra(GlobalConsts.EXTRA_FROM_ANALY, false);
					if(isFromAnaly){
						currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
						// Both extras default to 0 when absent, which leaves seekTo with a zero
						// total and so ignores every seek.
						totalDuration = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0);
						startMills = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 0);
					}
				}
				play(newMedia);
			} else if (GlobalConsts.ACTION_PAUSE.equals(action)) {
				pause();
			} else if (GlobalConsts.ACTION_STOP.equals(action)) {
				stop();
			} else if (GlobalConsts.ACTION_SEEKTO.equals(action)) {
				final int progress = intent.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, 0);
				seekTo(progress);
			}  else if (GlobalConsts.ACTION_STOP_SERVICE.equals(action)) {
				// Progress updates stop before stopSelf leads on to onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}

	}

}
