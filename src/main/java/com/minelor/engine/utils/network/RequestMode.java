package com.minelor.engine.utils.network;

/**
 * How a request's reply is handled, as the game scripts number it.
 */
public enum RequestMode {
	EXT_HTTP_MODE_NORMAL,		// 0: the reply is read; JSON is AES-decrypted
	EXT_HTTP_MODE_NOT_ENCRYPT,	// 1: the reply is read as it comes
	EXT_HTTP_MODE_DOWNLOAD;		// 2: the reply is written to the local path

	/**
	 * A number the scripts do not define gives the default, EXT_HTTP_MODE_NORMAL.
	 */
	public static RequestMode valueOf(int mode) {
		RequestMode[] modes = values();
		return (mode >= 0 && mode < modes.length) ? modes[mode] : EXT_HTTP_MODE_NORMAL;
	}
}
