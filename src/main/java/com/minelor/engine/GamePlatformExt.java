package com.minelor.engine;

/**
 * Bridge between the platform SDK layer and the game: the platform side reports its results to the
 * PlatformExtGameInterface it was given at init, and the game hands them to the engine through the
 * StaticGameHelper natives.
 */
public class GamePlatformExt {

	/**
	 * Implemented by the game activity; each method delivers one platform result to the engine on
	 * the game thread.
	 */
	public interface PlatformExtGameInterface {
		public void CallNativeLoginEnd(Object LoginInfo);
		public void CallNativeLogoutEnd();
		public void CallNativeChargeEnd(Object ChargeCallBackInfo);
		public void CallNativeShareEnd(boolean Success);
		public void CallNativeProductPriceEnd(String productInfo);
	}

	public static class PlatformExtInterface {

		private static PlatformExtInterface mInstance = null;

		private Object mContext;
		private PlatformExtGameInterface mGameInterface;

		public static PlatformExtInterface getInstance() {
			if (mInstance == null) {
				mInstance = new PlatformExtInterface();
			}
			return mInstance;
		}

		/**
		 * Keeps the platform context and the game side that receives the platform's results.
		 */
		public void init(Object context, PlatformExtGameInterface gameInterface) {
			mContext = context;
			mGameInterface = gameInterface;
		}
	}

	/**
	 * The engine's receivers of platform results; call them on the game thread only.
	 */
	public static class StaticGameHelper {
		public static native void nativeLoginEnd(String loginInfo);
		public static native void nativeLogoutEnd();
		public static native void nativeChargeEnd(String chargeInfo);
		public static native void nativeShareEnd(boolean success);
		public static native void nativeSetProductPrice(String productInfo);
	}
}
