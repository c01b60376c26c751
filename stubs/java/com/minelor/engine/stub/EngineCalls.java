package com.minelor.engine.stub;

/**
 * Part of the stand-in for the native engine (stubs/native/t4f_engine.c): reads back the native
 * calls the stand-in recorded.
 */
public class EngineCalls {

	static {
		System.loadLibrary("T4FEngine");
	}

	/**
	 * The calls recorded since the last take, one per line, as "Class.method(arg, ...)"; the log is
	 * cleared.
	 */
	public static native String take();
}
