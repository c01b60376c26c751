package com.minelor.engine.utils.socail;

/**
 * The engine's social features; init hands them their Java side.
 */
public class SoCailUtils {

	public static void init() {
		initJNI();
	}

	private static native void initJNI();
}
