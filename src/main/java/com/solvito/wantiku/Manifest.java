package com.solvito.wantiku;

/**
 * Constants mirror the manifest; the permission string embeds the application ID, so both change
 * together.
 */
public final class Manifest {

	public static final class permission {

		/**
		 * <p>The value 'com.solvito.ZCYingYu.permission.JPUSH_MESSAGE' is given as the
		 * <code>android:name</code> attribute in your <code>&lt;permission&gt;</code>
		 * element.</p>
		 */
		public static final String JPUSH_MESSAGE = "com.solvito.ZCYingYu.permission.JPUSH_MESSAGE";
	}
}
