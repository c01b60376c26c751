/*
 * Checks the device and app values that CommonUtils and DeviceInfo report after launch. The test
 * sets a German locale, a 1920x1080 dp screen, a fixed ANDROID_ID and Wi-Fi MAC and the Berlin
 * time zone. It then checks the connectivity flags as the shadowed networks change. A second test
 * resizes the default display and reruns DeviceInfo.init to check the stage scale for several
 * aspect ratios.
 */
package com.minelor.engine.utils.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.dalrovel.seagame.Game;
import com.minelor.engine.utils.common.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	@Config(qualifiers = "de-rDE-w1920dp-h1080dp")
	public void gettersGiveTheDevicesValues() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The ID and MAC are set before launch, so their getters work from known inputs.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		TimeZone zone = TimeZone.getDefault();
		// The default zone is swapped only around the launch and restored in finally, so later
		// tests keep the JVM's zone. The Berlin result shows the zone is read during launch.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Game.launch(true);
		} finally {
			TimeZone.setDefault(zone);
		}
		// md5 of ANDROID_ID + Build.SERIAL ("unknown", as for apps since Android 8)
		assertEquals("b8571abd98808d078f9631a840e7c055", CommonUtils.getUDID());
		// The MAC is expected with dashes in place of colons.
		assertEquals("02-1a-2b-3c-4d-5e", CommonUtils.getMacAddress());
		// A 16:9 screen gets a 1136x640 stage, so the scales are 1920/1136 and 1080/640.
		assertEquals(1920 / 1136f, DeviceInfo.getWidthScale(), 1e-6);
		assertEquals(1080 / 640f, DeviceInfo.getHeightScale(), 1e-6);
		assertEquals(1536, CommonUtils.getAndroidDeviceAvailMem());
		// Strips every non-digit from the first /proc/meminfo line, then shifts right by 10, which
		// divides by 1024. For example, 8192000 becomes 8000.
		String mem = firstLine("/proc/meminfo").replaceAll("\\D", "");
		assertEquals(Long.parseLong(mem) >> 10, CommonUtils.getAndroidDeviceMem());
		// Robolectric runs on the JVM, so /proc here is the host's, and the expected values are
		// read from it rather than fixed.
		String cpu = firstLine("/proc/cpuinfo");
		assertEquals(cpu.substring(cpu.indexOf(':') + 1).trim(), CommonUtils.getCPUName());
		assertEquals("de", CommonUtils.getDeviceLanguage());
		assertEquals("DE", CommonUtils.getCountryCode());
		assertEquals("Europe/Berlin", CommonUtils.getTimeZone());
		assertEquals(app.getFilesDir().getAbsolutePath(), DeviceInfo.getHomePath());
		for (String path : new String[]{DeviceInfo.getAppPath(), DeviceInfo.getDocPath(), DeviceInfo.getCachePath()}) {
			// Each of the app, doc and caches paths must end in seagame/ plus its name and exist
			// as a directory.
			assertTrue(path, path.matches(".*/seagame/(app|doc|caches)") && new File(path).isDirectory());
		}
		// A .nomedia file is expected in the parent of the app directory.
		assertTrue(new File(new File(DeviceInfo.getAppPath()).getParent(), ".nomedia").exists());
		assertEquals("com.dalrovel.seagame", CommonUtils.getBundleIdentifier());
		assertEquals("1.0.12", CommonUtils.getAppVersion());

		ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
		// With the default shadowed networks, there is a connection but no Wi-Fi. Connected Wi-Fi
		// with mobile down gives 1 for both. Once Wi-Fi also disconnects, isNetConnected drops to
		// 0.
		assertEquals(1, CommonUtils.isNetConnected());
		assertEquals(0, CommonUtils.isReachableWifi());
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		assertEquals(1, CommonUtils.isNetConnected());
		assertEquals(1, CommonUtils.isReachableWifi());
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		assertEquals(0, CommonUtils.isNetConnected());
	}

	@Test
	public void stageSizePerScreenRatio() {
		Game.launch(true);
		// {width, height, stage width, stage height}: 16:9, 4:3, 3:2 and a tall portrait screen
		int[][] screens = {{1920, 1080, 1136, 640}, {2048, 1536, 1024, 768}, {1440, 960, 960, 640}, {1080, 2160, 640, 1136}};
		// Each expected scale is the real size over the stage size. For example, 2048x1536 against
		// 1024x768 gives 2 on both axes, and the portrait 1080x2160 uses a 640x1136 stage.
		for (int[] s : screens) {
			ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
			display.setRealWidth(s[0]);
			display.setRealHeight(s[1]);
			DeviceInfo.init();
			assertEquals(s[0] + "x" + s[1], (float) s[0] / s[2], DeviceInfo.getWidthScale(), 1e-6);
			assertEquals(s[0] + "x" + s[1], (float) s[1] / s[3], DeviceInfo.getHeightScale(), 1e-6);
		}
	}

	private static NetworkInfo network(int type, boolean connected) {
		// An available NetworkInfo of the given type with subtype 0, connected or disconnected as
		// asked.
		return ShadowNetworkInfo.newInstance(null, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	private static String firstLine(String file) throws Exception {
		return Files.readAllLines(Paths.get(file)).get(0);
	}
}
