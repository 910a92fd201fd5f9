package com.solvito.newer.tiku.test_activity;

import android.app.Activity;

/** The screen that the bless reminder opens. */
public class TestGodActivity extends Activity {
}
