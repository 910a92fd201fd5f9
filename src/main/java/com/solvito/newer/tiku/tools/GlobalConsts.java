/*
 * Shared integer codes for playback state and play mode, plus the action strings and intent extra
 * keys that components pass to each other in broadcasts and intents. A sender and its receiver
 * must use the same constant for an exchange to match.
 */
package com.solvito.newer.tiku.tools;

public class GlobalConsts {
	/**
	 * Playback state codes run from 1 to 4 with no zero, so each value compares as one distinct
	 * case.
	 */
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_OTHERS = 3;
	public static final int STATE_OVER = 4;

	// 播放模式：0:正常 1:随机 2:单循环
	public static final int PLAY_MODE_LOOP = 0;
	/**
	 * Mode values start at 0, in the order the comment above gives.
	 */
	public static final int PLAY_MODE_RAND = 1;
	public static final int PLAY_MODE_single = 2;

	/**
	 * All action strings share one package-style prefix, and an action matches only when the full
	 * string is equal, so senders and receivers should refer to the constant rather than copy the
	 * literal.
	 */
	public static final String ACTION_CURRENT_MUSIC_CHANGED = "com.solvito.ZCYingYu.tiku.action.CURRENT_MUSIC_CHANGED";
	public static final String ACTION_UPDATE_PROGRESS = "com.solvito.ZCYingYu.tiku.action.PLAY_UPDATE_PROGRESS";
	public static final String ACTION_PLAY_STATE = "com.solvito.ZCYingYu.tiku.action.PLAY_STATE";
	public static final String ACTION_STOP_SERVICE = "com.solvito.ZCYingYu.tiku.action.PLAY_STOP_SERVICE";
	/**
	 * Extra keys are short names without a prefix; they only need to be unique within a single
	 * intent.
	 */
	public static final String EXTRA_CURRENT_PROGRESS = "currentProgress";
	public static final String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";
	public static final String EXTRA_PLAY_STATE = "playState";
	public static final String ACTION_PLAY = "com.solvito.ZCYingYu.tiku.action.PLAY";
	public static final String ACTION_PAUSE = "com.solvito.ZCYingYu.tiku.action.PAUSE";
	public static final String ACTION_STOP = "com.solvito.ZCYingYu.tiku.action.STOP";
	public static final String ACTION_SEEKTO = "com.solvito.ZCYingYu.tiku.action.SEEKTO";
	public static final String EXTRA_PLAY_MODE = "playMode";
	public static final String ACTION_ACTIVITY_STARTED = "com.solvito.ZCYingYu.tiku.action.ACTIVITY_STARTED";
	public static final String ACTION_ACTIVITY_STOP = "com.solvito.ZCYingYu.tiku.action.ACTIVITY_STOP";
	public static final String EXTRA_FROM_ANALY = "fromanaly";
	public static final String EXTRA_NEW_MEDIA = "newmedia";
	public static final String EXTRA_NEW_MEDIAPATH = "newmediapath";
	public static final String EXTRA_PLAY_DURATION = "playduration";
	public static final String EXTRA_PLAY_STARTMILLS = "playstartmills";

	/**
	 * AlarmReceiver broadcasts ACTION_LIVE with a LivePlayInfo under the key "LivePlayInfo", and
	 * ACTION_MoKao_Match with the subject's mock exam info under "MoKaoInfo".
	 */
	public static final String ACTION_LIVE = "com.solvito.ZCYingYu.tiku.live.live";
	public static final String ACTION_MoKao_Match = "com.solvito.ZCYingYu.tiku.MoKao_Match";
	public static final String ACTION_LIVE_ADD = "com.solvito.ZCYingYu.tiku.live.vod.add";
	public static final String ACTION_LIVE_DELETE = "com.solvito.ZCYingYu.tiku.live.vod.delete";
	public static final String ACTION_LIVE_BEGIN = "com.solvito.ZCYingYu.tiku.live.vod.begin";
	public static final String ACTION_LIVE_STOP = "com.solvito.ZCYingYu.tiku.live.vod.stop";
	public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.ZCYingYu.tiku.live.vod.notifyWTKlist";
	public static final String ACTION_CHAPTER_NOTIFYLIST = "com.solvito.ZCYingYu.tiku.chapter.folder.notifyKJlist";
	public static final String ACTION_LIVE_NOTIFYLIST_SERVICE = "com.solvito.ZCYingYu.tiku.live.vod.notifylist.service";
}
