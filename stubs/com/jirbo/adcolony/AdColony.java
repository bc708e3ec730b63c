// Stand-in for the AdColony SDK (an ad service that can't be had here). Zones fill after a short
// delay and videos play for a few seconds, timed on the Android main looper.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
	/**
	 * The fill and play times are fixed and counted on the main looper here, with no network
	 * request; the AdColony SDK downloads its ads from its servers.
	 */
	static final long FILL_MILLIS = 1000;
	static final long VIDEO_MILLIS = 3000;
	/**
	 * Every reward here is 5 "credits"; in the SDK the currency and amount come from the zone's
	 * settings on AdColony's side.
	 */
	static final String CURRENCY_NAME = "credits";
	static final int CURRENCY_AMOUNT = 5;

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Map<String, String> zoneStatus = new HashMap<String, String>();
	private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	private static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
	static String clientOptions;
	static String appId;
	static String customId;

	private static AdColonyVideoAd playing;
	private static long videoEnd;
	private static long pausedRemaining = -1;
	private static final Runnable videoEnded = new Runnable() {
		public void run() {
			playing.shown = true;
			finish();
		}
	};

	/**
	 * The activity argument is not used here, and zones begin filling at once; the SDK keeps the
	 * activity to show ads and fetches each zone from its servers.
	 */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		AdColony.clientOptions = clientOptions;
		AdColony.appId = appId;
		playing = null;
		zoneStatus.clear();
		for (String zoneId : zoneIds) {
			fill(zoneId);
		}
	}

	public static void setCustomID(String customId) {
		AdColony.customId = customId;
	}

	public static String statusForZone(String zoneId) {
		String status = zoneStatus.get(zoneId);
		return status == null ? "invalid" : status;
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		availabilityListeners.add(listener);
	}

	public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		availabilityListeners.remove(listener);
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners.add(listener);
	}

	public static void removeV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners.remove(listener);
	}

	public static void cancelVideo() {
		if (playing != null) {
			handler.removeCallbacks(videoEnded);
			playing.skipped = true;
			finish();
		}
	}

	public static void pause() {
		if (playing != null && pausedRemaining < 0) {
			handler.removeCallbacks(videoEnded);
			pausedRemaining = videoEnd - SystemClock.uptimeMillis();
		}
	}

	public static void resume(Activity activity) {
		if (playing != null && pausedRemaining >= 0) {
			startTimer(pausedRemaining);
		}
	}

	// A zone loads, then turns active after FILL_MILLIS.
	private static void fill(final String zoneId) {
		zoneStatus.put(zoneId, "loading");
		handler.postDelayed(new Runnable() {
			public void run() {
				if ("loading".equals(zoneStatus.get(zoneId))) {
					zoneStatus.put(zoneId, "active");
					notifyAvailability(true, zoneId);
				}
			}
		}, FILL_MILLIS);
	}

	private static void notifyAvailability(boolean available, String zoneId) {
		for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(availabilityListeners)) {
			listener.onAdColonyAdAvailabilityChange(available, zoneId);
		}
	}

	private static void startTimer(long millis) {
		pausedRemaining = -1;
		videoEnd = SystemClock.uptimeMillis() + millis;
		handler.postDelayed(videoEnded, millis);
	}

	// An active zone plays its video and fills again; any other only finishes the attempt.
	static void play(AdColonyVideoAd ad) {
		if (playing != null || !"active".equals(zoneStatus.get(ad.zoneId))) {
			ad.listener.onAdColonyAdAttemptFinished(ad);
			return;
		}
		playing = ad;
		ad.listener.onAdColonyAdStarted(ad);
		notifyAvailability(false, ad.zoneId);
		fill(ad.zoneId);
		startTimer(VIDEO_MILLIS);
	}

	private static void finish() {
		AdColonyVideoAd ad = playing;
		playing = null;
		pausedRemaining = -1;
		ad.listener.onAdColonyAdAttemptFinished(ad);
		if (ad instanceof AdColonyV4VCAd && ad.shown) {
			for (AdColonyV4VCListener listener : new ArrayList<AdColonyV4VCListener>(v4vcListeners)) {
				listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true, CURRENCY_NAME, CURRENCY_AMOUNT));
			}
		}
	}
}
