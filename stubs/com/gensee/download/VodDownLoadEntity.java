/*
 * Stand-in for the live-class SDK's download task, which no registry here serves; VodDownLoader
 * fills it.
 */
package com.gensee.download;

public class VodDownLoadEntity {
	final String downLoadId;
	final String vodSubject;
	final String nickName;
	volatile long nLength;
	volatile int nStatus;
	volatile int nPercent;

	VodDownLoadEntity(String downLoadId, String vodSubject, String nickName) {
		this.downLoadId = downLoadId;
		this.vodSubject = vodSubject;
		this.nickName = nickName;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}

	public String getVodSubject() {
		return vodSubject;
	}

	public String getNickName() {
		return nickName;
	}
}
