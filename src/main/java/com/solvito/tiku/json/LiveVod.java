package com.solvito.tiku.json;

/** A row of the live recordings table. */
public class LiveVod {
	/**
	 * A download status code held as text; null until the service writes one.
	 */
	public String status;
	/**
	 * The path of the downloaded file.
	 */
	public String localPath;
}
