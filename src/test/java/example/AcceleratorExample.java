package example;

import android.app.Activity;
import android.content.Context;

import com.dalrovel.seagame.Game;
import com.dalvolin.gamemaster.engine.EngineWrapper;
import com.minelor.engine.plugin.InterfaceAnalytics;
import com.minelor.engine.utils.sdk.AnalyticsFlurry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

/**
 * The README's example: a caller of the accelerator and of an analytics plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AcceleratorExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// An accelerator node on this machine, where the shipped node list (assets/nodelist.txt) points.
		try (ServerSocket node = new ServerSocket(18991, 50, InetAddress.getByName("127.0.0.1"))) {
			EngineWrapper accelerator = EngineWrapper.newInstance(context,
					context.getApplicationInfo().nativeLibraryDir, "example-guid", "gp_android");
			System.out.println("initialise: " + accelerator.initialise("libgame.so"));
			System.out.println("start: " + accelerator.startAccelerator() + ", status " + accelerator.getAccelerateStatus());

			// The game comes to the front; the accelerator measures the delay to its node.
			ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
			// The half-second pause gives the engine's thread time to make a measurement before
			// the delay is read.
			Thread.sleep(500);
			System.out.println("delay: " + accelerator.getNetworkDelay() + " ms");
			game.pause().stop();
			System.out.println("stop: " + accelerator.stopAccelerator() + ", status " + accelerator.getAccelerateStatus());
		}

		InterfaceAnalytics analytics = new AnalyticsFlurry(context);
		analytics.setDebugMode(true);
		analytics.startSession("FLURRY_API_KEY", "");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("status", "accelerated");
		analytics.logEvent("accelerator_used", params);
		analytics.stopSession();
		System.out.print("Flurry received:\n" + Game.logs("FlurryAgent"));
	}
}
