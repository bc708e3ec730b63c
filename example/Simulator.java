// The start: does the host's part for the example, as a Robolectric run. It shows the Android log,
// mounts the SD card, starts the endpoint stand-in, runs the Lua file named by -Dmain= in the
// stand-in CoronaActivity for 30 simulated seconds, then pauses, resumes and destroys it.
import android.content.Intent;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;

import endpoint.EndpointServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import plugin.adcolony.CoronaBeacon;

@RunWith(RobolectricTestRunner.class)
public class Simulator {
	@Test
	public void run() throws Exception {
		// Sends android.util.Log output to standard output, so the Lua program's messages show in
		// the run.
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EndpointServer server = new EndpointServer(new File("example/accounts"));
		// Set before the activity starts, because the Lua file may call init at once, and
		// CoronaBeacon reads this property on every request.
		System.setProperty(CoronaBeacon.URL_PROPERTY, server.getUrl());
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class)
					.putExtra("main", System.getProperty("main", "example/main.lua"));
			ActivityController<CoronaActivity> activity = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
			idle(30000);
			activity.pause();
			idle(1000);
			activity.resume();
			idle(1000);
			activity.destroy();
		} finally {
			// Stopped even when the activity fails to start or run.
			server.stop();
		}
	}

	// Moves simulated time on in small steps, with short real pauses for the server's answers.
	private static void idle(long millis) throws InterruptedException {
		// Steps of 100 ms, so a length that is not a multiple of 100 rounds up: 1050 gives 11
		// steps, or 1100 simulated ms.
		for (long t = 0; t < millis; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// Lets the beacon and server threads answer. Their results reach Lua only as posts to
			// the main looper, which the next step runs.
			Thread.sleep(5);
		}
	}
}
