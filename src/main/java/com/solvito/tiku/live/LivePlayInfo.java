package com.solvito.tiku.live;

import java.io.Serializable;

/** A live class, as the live notice and PlayerLiveActivity show it. */
public class LivePlayInfo implements Serializable {
	/**
	 * Serializable so it can travel as the "liveinfo" intent extra.
	 */
	private String shortSlogan;

	public String getShortSlogan() {
		return shortSlogan;
	}

	public void setShortSlogan(String shortSlogan) {
		this.shortSlogan = shortSlogan;
	}
}
