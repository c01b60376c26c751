/*
 * Tests EngineWrapper against local sockets and HTTP servers on 127.0.0.1. Each test starts from a
 * null singleton and an empty MessageQueue, set up by freshWrapper through reflection, because a
 * second initialise on one wrapper throws. Reports from the VPN side are faked with a JNICallback
 * built on the wrapper's private AccelManager, and what the wrapper forwards is read back by
 * draining MessageQueue. The node list comes from gamemaster/nodelist.txt in the files directory,
 * the shipped asset, or a download from port 18990 when the file is absent.
 */
package com.dalvolin.gamemaster.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrovel.seagame.Game;
import com.dalvolin.gamemaster.engine.accel.AccelManager;
import com.dalvolin.gamemaster.engine.accel.AccelNodeList;
import com.dalvolin.gamemaster.engine.jni.JNICallback;
import com.dalvolin.gamemaster.engine.util.MessageQueue;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineWrapperTest {

	/**
	 * The Robolectric application, used as the wrapper's context and for file paths and
	 * broadcasts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Clears the static field named instance and drains MessageQueue; initialiseRules also calls
	 * it midway to get a second first-time initialise.
	 */
	@Before
	public void freshWrapper() throws Exception {
		Field instance = EngineWrapper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Empty body: poll removes one message per call, so the loop ends once the queue is empty.
		while (MessageQueue.poll() != null) {
		}
	}

	// a first start: no node list fetched yet, the shipped one (assets/nodelist.txt) names the node
	@Test
	public void acceleratesTheGameAndForwardsItsEvents() throws Exception {
		// Listens on 18991 so the node named by the shipped list accepts connections; the try
		// closes it at the end.
		try (ServerSocket node = new ServerSocket(18991, 50, InetAddress.getByName("127.0.0.1"))) {
			EngineWrapper wrapper = EngineWrapper.newInstance(context, "/data/app/lib", "guid-1", "gp_android");
			assertTrue(wrapper.initialise("libgame.so"));
			// The startup log line shows the fixed ports, the data folder under the files
			// directory and the resolved node list.
			assertTrue(Game.logs("VPNManager").contains("started: hook libgame.so, proxy port 18800, http port 18900, data "
					+ new File(context.getFilesDir(), "gamemaster").getPath() + ", nodes [/127.0.0.1:18991], udp true"));

			assertTrue(wrapper.startAccelerator());
			// 1 means accelerating; stopAccelerator below sets it back to 0.
			assertEquals(1, wrapper.getAccelerateStatus());

			// the game comes to the front: the VPN measures the delay to its node
			ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
			// A negative delay means not yet measured; waits at most 100 × 20 ms = 2 s.
			for (int i = 0; i < 100 && wrapper.getNetworkDelay() < 0; i++) {
				Thread.sleep(20);
			}
			// Idling delivers the posted netdelay message to MessageQueue before it is drained.
			Game.idle();
			assertTrue(wrapper.getNetworkDelay() >= 0);
			assertTrue(drain().contains("netdelay:" + wrapper.getNetworkDelay()));

			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
			// The connectivity broadcast makes the wrapper report the new type; TYPE_WIFI is 1,
			// hence network_change:1.
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Game.idle();
			assertTrue(drain().contains("network_change:1"));

			game.pause().stop();
			assertTrue(wrapper.stopAccelerator());
			assertEquals(0, wrapper.getAccelerateStatus());
		}
	}

	@Test
	public void delayPercentageAndRepairsComeFromTheVpnReports() throws Exception {
		// Points at a node on port 1 so initialise has a list without a download; nothing needs to
		// answer there because delays are injected below.
		writeNodes("127.0.0.1:1");
		EngineWrapper wrapper = EngineWrapper.newInstance(context, "/data/app/lib", "guid-1", "gp_android");
		assertTrue(wrapper.initialise("libgame.so"));
		Field field = EngineWrapper.class.getDeclaredField("mAccelManager");
		field.setAccessible(true);
		// Calls on this callback act like reports from the native VPN and reach the wrapper's
		// AccelManager.
		JNICallback vpn = new JNICallback((AccelManager) field.get(wrapper));

		// The delay reported before the accelerator starts is the baseline: with 100 before and 60
		// after, the gain is (100 − 60) / 100 = 40%.
		vpn.onNetDelay(100);
		wrapper.startAccelerator();
		Game.idle();
		vpn.onNetDelay(60);
		assertEquals(60, wrapper.getNetworkDelay());
		assertEquals("40%", wrapper.getAccelPercentage());

		vpn.onConnectionRepair("start");
		vpn.onConnectionRepair("success");
		Game.idle();
		// A start followed by a success counts as one repair.
		assertEquals(1, wrapper.getConnectionRepairCountThisTime());
		List<String> messages = drain();
		// Both repair messages are forwarded in the order they were reported.
		assertTrue(messages.indexOf("repair:start") < messages.indexOf("repair:success"));
		assertTrue(messages.contains("netdelay:60"));
	}

	@Test
	public void initialiseRules() throws Exception {
		EngineWrapper wrapper = EngineWrapper.newInstance(context, "/data/app/lib", "guid-1", "gp_android");
		final Throwable[] offMain = {null};
		// initialise from a worker thread must throw; the exception is caught there because it
		// would not otherwise reach the test thread.
		Thread worker = new Thread(() -> {
			try {
				wrapper.initialise("libgame.so");
			} catch (RuntimeException e) {
				offMain[0] = e;
			}
		});
		worker.start();
		worker.join();
		assertTrue(offMain[0] != null);

		// a VPN that refuses to start
		assertFalse(wrapper.initialise(""));
		// Even after the refused start, a second initialise on the same wrapper throws.
		try {
			wrapper.initialise("libgame.so");
			fail("a second initialise must throw");
		} catch (RuntimeException expected) {
		}

		// no node list yet: it is fetched from the settings address, on this machine
		freshWrapper();
		// With the local list deleted the wrapper has to fetch one; the server at 18990 answers
		// with a single node.
		new File(context.getFilesDir(), "gamemaster/nodelist.txt").delete();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18990), 0);
		server.createContext("/nodelist.txt", exchange -> {
			byte[] body = "127.0.0.1:4000\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			EngineWrapper.newInstance(context, "/data/app/lib", "guid-1", "gp_android").initialise("libgame.so");
			// The download runs in the background; polls at most 200 × 20 ms = 4 s until
			// AccelNodeList stops asking for a new version.
			for (int i = 0; i < 200 && AccelNodeList.needCheckNewVersion(); i++) {
				Thread.sleep(20);
			}
			assertTrue(new AccelNodeList().toStringForJNI().contains("127.0.0.1:4000"));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Writes the given entries as the saved node list, creating the gamemaster folder if needed.
	 */
	private void writeNodes(String nodes) throws Exception {
		File folder = new File(context.getFilesDir(), "gamemaster");
		folder.mkdirs();
		try (FileWriter writer = new FileWriter(new File(folder, "nodelist.txt"))) {
			writer.write(nodes + "\n");
		}
	}

	/**
	 * Returns every queued message in order and leaves MessageQueue empty.
	 */
	private static List<String> drain() {
		List<String> messages = new ArrayList<>();
		for (String message = MessageQueue.poll(); message != null; message = MessageQueue.poll()) {
			messages.add(message);
		}
		return messages;
	}
}
