package com.minelor.engine.utils.gl;

/**
 * The engine's view and input entry points.
 */
public class GL2JNILib {
	public static native void createView();
	public static native void setupPaths();
	public static native void accelerometerEvent(float x, float y, float z);
}
