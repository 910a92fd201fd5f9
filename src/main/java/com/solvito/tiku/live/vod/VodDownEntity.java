package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** A download task as LiveDownloadService sends it in its list broadcasts. */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
