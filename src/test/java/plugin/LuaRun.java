/*
 * Each instance sets up a full program: a mounted SD card, its own endpoint server, the
 * CoronaBeacon address pointing at that server, and the prelude plus the given chunk written to a
 * temporary main file. Building the activity runs that file during onCreate, and registering
 * afterwards still gives this object the Lua state, because addRuntimeListener calls onLoaded at
 * once when a runtime is up. run and eval then use that state directly, while idle moves the main
 * looper on, so that timers and dispatched callbacks can fire. close destroys the activity, which
 * closes the Lua state, and then stops the server.
 */
package plugin;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import endpoint.EndpointServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import plugin.adcolony.CoronaBeacon;

// Runs a Lua program in the stand-in CoronaActivity, as the start does, with the endpoint
// stand-in and the SD card. The global `listener` records each event in the global `log`.
public class LuaRun implements CoronaRuntimeListener, AutoCloseable {
	/**
	 * Each event adds one line of "phase type data"; tostring turns a missing type or data into
	 * "nil".
	 */
	static final String PRELUDE = "adcolony = require 'plugin.adcolony'\n"
			+ "osUtilities = require 'plugin.osUtilities'\n"
			+ "log = ''\n"
			+ "function listener(event)\n"
			+ "  log = log .. event.phase .. ' ' .. tostring(event.type) .. ' ' .. tostring(event.data) .. '\\n'\n"
			+ "end\n";

	final EndpointServer server;
	final ActivityController<CoronaActivity> activity;
	/**
	 * Set only through onLoaded; until then run and eval cannot be used.
	 */
	private LuaState L;

	LuaRun(String lua) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new EndpointServer(new File("example/accounts"));
		System.setProperty(CoronaBeacon.URL_PROPERTY, server.getUrl());
		File main = File.createTempFile("main", ".lua");
		Files.writeString(main.toPath(), PRELUDE + lua);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class).putExtra("main", main.getPath());
		// setup creates, starts and resumes the activity, so the whole chunk has already run by
		// the time this returns.
		activity = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		// Added after setup, when the runtime already exists, so onLoaded is called during this
		// call and sets L.
		CoronaEnvironment.addRuntimeListener(this);
	}

	// Runs a Lua chunk and returns tostring() of the expression after `return`, if any.
	String run(String lua) {
		L.load(new ByteArrayInputStream(lua.getBytes()), "=test");
		// One result is kept even when the chunk returns nothing, so exactly one value is popped
		// afterwards.
		L.call(0, 1);
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	String eval(String expression) {
		// For example, eval("1 + 1") runs "return tostring(1 + 1)" and gives "2".
		return run("return tostring(" + expression + ")");
	}

	// Idles the main looper until the event log holds text, for at most 30 simulated seconds.
	String waitFor(String text) throws InterruptedException {
		// At most 300 steps of 100 ms, that is 30 simulated seconds.
		for (int step = 0; step < 300; step++) {
			if (eval("log").contains(text)) {
				return eval("log");
			}
			idle(100);
		}
		// fail throws, so the return after it is never reached.
		fail("no '" + text + "' in the events:\n" + eval("log"));
		return null;
	}

	/**
	 * Moves time on in whole steps of 100 ms, so 250 rounds up to three steps, or 300 ms; each 5
	 * ms real sleep lets background requests finish and post their callbacks to the looper.
	 */
	static void idle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		// Only the "Corona" tag is read, and the list holds every such message logged so far in
		// the test, oldest first.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Corona")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Override
	public void close() {
		// The activity goes first: its destruction closes the Lua state, so any callback that
		// arrives later is dropped by the dispatcher instead of running Lua.
		activity.destroy();
		server.stop();
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		L = runtime.getLuaState();
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
	}
}
