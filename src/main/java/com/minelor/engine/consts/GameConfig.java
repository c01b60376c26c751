/*
 * Holds the distribution channel this build is made for, fixed at compile time.
 */
package com.minelor.engine.consts;

/**
 * Build-time game configuration.
 */
public class GameConfig {

	private static final PlatformChannel PLATFORM_CHANNEL = PlatformChannel.gp_android;

	public static PlatformChannel getPlatformChannel() {
		return PLATFORM_CHANNEL;
	}
}
