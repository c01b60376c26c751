/*
 * Connects native code to the Helpshift support SDK. init and purge register and release the
 * native side, helpshiftLoginUser replaces the signed-in support user, and the two display methods
 * open a conversation or the FAQ screen with the same config. purge does not release at once; it
 * queues the release onto uGLThread and mGLView through queueEvent.
 */
package com.minelor.engine.helpshift;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.minelor.engine.GameActivity;

import java.util.HashMap;

public class HelpshiftInterface {
	
	private static final String TAG = "HelpshiftInterface";
	
	public static void init() {
		initJNI();
	}
	
	public static void purge() {
		// Each of uGLThread and mGLView that is non-null gets this task queued. With no activity,
		// or neither thread set, nothing is released.
		Runnable purge_task = new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		};
		if(GameActivity.gameActivity != null) {
			if(GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(purge_task);
			}
			if(GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(purge_task);
			}
		}
	}
	
	public static void helpshiftLoginUser(String userId, String userName, String email) {
		// Logging out first makes the new identity replace any user who is already logged in.
		Core.logout();
		Core.login(userId, userName, email);
	}
	
	/**
	 * When tags are given, meta_data must be non-null, because the tags are written into the
	 * caller's map in place under hs-tags.
	 */
	public static void helpshiftContactUs(HashMap<String, Object> meta_data, String[] tags) {
		if (tags != null && tags.length > 0) {
			meta_data.put("hs-tags", tags);
		}
	    HashMap<String, Object> config = new HashMap<String, Object> ();
	    config.put("showConversationResolutionQuestion", false);
	    config.put("gotoConversationAfterContactUs", true);
	    config.put("showSearchOnNewConversation", true);
	    config.put("enableContactUs", Support.EnableContactUs.ALWAYS);
	    config.put("requireEmail", true);
	    config.put("hs-custom-metadata", meta_data);
	    Support.showConversation(GameActivity.gameActivity, config);
	}
	
	/**
	 * Uses the same config as helpshiftContactUs but opens the FAQ screen; enableContactUs ALWAYS
	 * keeps contact-us reachable from there.
	 */
	public static void helpshiftShowFAQ(HashMap<String, Object> meta_data, String[] tags) {
		if (tags != null && tags.length > 0) {
			meta_data.put("hs-tags", tags);
		}
	    HashMap<String, Object> config = new HashMap<String, Object> ();
	    config.put("showConversationResolutionQuestion", false);
	    config.put("gotoConversationAfterContactUs", true);
	    config.put("showSearchOnNewConversation", true);
	    config.put("enableContactUs", Support.EnableContactUs.ALWAYS);
	    config.put("requireEmail", true);
	    config.put("hs-custom-metadata", meta_data);
	    Support.showFAQs(GameActivity.gameActivity, config);
	}
	
    private static native void initJNI();
    private static native void releaseJNI();
	
}
