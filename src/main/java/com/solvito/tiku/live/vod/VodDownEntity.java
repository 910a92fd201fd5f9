package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** A download task as LiveDownloadService sends it in its list broadcasts. */
public class VodDownEntity implements Serializable {
	/**
	 * A VodDownLoadStatus code.
	 */
	public int nStatus;
	public String vodSubject;
	/**
	 * Runs from 0 to 100; a finished task shows 100.
	 */
	public int nPercent;
	/**
	 * The recording's vodId.
	 */
	public String downloadId;
	/**
	 * The length of the recording in bytes.
	 */
	public long nLength;
}
