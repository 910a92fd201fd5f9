package com.solvito.newer.tiku.live_activity;

import android.app.Activity;
import android.os.Bundle;

import com.solvito.tiku.live.LivePlayInfo;

/** The screen that the live notice opens; it shows the live's short slogan as its title. */
public class PlayerLiveActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry a LivePlayInfo under "liveinfo"; the live notice puts one there.
		LivePlayInfo liveinfo = (LivePlayInfo) getIntent().getSerializableExtra("liveinfo");
		setTitle(liveinfo.getShortSlogan());
	}
}
