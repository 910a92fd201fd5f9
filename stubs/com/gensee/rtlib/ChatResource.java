/*
 * Stand-in for the live-class SDK's chat resources, which no registry here serves. The SDK loads
 * the chat's emoticons here; nothing in this app shows them, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
