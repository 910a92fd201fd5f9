package com.solvito.tiku.info;

import java.io.Serializable;

/** A mock exam; BeginDate is its start in epoch seconds. */
public class MoKaoInfo implements Serializable {
	/**
	 * Seconds, not millis; callers compare it with currentTimeMillis() / 1000.
	 */
	public long BeginDate;
}
