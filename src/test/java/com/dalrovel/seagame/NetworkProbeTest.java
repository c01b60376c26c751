/*
 * Runs the game activity under Robolectric and checks two startup results that it reports through
 * static state: the connectivity probes and the network type. The probe test serves the gateway
 * address with a local HTTP server, launches the game, then polls GameActivity's static status
 * fields while idling the looper. The network-type test swaps the shadow ConnectivityManager's
 * active network before each pause and resume and reads the result back through
 * CommonUtils.GetNetWorkType. The probe statuses are statics shared across tests, so the probe
 * test resets them before launching.
 */
package com.dalrovel.seagame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.common.CommonUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URL;

/**
 * The network probes run from onCreate, and the network type set on each resume.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkProbeTest {

	@Test
	public void probesMoveToSuccessAndFail() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The probe target comes from the same string resource the game reads, so the local server
		// binds exactly the host, port and path the gateway probe will request.
		URL served = new URL(app.getString(R.string.probe_gateway_url));
		HttpServer server = HttpServer.create(new InetSocketAddress(served.getHost(), served.getPort()), 0);
		server.createContext(served.getPath(), ex -> {
			// A length of -1 tells HttpServer that the 200 reply has no body; only the status is
			// sent.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			// Both statuses are static and survive earlier tests, so they go back to the starting
			// state before launch, or the wait below could end on stale values.
			GameActivity.googleStatus = GameActivity.HTTP_BEFORE_CONNECT;
			GameActivity.gatewayStatus = GameActivity.HTTP_BEFORE_CONNECT;
			Game.launch(true);
			// Gives the probes up to 15 s; each pass sleeps 20 ms and idles the looper so results
			// posted back to the main thread get delivered.
			long deadline = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < deadline && (GameActivity.googleStatus < GameActivity.HTTP_CONNECT_SUCCESS
					|| GameActivity.gatewayStatus < GameActivity.HTTP_CONNECT_SUCCESS)) {
				Thread.sleep(20);
				Game.idle();
			}
		} finally {
			// Stopped in finally so the port is freed even if launch or the wait throws.
			server.stop(0);
		}
		assertEquals(GameActivity.HTTP_CONNECT_SUCCESS, GameActivity.gatewayStatus);
		// Only the gateway is served here, and the other probe is expected to end in
		// HTTP_CONNECT_FAIL.
		assertEquals(GameActivity.HTTP_CONNECT_FAIL, GameActivity.googleStatus);
	}

	@Test
	public void resumeSetsTheNetworkType() {
		ActivityController<CustomGameActivity> game = Game.launch(true);
		// Labels line up by index with networks below: EDGE and iDEN give 2G, UMTS, HSPA+ and
		// TD-SCDMA give 3G, LTE gives 4G, NR gives NR, and no active network gives an empty
		// string.
		String[] expected = {"WIFI", "2G", "2G", "3G", "3G", "4G", "3G", "NR", ""};
		NetworkInfo[] networks = {net(ConnectivityManager.TYPE_WIFI, 0, null),
				net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"),
				net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_IDEN, "iDEN"),
				net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"),
				net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, "HSPA+"),
				net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE"),
				net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_TD_SCDMA, "TD-SCDMA"),
				net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR"),
				null};
		ConnectivityManager cm = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int i = 0; i < networks.length; i++) {
			shadowOf(cm).setActiveNetworkInfo(networks[i]);
			// The type is set on resume, so each network needs a pause and resume before the read.
			game.pause().resume();
			assertEquals(expected[i], CommonUtils.GetNetWorkType());
		}
	}

	private static NetworkInfo net(int type, int subtype, String subtypeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
		// ShadowNetworkInfo.newInstance takes no subtype name, so the field is set by reflection;
		// the WIFI entry gets null.
		ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		return info;
	}
}
