/*
 * Checks that platform results and store verification reach the engine, read from EngineCalls
 * after frames. Results of login, logout, charge, share and product price calls are held until
 * Game.frame runs the next frame, then arrive in call order. Purchase checks feed the activity's
 * mVerListener an inventory directly and advance the main looper with later, which runs a frame
 * and returns what the engine received. Each test starts from started, so calls made during launch
 * and the first frame are already taken.
 */
package com.minelor.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrovel.seagame.CustomGameActivity;
import com.dalrovel.seagame.Game;
import com.minelor.engine.GamePlatformExt.PlatformExtGameInterface;
import com.minelor.engine.stub.EngineCalls;
import com.minelor.engine.utils.store.util.IabResult;
import com.minelor.engine.utils.store.util.Inventory;
import com.minelor.engine.utils.store.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Platform results to the engine, and purchase verification. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	@Test
	public void loginResultReachesTheEngineOnTheNextFrame() {
		CustomGameActivity game = started();
		game.CallNativeLoginEnd("{\"uid\":7}");
		// Nothing reaches the engine before the next frame.
		assertEquals("", EngineCalls.take());
		Game.frame();
		assertEquals("StaticGameHelper.nativeLoginEnd({\"uid\":7})\n", EngineCalls.take());
	}

	@Test
	public void otherPlatformResultsReachTheEngineWithTheirValues() {
		PlatformExtGameInterface game = started();
		game.CallNativeLogoutEnd();
		game.CallNativeChargeEnd("order-9");
		game.CallNativeShareEnd(true);
		game.CallNativeProductPriceEnd("gem_m=0.99");
		assertEquals("", EngineCalls.take());
		Game.frame();
		// Calls arrive in the order made; CallNativeProductPriceEnd reaches nativeSetProductPrice.
		assertEquals("StaticGameHelper.nativeLogoutEnd()\nStaticGameHelper.nativeChargeEnd(order-9)\n"
				+ "StaticGameHelper.nativeShareEnd(true)\nStaticGameHelper.nativeSetProductPrice(gem_m=0.99)\n", EngineCalls.take());
	}

	@Test
	public void firstOwnedPurchaseGoesToTheEngineTwoSecondsLater() throws Exception {
		CustomGameActivity game = started();
		// Sku order decides which owned purchase is sent: gem_l and gem_m are both owned, gem_m
		// comes first in skuList, so only gem_m goes to the engine.
		game.skuList.add("gem_s");
		game.skuList.add("gem_m");
		game.skuList.add("gem_l");
		String json = "{\"productId\":\"gem_m\",\"orderId\":\"GPA.1\"}";
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase("{\"productId\":\"gem_l\",\"orderId\":\"GPA.2\"}", "sig-l"));
		inventory.addPurchase(new Purchase(json, "sig-m"));
		game.mVerListener.onQueryInventoryFinished(new IabResult(0, "OK"), inventory);
		// Nothing after 1 s; the verify call arrives in the next second, 2 s after the result.
		assertEquals("", later(1000));
		assertEquals("StoreUtils.verifyPurchaseJNI(" + json + ", sig-m, gem_m)\n", later(1000));
	}

	@Test
	public void failureNothingOwnedOrNoSkusSendsNothing() throws Exception {
		CustomGameActivity game = started();
		Inventory owned = new Inventory();
		owned.addPurchase(new Purchase("{\"productId\":\"gem_m\"}", "sig-m"));
		game.skuList.add("gem_m");
		// A non-zero response code counts as failure, so even an owned sku sends nothing within 2
		// s.
		game.mVerListener.onQueryInventoryFinished(new IabResult(6, "error"), owned);
		assertEquals("", later(2000));
		game.mVerListener.onQueryInventoryFinished(new IabResult(0, "OK"), new Inventory());
		assertEquals("", later(2000));
		// With no skus to look for, an owned purchase is also ignored.
		game.skuList.clear();
		game.mVerListener.onQueryInventoryFinished(new IabResult(0, "OK"), owned);
		assertEquals("", later(2000));
	}

	/** The game after its first frame, with what the engine received so far taken. */
	private static CustomGameActivity started() {
		CustomGameActivity game = Game.launch(true).get();
		Game.frame();
		EngineCalls.take();
		return game;
	}

	/** Lets millis pass on the main looper, runs a frame and returns what the engine received. */
	private static String later(long millis) {
		// idleFor moves the looper clock forward and runs delayed tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Game.frame();
		return EngineCalls.take();
	}
}
