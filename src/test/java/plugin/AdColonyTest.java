/*
 * Drives the plug-in's Lua API through LuaRun, which logs each event as a line of "phase type
 * data". Each test checks that log, the last "Corona" log messages, or the beacons held by the
 * endpoint server, which is built from example/accounts. Events take simulated time: zones need a
 * fill delay and videos a play time, so tests wait with waitFor or idle rather than checking at
 * once. Each test makes its own program and closes it in try-with-resources, which destroys the
 * activity and stops the server.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdColonyTest {
	/**
	 * The apiKey and userId are passed as options in the init call; the listener is the global
	 * defined by the prelude.
	 */
	private static final String INIT = "adcolony.init(listener, { apiKey = 'example-api-key', userId = 'u1' })\n";
	/**
	 * The exact JSON text of event.data for each zone; the checks compare text, so key order and
	 * spacing matter.
	 */
	private static final String INTERSTITIAL = "{\"zoneName\":\"interstitialZone\"}";
	private static final String REWARDED = "{\"zoneName\":\"rewardedZone\"}";

	// Runs INIT and waits until both zones are loaded.
	private static LuaRun loaded() throws Exception {
		LuaRun lua = new LuaRun(INIT);
		// waitFor searches the whole log, so the second wait succeeds at once if that zone loaded
		// first; the order of the two loads is not checked.
		lua.waitFor("loaded rewardedVideo " + REWARDED);
		lua.waitFor("loaded interstitial " + INTERSTITIAL);
		return lua;
	}

	@Test
	public void initGivesInitThenLoadedForEachZone() throws Exception {
		try (LuaRun lua = loaded()) {
			// The init event has neither type nor data, and tostring(nil) gives "nil"; it must be
			// the first line of the log.
			assertTrue(lua.eval("log").startsWith("init nil nil\n"));
			// Beacons are posted from a background thread, so a simulated second is given for the
			// posts to reach the server before it is checked.
			LuaRun.idle(1000);
			// One "request" beacon is expected per zone, carrying the zone id, the plug-in name
			// and version 1.0.4.
			assertTrue(lua.server.beacons.contains("request vz-interstitial plugin.adcolony 1.0.4"));
			assertTrue(lua.server.beacons.contains("request vz-rewarded plugin.adcolony 1.0.4"));
		}
	}

	@Test
	public void showInterstitialGivesDisplayedThenClosed() throws Exception {
		try (LuaRun lua = loaded()) {
			lua.run("adcolony.show('interstitialZone')");
			// waitFor returns the whole log once the closed event appears, so the later checks see
			// every event up to then.
			String log = lua.waitFor("closed interstitial " + INTERSTITIAL);
			assertTrue(log.contains("displayed interstitial " + INTERSTITIAL + "\n"));
			assertTrue(log.indexOf("displayed interstitial") < log.indexOf("closed interstitial"));
			// An interstitial is not a rewarded zone, so no reward event may appear.
			assertFalse(log.contains("reward rewardedVideo"));
			LuaRun.idle(1000);
			assertTrue(lua.server.beacons.contains("impression vz-interstitial plugin.adcolony 1.0.4"));
		}
	}

	@Test
	public void showRewardedGivesDisplayedRewardAndClosed() throws Exception {
		try (LuaRun lua = loaded()) {
			lua.run("adcolony.show('rewardedZone', { prePopup = true, postPopup = true })");
			// The reward data names "credits" and 5, the currency and amount the AdColony class
			// here always gives for a video played to its end.
			String log = lua.waitFor("reward rewardedVideo {\"zoneName\":\"rewardedZone\",\"currencyName\":\"credits\",\"reward\":5}");
			assertTrue(log.contains("displayed rewardedVideo " + REWARDED));
			assertTrue(log.contains("closed rewardedVideo " + REWARDED));
		}
	}

	@Test
	public void hideDuringVideoGivesClosedWithoutReward() throws Exception {
		try (LuaRun lua = loaded()) {
			lua.run("adcolony.show('rewardedZone')");
			lua.waitFor("displayed rewardedVideo");
			// Hiding during the video cancels it, so it counts as skipped rather than shown.
			lua.run("adcolony.hide()");
			lua.waitFor("closed rewardedVideo " + REWARDED);
			// Five seconds is more than the three-second video, so a reward still pending would
			// have been logged by now.
			LuaRun.idle(5000);
			assertFalse(lua.eval("log").contains("reward rewardedVideo"));
		}
	}

	@Test
	public void isLoadedOfFilledZoneAndIsAdVisible() throws Exception {
		try (LuaRun lua = loaded()) {
			// eval wraps the result in tostring, so a Lua true comes back as the string "true".
			assertEquals("true", lua.eval("adcolony.isLoaded('rewardedZone')"));
			assertEquals("false", lua.eval("adcolony.isAdVisible()"));
		}
	}

	@Test
	public void suspendAndResumePauseAndResumeTheVideo() throws Exception {
		try (LuaRun lua = loaded()) {
			lua.run("adcolony.show('interstitialZone')");
			lua.waitFor("displayed interstitial");
			// Ten simulated seconds is more than three times the three-second video, so a timer
			// still running during the pause would have closed the ad.
			lua.activity.pause();
			LuaRun.idle(10000);
			assertFalse(lua.eval("log").contains("closed"));
			lua.activity.resume();
			// After resume only the rest of the play time runs out before the closed event.
			lua.waitFor("closed interstitial " + INTERSTITIAL);
		}
	}

	@Test
	public void tableListenerGetsEventsAsMethod() throws Exception {
		// The table's adsRequest method forwards each event to the global listener, so the event
		// still shows up in the log.
		String lua = "tableListener = {}\n"
				+ "function tableListener:adsRequest(event) listener(event) end\n"
				+ "adcolony.init(tableListener, { apiKey = 'example-api-key' })\n";
		try (LuaRun run = new LuaRun(lua)) {
			run.waitFor("loaded interstitial " + INTERSTITIAL);
		}
	}

	// Each call, run alone in a fresh program, logs its message.
	@Test
	public void initRejectsBadArgumentsAndOptions() throws Exception {
		// Each pair is a chunk and the end of the message it must log; each chunk runs in a fresh
		// program because init may only be called once per program.
		String[][] cases = {
			{"adcolony.init()", "ERROR: adcolony.init(listener, options), Expected 2 arguments, got 0"},
			{"adcolony.init(1, {})", "listener expected, got: number"},
			{"adcolony.init({}, {})", "listener expected, got: table"},
			{"adcolony.init(listener, 'x')", "options table expected, got string"},
			{"adcolony.init(listener, { apiKey = 1 })", "options.apiKey (string) expected, got: number"},
			{"adcolony.init(listener, { apiKey = 'k', userId = true })", "options.userId (string) expected, got: boolean"},
			{"adcolony.init(listener, { apiKey = 'k', debugLogging = 'yes' })", "options.debugLogging (boolean) expected, got: string"},
			{"adcolony.init(listener, { apiKey = 'k', testMode = 1 })", "options.testMode (boolean) expected, got: number"},
			{"adcolony.init(listener, { apiKey = 'k', colour = 'red' })", "Invalid option 'colour'"},
			{"adcolony.init(listener, { userId = 'u' })", "options.apiKey required"},
			{"adcolony.init(listener, {}) adcolony.init(listener, { apiKey = 'k' })", "WARNING: adcolony.init(listener, options), init() should only be called once"},
			{"adcolony.show('interstitialZone')", "adcolony.init() must be called before calling other API functions"},
			{INIT + "adcolony.isLoaded('interstitialZone')", "Please wait for the 'init' event before calling other API functions"},
		};
		for (String[] c : cases) {
			// The chunk runs while the activity is being created, inside the constructor, so the
			// program can be closed straight away.
			new LuaRun(c[0]).close();
			// The log keeps messages from earlier cases too, so only the newest one is checked.
			assertLastMessage(c[0], c[1]);
		}
	}

	@Test
	public void showIsLoadedAndOthersRejectBadArgumentsAfterInit() throws Exception {
		// Unlike the init cases, these run one after another in a single program after init; the
		// first runs before any zone has filled, so no ad is available yet.
		String[][] cases = {
			{"adcolony.show('interstitialZone')", "No ad available for zone 'interstitialZone'"},
			{"adcolony.show()", "ERROR: adcolony.show(zoneName [, options]), Expected 1 or 2 arguments, got 0"},
			{"adcolony.show(1)", "zoneName (string) expected, got number"},
			{"adcolony.show('nope')", "zoneName 'nope' doesn't exist"},
			{"adcolony.show('interstitialZone', 1)", "options table expected, got number"},
			{"adcolony.show('interstitialZone', { prePopup = 1 })", "options.prePopup (boolean) expected, got: number"},
			{"adcolony.show('interstitialZone', { postPopup = 'x' })", "options.postPopup (boolean) expected, got: string"},
			{"adcolony.show('interstitialZone', { other = true })", "Invalid option ' other'"},
			{"adcolony.isLoaded()", "ERROR: adcolony.isLoaded(zoneName), 1 argument expected, got 0"},
			{"adcolony.isLoaded(1)", "zoneName (string) expected, got number"},
			{"adcolony.isAdVisible(1)", "ERROR: adcolony.isAdVisible(), Expected no arguments, got 1"},
			{"adcolony.hide(1)", "ERROR: adcolony.hide(), Expected no arguments, got 1"},
		};
		try (LuaRun lua = new LuaRun(INIT)) {
			// Waits only for the init event, not for any zone to load.
			lua.waitFor("init");
			for (String[] c : cases) {
				lua.run(c[0]);
				assertLastMessage(c[0], c[1]);
			}
			// A zone that doesn't exist gives false as well as logging the message.
			assertEquals("false", lua.eval("adcolony.isLoaded('nope')"));
			assertLastMessage("isLoaded('nope')", "zoneName 'nope' doesn't exist");
			// The zones still load after all the rejected calls.
			lua.waitFor("loaded");
		}
	}

	/**
	 * endsWith leaves any prefix of the message unchecked; on failure every logged message is
	 * shown.
	 */
	private static void assertLastMessage(String call, String expected) {
		List<String> messages = LuaRun.messages();
		assertTrue(call + " logged " + messages, messages.get(messages.size() - 1).endsWith(expected));
	}

	@Test
	public void unknownApiKeyGivesNoInit() throws Exception {
		try (LuaRun lua = new LuaRun("adcolony.init(listener, { apiKey = 'unknown-key' })")) {
			// Polls for at most 100 steps of 100 ms, that is 10 simulated seconds, and stops as
			// soon as the message appears.
			for (int step = 0; step < 100 && !String.join("\n", LuaRun.messages()).contains("Cannot get AdColony App ID/Zones"); step++) {
				LuaRun.idle(100);
			}
			// The endpoint answers without an HTTP error, so isError is false, but its body
			// reports the status fail.
			assertTrue(String.join("\n", LuaRun.messages()).contains("Cannot get AdColony App ID/Zones: isError=false, {\"status\":\"fail\"}"));
			LuaRun.idle(2000);
			// With no credentials no event at all is sent, so the log stays empty.
			assertEquals("", lua.eval("log"));
		}
	}
}
