package com.minelor.engine.utils.network;

/**
 * The format of a reply, as the game scripts number it; UNKNOWN takes it from the Content-Type.
 */
public enum RequestFormat {
	EXT_HTTP_UNKNOWN,	// 0
	EXT_HTTP_JSON,		// 1
	EXT_HTTP_TEXT,		// 2
	EXT_HTTP_BINARY;	// 3

	/**
	 * A number the scripts do not define gives EXT_HTTP_UNKNOWN.
	 */
	public static RequestFormat valueOf(int format) {
		RequestFormat[] formats = values();
		return (format >= 0 && format < formats.length) ? formats[format] : EXT_HTTP_UNKNOWN;
	}
}
