package com.minelor.engine.consts;

/**
 * Distribution channels the game is built for.
 */
public enum PlatformChannel {
	gp_android
}
