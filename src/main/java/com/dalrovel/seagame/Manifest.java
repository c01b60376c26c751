package com.dalrovel.seagame;

/**
 * Permission name strings tied to the com.dalrovel.seagame package.
 */
public final class Manifest {
	public static final class permission {
    public static final String C2D_MESSAGE = "com.dalrovel.seagame.permission.C2D_MESSAGE";
    public static final String googleplay = "com.dalvolin.permission.USE_SDK.com.dalrovel.seagame.googleplay";
  }
}
