package plugin.adcolony;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String PLUGIN_NAME = "plugin.adcolony";
	private static final String PLUGIN_VERSION = "1.0.4";
	private static final String PROVIDER_NAME = "adcolony";

	private static final String CORONA_TAG = "Corona";
	private static final String ERROR_MSG = "ERROR: ";
	private static final String WARNING_MSG = "WARNING: ";
	
	private static final String DEVELOPER_API_KEY = "apiKey";
	private static final String CUSTOM_USERID = "customUserId";
	private static final String CORONA_ZONEIDS_KEY = "coronaZoneIds";
	private static final String CORONA_ZONENAMES_KEY = "coronaZoneNames";
	private static final String LAST_REWARDED_ZONEID = "lastRewardedZoneId";
	private static final String CORONA_APP_ID_KEY = "coronaAppID";
	
	private static final String TESTMODE_KEY = "testMode";
	private static final String DEBUGLOGGING_KEY = "debugLogging";
	private static final String TYPE_INTERSTITIAL = "interstitial";
	private static final String TYPE_REWARDED_VIDEO = "rewardedVideo";
	private static final String TYPE_REWARDED_INFO = "rewardedInfo";
	
	// Event dispatch params
	private static final String EVENT_NAME = "adsRequest";
	private static final String EVENT_PHASE_KEY = "phase";
	private static final String EVENT_TYPE_KEY = "type";
	private static final String EVENT_DATA_KEY = "data";
	
	// Event data keys
	private static final String DATA_ZONE_NAME = "zoneName";
	private static final String DATA_CURRENCY_NAME = "currencyName";
	private static final String DATA_REWARD = "reward";
		
	// possible list of phase events
	private static final String PHASE_LOADED = "loaded";
	private static final String PHASE_DISPLAYED = "displayed";
	private static final String PHASE_CLOSED = "closed";
	private static final String PHASE_CLICKED = "clicked";
	private static final String PHASE_FAILED = "failed";
	private static final String PHASE_REWARD = "reward";
	private static final String PHASE_INIT = "init";
	private static final String PHASE_INFO = "info";

	private static final String SDK_READY_KEY = "sdkReady";

	
	// Map zoneId and zone name to ad type
	private class ZoneIdInfo {	
		public ZoneIdInfo(String type, String name)
		{
			adType = type;
			zoneName = name;
		}

		public String adType;
		public String zoneName;
	}
	
	private class ZoneNameInfo {	
		public ZoneNameInfo(String type, String id)
		{
			adType = type;
			zoneId = id;
		}

		public String adType;
		public String zoneId;
	}

	
	// Listeners
	private static CoronaAdColonyAdAvailabilityListener coronaAdColonyAdAvailabilityListener = null;
	private static CoronaAdColonyV4VCListener coronaAdColonyV4VCListener = null;
	
	// Store Corona listener
	private static int coronaListener = CoronaLua.REFNIL;

	private static CoronaRuntimeTaskDispatcher coronaRuntimeTaskDispatcher = null;
	
	private static CoronaRuntime coronaRuntime = null;

	// Lua function signature prefixed to messages by logMsg()
	private static String functionSignature = "";
	
	// Plugin state shared across calls
	private static final Map<String, Object> adcolonyObjects = new HashMap<String, Object>();
	
	/** Constructor */
	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	// Called when this library is first loaded in the runtime.
	@SuppressWarnings("unused")
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions =  new NamedJavaFunction[] {
			new Init(),
			new IsLoaded(),
			new IsAdVisible(),
			new Show(),
			new Hide()
		};
		// Register functions into the library namespace passed in by Lua.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		
		// Return the number of library items to return to Lua, which is one for the library table.
		return 1;
	}
	
	// Called when the Corona runtime has been loaded and the plugin can now begin receiving Corona events.
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
		// Create a new task dispatcher for tracking the lifetime of the runtime and
        // for dispatching tasks to it from background threads.
		if (coronaRuntimeTaskDispatcher == null)
		{
			coronaRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
			coronaRuntime = runtime;
			// The ready flag is initialized once here, so isSDKInitialized() can unbox it without
			// a null check after onLoaded().
			adcolonyObjects.put(SDK_READY_KEY, false);
		}
	}
	
	// Called after the Corona runtime has been started.
	@Override
	public void onStarted(CoronaRuntime runtime)
	{
	}
	
	// Called just after the Corona runtime has been suspended.
	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
        final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

        if (coronaActivity != null) {
            Runnable runnableActivity = new Runnable() {
                public void run() {

					// Pausing is routed through the runtime dispatcher from the UI thread; if
					// onExiting has already nulled the dispatcher this would fail.
					coronaRuntimeTaskDispatcher.send( new CoronaRuntimeTask()
					{	
						@Override
						public void executeUsing(CoronaRuntime runtime)
						{
							// Pause AdColony
							AdColony.pause();
						}	
					});
                }
            };

            coronaActivity.runOnUiThread(runnableActivity);
        }
	}
	
	// Called just after the Corona runtime has been resumed.
	@Override
	public void onResumed(CoronaRuntime runtime)
	{
        final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

        if (coronaActivity != null) {
            Runnable runnableActivity = new Runnable() {
                public void run() {

					coronaRuntimeTaskDispatcher.send( new CoronaRuntimeTask()
					{	
						@Override
						public void executeUsing(CoronaRuntime runtime)
						{
							AdColony.resume(coronaActivity);
						}	
					});
                }
            };

            coronaActivity.runOnUiThread(runnableActivity);
        }
	}
	
	// Called just before the Corona runtime terminates.
	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		// Releases the registry reference to the Lua listener before the runtime goes away;
		// resetting to REFNIL afterwards makes isSDKInitialized() fail and lets init() run again.
		CoronaLua.deleteRef(runtime.getLuaState(), coronaListener);
		coronaListener = CoronaLua.REFNIL;
		// Nulling the dispatcher means any later dispatchLuaEvent() or queued pause/resume task
		// would have nothing to send through, so listeners are detached below as well.
		coronaRuntimeTaskDispatcher = null;
		
		// Clean up Adcolony resources
		adcolonyObjects.clear();

		// The same listener instances added after configure() are removed here; if init never
		// completed they are still null at this point.
		AdColony.removeAdAvailabilityListener(coronaAdColonyAdAvailabilityListener);
		AdColony.removeV4VCListener(coronaAdColonyV4VCListener);
		
		coronaAdColonyAdAvailabilityListener = null;
		coronaAdColonyV4VCListener = null;
	}
	
	//-------------------------------------------------------
	// Helper functions
	//-------------------------------------------------------
	
	// log message to console
	private void logMsg(String msgType, String errorMsg)
	{	
		// An empty signature yields just the type prefix and message, otherwise "signature, " is
		// put in between.
		String functionID = functionSignature;
		if (!functionID.isEmpty())
		{
			functionID += ", ";
		}

		Log.i(CORONA_TAG, msgType + functionID + errorMsg);
	}

	// Check if SDK is ready
	private boolean isSDKInitialized()
	{
		// coronaListener is set only by a successful listener check in init(), so REFNIL means
		// init() was never called or was rejected before that point.
		if (coronaListener ==  CoronaLua.REFNIL ) {
			logMsg(ERROR_MSG, "adcolony.init() must be called before calling other API functions");
			return false;
		}

		// SDK_READY_KEY is only set to true in the configure runnable, just before the 'init'
		// event is queued, so calls made before the SDK is configured are rejected here.
		if (!(Boolean)adcolonyObjects.get(SDK_READY_KEY))
		{
			logMsg(ERROR_MSG, "Please wait for the 'init' event before calling other API functions");
			return false;
		}

		return true;
	}
		
	
	// Dispatch a Lua event to our callback (dynamic handling of properties through map)
	private void dispatchLuaEvent(final Map<String, Object> event)
	{
		// Lua event dispatch must happen on runtime thread
		coronaRuntimeTaskDispatcher.send( new CoronaRuntimeTask()
		{
			@Override
			public void executeUsing(CoronaRuntime runtime)
			{
				try
				{
					// Set event name
					LuaState L = runtime.getLuaState();
					CoronaLua.newEvent(L, EVENT_NAME);
					boolean hasErrorKey = false;
					
					// Add event parameters from map
					for (String key : event.keySet())
					{
						// Each map entry becomes a field on the event table at index -2; the map
						// supplies phase, type and data.
						CoronaLua.pushValue(L, event.get(key));
						
						L.setField(-2, key);
						
						if (!hasErrorKey)
						{
							// Once isError has been seen the flag stays true, so a map that
							// supplies its own isError is not overwritten below.
							hasErrorKey = key.equals("isError");
						}
					}
					
					// Add error key if one not provided
					if (!hasErrorKey)
					{
						L.pushBoolean(false);
						L.setField(-2, "isError");
					}
					
					// Add provider
					L.pushString(PROVIDER_NAME);
					L.setField(-2, "provider");
					
					// Dispatch runs on the runtime thread via the task dispatcher because Lua
					// state may only be touched there.
					CoronaLua.dispatchEvent(L, coronaListener, 0);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	//Beacon statistics
	private void sendToBeacon(final String eventType, final String placementID)
	{
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if (coronaActivity != null) {
			Runnable runnableActivity = new Runnable() {
				public void run() {
					CoronaBeacon.sendDeviceDataToBeacon(coronaRuntimeTaskDispatcher, PLUGIN_NAME, PLUGIN_VERSION, eventType, placementID, new BeaconListener());
				}
			};

			coronaActivity.runOnUiThread(runnableActivity);
		}
	}
	
	//BeaconListener
	private class BeaconListener implements JavaFunction {
		@Override
		public int invoke(LuaState L) {
			// do nothing
			return 0;
		}
	}
	
	//Handle Endpoint information. This will give us what appID and associated zoneID.
	private void getCoronaCredentials(final String devApiKey, final Boolean testMode)
	{
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if (coronaActivity != null) {
			Runnable runnableActivity = new Runnable() {
				public void run() {
					CoronaBeacon.getCoronaCredentials(coronaRuntimeTaskDispatcher, PLUGIN_NAME, PLUGIN_VERSION, devApiKey, testMode, new AdColonyEndpointListener());
				}
			};

			coronaActivity.runOnUiThread(runnableActivity);
		}
	}
	
	private class AdColonyEndpointListener implements JavaFunction {
		@Override
		@SuppressWarnings("unused")
		public int invoke(LuaState L) {
			
			String jsonResponse = null;
			boolean isError = false;

			int listenerIndex = 1;

			if (!L.isNoneOrNil(listenerIndex))
			{
				if (L.type(listenerIndex) == LuaType.TABLE)
				{
					// Get the key(s)
					L.pushNil();
					
					while (L.next(listenerIndex))
					{
						String key = L.toString(-2);
						
						if (key.equals("isError"))
						{
							if (L.type(-1) == LuaType.BOOLEAN)
							{
								isError = L.toBoolean(-1);
							}
							else
							{
								Log.i(CORONA_TAG, "isError expected (boolean), got " + L.typeName(-1));
								return 0;
							}
						}
						else if (key.equals("response"))
						{
							if (L.type(-1) == LuaType.STRING)
							{
								jsonResponse = L.toString(-1);
							}
							else
							{
								Log.i(CORONA_TAG, "response expected (string), got " + L.typeName(-1));
								return 0;
							}
						}
						
						// Pop the value
						L.pop(1);
					}

					// Starts as a failure so that unparsable JSON, a null response or a missing
					// "status" leaves the SDK unconfigured.
					boolean adcolonyFailure = true;
					String appId = null;
					HashMap<String, ZoneNameInfo> zoneNames = new HashMap<String, ZoneNameInfo>();
					HashMap<String, ZoneIdInfo> zoneIds = new HashMap<String, ZoneIdInfo>();
					String[] zoneIdArray = {};

					try
					{
						JSONObject jsonData = new JSONObject(jsonResponse);
						// Only a status of exactly "fail" counts as failure; any other status
						// string goes on to read data.app_id and data.zones.
						adcolonyFailure = jsonData.getString("status").equals("fail");
						
						if (!adcolonyFailure) {
							JSONObject adcolonyData = jsonData.getJSONObject("data");
							appId = adcolonyData.getString("app_id");
							JSONObject zoneObject = adcolonyData.getJSONObject("zones");

							Iterator<String> zoneNameKeys = zoneObject.keys();
							// The array is sized from the zone count so each zone's id lands in
							// one slot; for zones {"a":{...},"b":{...}} it holds two ids in
							// iterator order.
							zoneIdArray = new String[zoneObject.length()];
							int i = 0;

							while (zoneNameKeys.hasNext()) {
								String zoneName = zoneNameKeys.next();
								JSONObject adObject = zoneObject.getJSONObject(zoneName);
								// Two maps are built from one JSON entry: by name for show() and
								// isLoaded(), and by id for the SDK callbacks, which report only
								// the zone id.
								zoneNames.put(zoneName, new ZoneNameInfo(adObject.getString("type"), adObject.getString("id")));
								zoneIds.put(adObject.getString("id"), new ZoneIdInfo(adObject.getString("type"), zoneName));
								
								zoneIdArray[i++] = adObject.getString("id");
							}
						}
					} 
					catch (Exception e)
					{
						adcolonyFailure = true;
						Log.i(CORONA_TAG, "Invalid JSON " + jsonResponse);
					}

					// Both the transport flag isError and the server status must indicate success
					// before any zone data is stored or the SDK configured.
					if (!isError && !adcolonyFailure) {
						adcolonyObjects.put(CORONA_APP_ID_KEY, appId);
						adcolonyObjects.put(CORONA_ZONENAMES_KEY, zoneNames);
						adcolonyObjects.put(CORONA_ZONEIDS_KEY, zoneIds);

						final String fAppId = appId;
						final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
						
						final String[] fZoneIdArray = zoneIdArray;
							
						if (coronaActivity != null) {
							Runnable runnableActivity = new Runnable() {
								public void run() {
									//Custom UserId
									if (adcolonyObjects.containsKey(CUSTOM_USERID)) {
										AdColony.setCustomID((String)adcolonyObjects.get(CUSTOM_USERID));
									}
									
									// The client options string reads, for example,
									// "version:1.0.4,store:google", and "store:amazon" on devices
									// whose manufacturer is exactly "Amazon".
									String store = ",store:";
									if (Build.MANUFACTURER.equals("Amazon")) {
										store += "amazon";
									} else {
										store += "google";
									}
									
									
									//Adcolony configure
									AdColony.configure(coronaActivity, "version:" + PLUGIN_VERSION + store, fAppId, fZoneIdArray);
															
									// Listeners are created only after configure(), so
									// availability and reward callbacks can find the zone maps
									// already stored above.
									coronaAdColonyAdAvailabilityListener = new CoronaAdColonyAdAvailabilityListener();
									coronaAdColonyV4VCListener = new CoronaAdColonyV4VCListener();
									
									AdColony.addAdAvailabilityListener(coronaAdColonyAdAvailabilityListener);
									AdColony.addV4VCListener(coronaAdColonyV4VCListener);
															
									// Set before the 'init' event is queued, so a call made from
									// inside the Lua 'init' handler on the runtime thread already
									// sees the SDK as ready.
									adcolonyObjects.put(SDK_READY_KEY, true);

									//send init event to Lua listener
									Map<String, Object> coronaEvent = new HashMap<String, Object>();
									coronaEvent.put(EVENT_PHASE_KEY, PHASE_INIT);
									dispatchLuaEvent(coronaEvent);
								}
							};

							coronaActivity.runOnUiThread(runnableActivity);
						}
					}
					else
					{
						Log.i(CORONA_TAG, "Cannot get AdColony App ID/Zones: isError=" + isError + ", "+ jsonResponse);
					}
				}
				else
				{
					Log.i(CORONA_TAG, "Endpoint listener expected (table), got " + L.typeName(listenerIndex));
				}
			}
			return 0;
		}
	}
	
	String getJSONData(String bannerSize) {
		Map<String, Object> dataDictionary = new HashMap<String, Object>();
		dataDictionary.put("bannerSize", bannerSize);
		JSONObject jsonData = new JSONObject(dataDictionary);
		return jsonData.toString();
	}
	
	class CoronaAdColonyAdListener implements AdColonyAdListener {
		// Start event
		@Override
		public void onAdColonyAdStarted(AdColonyAd adColonyAd) { 
			@SuppressWarnings("unchecked")
			HashMap<String, ZoneIdInfo> zoneIds = (HashMap<String, ZoneIdInfo>)adcolonyObjects.get(CORONA_ZONEIDS_KEY);
			JSONObject data = new JSONObject();
			try {
				// A zone id missing from the map makes this lookup throw; the catch keeps the data
				// empty, but the type lookup below would still throw on the same id.
				data.put(DATA_ZONE_NAME, zoneIds.get(adColonyAd.getZoneID()).zoneName);
			} catch (Exception e) {
				System.err.println();
			}
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_DISPLAYED);
			coronaEvent.put(EVENT_TYPE_KEY, zoneIds.get(adColonyAd.getZoneID()).adType);
			coronaEvent.put(EVENT_DATA_KEY, data.toString());
			dispatchLuaEvent(coronaEvent);
			// The zone id of the last rewarded ad shown is kept because the reward callback does
			// not carry it; the reward event below looks up its zone name through this value.
			if (zoneIds.get(adColonyAd.getZoneID()).adType.equals(TYPE_REWARDED_VIDEO)) {
				adcolonyObjects.put(LAST_REWARDED_ZONEID, adColonyAd.getZoneID());
			}
			
			sendToBeacon("impression", adColonyAd.getZoneID());
		}
		
		//End event
		@Override
		public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
			// Only a shown or skipped attempt yields a 'closed' event; other finished attempts
			// send nothing to Lua.
			if (adColonyAd.shown() || adColonyAd.skipped()) { //ad shown or skipped
				@SuppressWarnings("unchecked")
				HashMap<String, ZoneIdInfo> zoneIds = (HashMap<String, ZoneIdInfo>)adcolonyObjects.get(CORONA_ZONEIDS_KEY);
				JSONObject data = new JSONObject();
				try {
						data.put(DATA_ZONE_NAME, zoneIds.get(adColonyAd.getZoneID()).zoneName);
				} catch (Exception e) {
					System.err.println();
				}
				Map<String, Object> coronaEvent = new HashMap<String, Object>();
				coronaEvent.put(EVENT_PHASE_KEY, PHASE_CLOSED);
				coronaEvent.put(EVENT_TYPE_KEY, zoneIds.get(adColonyAd.getZoneID()).adType);
				coronaEvent.put(EVENT_DATA_KEY, data.toString());
				dispatchLuaEvent(coronaEvent);
			}
		}
	}
	
	// V4VC Listener
	class CoronaAdColonyV4VCListener implements AdColonyV4VCListener 
	{
		@Override
		public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) 
		{
			if (adColonyV4VCReward.success())
			{
				@SuppressWarnings("unchecked")
				HashMap<String, ZoneIdInfo> zoneIds = (HashMap<String, ZoneIdInfo>) adcolonyObjects.get(CORONA_ZONEIDS_KEY);
				String zoneId = (String) adcolonyObjects.get(LAST_REWARDED_ZONEID);
				
				JSONObject data = new JSONObject();
				try {
					data.put(DATA_ZONE_NAME, zoneIds.get(zoneId).zoneName);
					data.put(DATA_CURRENCY_NAME, adColonyV4VCReward.name());
					data.put(DATA_REWARD, adColonyV4VCReward.amount());
				}	
				catch (Exception e) {
					System.err.println();
				}

				Map<String, Object> coronaEvent = new HashMap<String, Object>();
				coronaEvent.put(EVENT_PHASE_KEY, PHASE_REWARD);
				coronaEvent.put(EVENT_TYPE_KEY, TYPE_REWARDED_VIDEO);
				coronaEvent.put(EVENT_DATA_KEY, data.toString());
				dispatchLuaEvent(coronaEvent);
			}
		}
	}

	// Availability Listener
	class CoronaAdColonyAdAvailabilityListener implements AdColonyAdAvailabilityListener {
		@Override
		public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) { 
			// Only a change to available produces a 'loaded' event and a "request" beacon; losing
			// availability is not reported.
			if (available) {
				@SuppressWarnings("unchecked")
				HashMap<String, ZoneIdInfo> zoneIds = (HashMap<String, ZoneIdInfo>)adcolonyObjects.get(CORONA_ZONEIDS_KEY);
				JSONObject data = new JSONObject();
				try {
					data.put(DATA_ZONE_NAME, zoneIds.get(zoneId).zoneName);
				} catch (Exception e) {
					System.err.println();
				}
				Map<String, Object> coronaEvent = new HashMap<String, Object>();
				coronaEvent.put(EVENT_PHASE_KEY, PHASE_LOADED);
				coronaEvent.put(EVENT_TYPE_KEY, zoneIds.get(zoneId).adType);
				coronaEvent.put(EVENT_DATA_KEY, data.toString());
				dispatchLuaEvent(coronaEvent);
				
				sendToBeacon("request", zoneId);
			}
		}
	}

	//-------------------------------------------------------
	// Plugin implementation
	//-------------------------------------------------------

	// [Lua] adcolony.init(listener, options)
	private class Init implements NamedJavaFunction
	{
		// Gets the name of the Lua function as it would appear in the Lua script.
		@Override
		public String getName()
		{
			return "init";
		}
		
		// This method is executed when the Lua function is called.
		@Override
		@SuppressWarnings("all")
		public int invoke(LuaState L)
		{
			String apiKey = null;
			String userId = null;
			boolean debugLogging = false;
			boolean testMode = false;

			// functionSignature is static and shared, so it names whichever API function was
			// called most recently when logMsg() runs.
			functionSignature = "adcolony.init(listener, options)";
			
			// Once a listener reference exists every further init() is ignored, even if the
			// earlier one failed at a later step such as a missing apiKey.
			if (coronaListener != CoronaLua.REFNIL)
			{
				// Only initialize the plugin once
				logMsg(WARNING_MSG, "init() should only be called once");
				return 0;
			}
			
			// Check for exactly 2 arguments: listener, options
			int nargs = L.getTop();
			
			if (nargs != 2)
			{
				logMsg(ERROR_MSG, "Expected 2 arguments, got " + nargs);
				return 0;
			}
			
			// Get the listener (required)
			if (CoronaLua.isListener(L, 1, EVENT_NAME))
			{
				// The reference is taken before options are validated, so a call that later fails
				// on options still counts as initialized for the check above.
				coronaListener = CoronaLua.newRef(L, 1);
			}
			else
			{
				logMsg(ERROR_MSG, "listener expected, got: " + L.typeName(1));
				return 0;
			}
	
			// options table
			if (L.type(2) == LuaType.TABLE)
			{
				// options table has keys : apiKey, userId, debugLogging, testMode

				// Get options
				L.pushNil();
	
				// Every key in options must be one of apiKey, userId, debugLogging or testMode;
				// any other key or a value of the wrong type aborts init() without storing
				// anything.
				while (L.next(2))
				{
					String key = L.toString(-2);
					
					if (key.equals(DEVELOPER_API_KEY))
					{
						if (L.type(-1) == LuaType.STRING)
						{
							apiKey = L.toString(-1);
						}
						else
						{
							logMsg(ERROR_MSG, "options.apiKey (string) expected, got: " + L.typeName(-1));
							return 0;							
						}
					}
					else if (key.equals("userId"))
					{
						if (L.type(-1) == LuaType.STRING)
						{
							userId = L.toString(-1);
						}
						else
						{
							logMsg(ERROR_MSG, "options.userId (string) expected, got: " + L.typeName(-1));
							return 0;							
						}
					}
					else if (key.equals(DEBUGLOGGING_KEY))
					{
						if (L.type(-1) == LuaType.BOOLEAN)
						{
							debugLogging = L.toBoolean(-1);
						}
						else
						{
							logMsg(ERROR_MSG, "options.debugLogging (boolean) expected, got: " + L.typeName(-1));
							return 0;							
						}
					}
					else if (key.equals(TESTMODE_KEY))
					{
						if (L.type(-1) == LuaType.BOOLEAN)
						{
							testMode = L.toBoolean(-1);
						}
						else
						{
							logMsg(ERROR_MSG, "options.testMode (boolean) expected, got: " + L.typeName(-1));
							return 0;							
						}
					}
					else
					{
						logMsg(ERROR_MSG, "Invalid option '" + key + "'");
						return 0;
					}
	
					L.pop(1);
				}
			} else {
				logMsg(ERROR_MSG, "options table expected, got " + L.typeName(2));
				return 0;
			}
					
			// Validate user input
			if (apiKey == null) {
				logMsg(ERROR_MSG, "options.apiKey required");
				return 0;
			}
			
			if (userId != null) {
				adcolonyObjects.put(CUSTOM_USERID, userId);
			}
			
			adcolonyObjects.put(DEBUGLOGGING_KEY, debugLogging);
			adcolonyObjects.put(DEVELOPER_API_KEY, apiKey);
			adcolonyObjects.put(TESTMODE_KEY, testMode);
				
			// Device information is gathered before the delayed credential request that sends it
			// along with the plugin name and version.
			CoronaBeacon.getDeviceInfo();
			final String fApiKey = apiKey;
			final Boolean fTestMode = testMode;
	
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

			if (coronaActivity != null) {
				Runnable runnableActivity = new Runnable() {
					public void run() {
						//Get endpoint information
						Handler handler = new Handler();
						// The credential request is deferred by 2000 ms on the UI thread's
						// Handler; init() itself returns immediately and success is reported only
						// through the 'init' event.
						handler.postDelayed(new Runnable() {
							public void run() {
								getCoronaCredentials(fApiKey, fTestMode);
							}
						}, 2000);

						Log.i(CORONA_TAG, PLUGIN_NAME + ": " + PLUGIN_VERSION);			
					}
				};

				coronaActivity.runOnUiThread(runnableActivity);
			}	

			return 0;
			
		}
	}

	// [Lua] adcolony.show(zoneName [, options])
	private class Show implements NamedJavaFunction
	{
		// Gets the name of the Lua function as it would appear in the Lua script.
		@Override
		public String getName()
		{
			return "show";
		}
		
		// This method is executed when the Lua function is called.
		@Override
		public int invoke(LuaState L)
		{
			String zoneName = null;
			boolean prePopup = false;
			boolean postPopup = false;

			functionSignature = "adcolony.show(zoneName [, options])";
	
			if (!isSDKInitialized())
			{
				return 0;
			}

			// Check for 1 or 2 arguments
			int nargs = L.getTop();
			// show() takes the zone name and an optional options table; a nil second argument is
			// treated as no options.
			if ((nargs < 1) || (nargs > 2))
			{
				logMsg(ERROR_MSG, "Expected 1 or 2 arguments, got " + nargs);
				return 0;
			}

			// get zoneName
			if (L.type(1) == LuaType.STRING)
			{
				// Get zoneName
				zoneName = L.toString(1);
			} else {
				logMsg(ERROR_MSG, "zoneName (string) expected, got " + L.typeName(1));
				return 0;
			}		

			// options table
			if (!L.isNoneOrNil(2))
			{
				if (L.type(2) == LuaType.TABLE)
				{			
					// Get options
					L.pushNil();
		
					while (L.next(2))
					{
						String key = L.toString(-2);
						
						if (key.equals("prePopup"))
						{
							if (L.type(-1) == LuaType.BOOLEAN)
							{
								prePopup = L.toBoolean(-1);
							}
							else
							{
								logMsg(ERROR_MSG, "options.prePopup (boolean) expected, got: " + L.typeName(-1));
								return 0;
							}
						}
						else if (key.equals("postPopup"))
						{
							if (L.type(-1) == LuaType.BOOLEAN)
							{
								postPopup = L.toBoolean(-1);
							}
							else
							{
								logMsg(ERROR_MSG, "options.postPopup (boolean) expected, got: " + L.typeName(-1));
								return 0;
							}
						}
						else
						{
							logMsg(ERROR_MSG, "Invalid option ' " + key + "'");
							return 0;
						}
		
						L.pop(1);
					}
				}
				else
				{
					logMsg(ERROR_MSG, "options table expected, got " + L.typeName(2));
					return 0;
				}		
			}

			@SuppressWarnings("unchecked")
			final HashMap<String, ZoneNameInfo> zoneNames = (HashMap<String, ZoneNameInfo>)adcolonyObjects.get(CORONA_ZONENAMES_KEY);	

			// Zone names are those returned by the credentials endpoint; a name not in that
			// response is rejected before the SDK is asked.
			if (!zoneNames.containsKey(zoneName))
			{
				logMsg(ERROR_MSG, "zoneName '" + zoneName + "' doesn't exist");
				return 0;
			}
				
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			// Only a zone status of "active" counts as loaded; any other status returned by the
			// SDK blocks show().
			boolean isLoaded = AdColony.statusForZone(zoneNames.get(zoneName).zoneId).equals("active");
			
			// Show
			final String fZoneName = zoneName;
			final boolean fPrePopup = prePopup;
			final boolean fPostPopup = postPopup;
			
			if (!isLoaded)
			{
				logMsg(ERROR_MSG, "No ad available for zone '" + zoneName + "'");
				return 0;
			}
			else if (coronaActivity != null)
			{
				Runnable runnableActivity = new Runnable() {
					public void run() {
						// Request Ad
						if (zoneNames.get(fZoneName).adType.equals(TYPE_REWARDED_VIDEO))
						{
							AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneNames.get(fZoneName).zoneId);
							ad.withListener( new CoronaAdColonyAdListener() );
							
							if (fPrePopup)
							{
								ad.withConfirmationDialog();
							}
							
							if (fPostPopup)
							{
								ad.withResultsDialog();
							}
							
							ad.show();
						} else
						{							
							AdColonyVideoAd ad = new AdColonyVideoAd(zoneNames.get(fZoneName).zoneId).withListener(new CoronaAdColonyAdListener());
							ad.show();
						}
					}
				};

				coronaActivity.runOnUiThread(runnableActivity);
			}
			return 0;
		}
	}

	// [Lua] adcolony.isLoaded(zoneName)
	private class IsLoaded implements NamedJavaFunction
	{
		// Gets the name of the Lua function as it would appear in the Lua script.
		@Override
		public String getName()
		{
			return "isLoaded";
		}
		
		// This method is executed when the Lua function is called.
		@Override
		public int invoke(LuaState L)
		{
			boolean isLoaded = false;
			functionSignature = "adcolony.isLoaded(zoneName)";
			
			if (!isSDKInitialized())
			{
				return 0;
			}

			// Check for a single argument
			int nargs = L.getTop();
			if (nargs != 1)
			{
				logMsg(ERROR_MSG, "1 argument expected, got " + nargs);
				return 0;
			}

			// get first parameter as zone name
			if (L.type(1) == LuaType.STRING)
			{
				// Get zoneName
				String zoneName = L.toString(1);
				
				@SuppressWarnings("unchecked")
				HashMap<String, ZoneNameInfo> zoneNames = (HashMap<String, ZoneNameInfo>)adcolonyObjects.get(CORONA_ZONENAMES_KEY);	
				
				if (zoneNames.containsKey(zoneName))
				{
					// An unknown zone name is logged but still returns false rather than nothing,
					// unlike a non-string argument which returns no value.
					isLoaded = AdColony.statusForZone(zoneNames.get(zoneName).zoneId).equals("active");
				}
				else
				{
					logMsg(ERROR_MSG, "zoneName '" + zoneName + "' doesn't exist");
				}
			}
			else
			{
				logMsg(ERROR_MSG, "zoneName (string) expected, got " + L.typeName(1));
				return 0;
			}				

			L.pushBoolean(isLoaded);
	       
	        return 1;
		}
	}

	// [Lua] adcolony.isAdVisible()
	public class IsAdVisible implements NamedJavaFunction
	{
		// Gets the name of the Lua function as it would appear in the Lua script.
		@Override
		public String getName()
		{
			return "isAdVisible";
		}
		
		// This method is executed when the Lua function is called.
		@Override
		public int invoke(LuaState L)
		{		
			boolean isAdVisible = false;
			
			functionSignature = "adcolony.isAdVisible()";
			
			if (!isSDKInitialized())
			{
				return 0;
			}
				
			// Check for no arguments
			int nargs = L.getTop();
			if (nargs != 0)
			{
				logMsg(ERROR_MSG, "Expected no arguments, got " + nargs);
				return 0;
			}
									
			// AdColony does not support this operation.
			L.pushBoolean(isAdVisible);
			
			return 1;
		}
	}

	// [Lua] adcolony.hide()
	public class Hide implements NamedJavaFunction
	{
		// Gets the name of the Lua function as it would appear in the Lua script.
		@Override
		public String getName()
		{
			return "hide";
		}
		
		// This method is executed when the Lua function is called.
		@Override
		public int invoke(LuaState L)
		{
			functionSignature = "adcolony.hide()";
			
			if (!isSDKInitialized())
			{
				return 0;
			}

			// Check number of arguments
			int nargs = L.getTop();
			if (nargs != 0)
			{
				logMsg(ERROR_MSG, "Expected no arguments, got " + nargs);
				return 0;
			}

			// Hide ad
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				
			if (coronaActivity != null)
			{

				Runnable runnableActivity = new Runnable() {
					public void run() {
						// Hiding cancels any playing video on the UI thread; no event is sent to
						// Lua from here.
						AdColony.cancelVideo();
					}
				};

				coronaActivity.runOnUiThread(runnableActivity);
			}

			return 0;
		}
	}
}
