package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.wantiku.R;

/**
 * The alarm screen: shows the alarm's time; its button silences what AlarmReceiver started (the
 * sound when State is true, the vibration when false) and closes the screen.
 */
public class AlarmWelecome extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_welecome);
		// Hour and Minute default to 0, so an intent without them shows "00:00".
		int hour = getIntent().getIntExtra("Hour", 0);
		int minute = getIntent().getIntExtra("Minute", 0);
		// A missing State counts as true, i.e. sound.
		final boolean state = getIntent().getBooleanExtra("State", true);
		((TextView) findViewById(R.id.alarm_time)).setText(String.format("%02d:%02d", hour, minute));
		findViewById(R.id.alarm_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state) {
					// The player may already be released and null, for example after an earlier
					// close.
					if (ExamApplication.mediaPlayer != null) {
						ExamApplication.mediaPlayer.stop();
						ExamApplication.mediaPlayer.release();
						// Cleared so that no later click or alarm touches a released player.
						ExamApplication.mediaPlayer = null;
					}
				} else {
					ExamApplication.mVibrator.cancel();
				}
				finish();
			}
		});
	}
}
