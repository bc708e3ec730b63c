/*
 * Builds a JSON request from cached device facts, the plug-in's name and version and the fields of
 * one call, and posts it on a new background thread to the endpoint at the path that names the
 * call. The outcome is handed back to Lua through the caller's dispatcher, so the listener runs
 * later on the runtime's thread, never during the call that started the request. The device facts
 * are gathered once into a static map under the class lock and shared by every later request. The
 * first request needs CoronaEnvironment to give the application context, for the app id.
 */
package plugin.adcolony;

import android.os.Build;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// The plug-in's requests to its endpoint: the credentials of an apiKey, and beacon statistics.
// The endpoint's address is the system property "coronaBeacon.url".
public class CoronaBeacon
{
	public static final String URL_PROPERTY = "coronaBeacon.url";

	/**
	 * Stays null until the first request, then holds the same four facts for the life of the
	 * process; it is never rebuilt or changed afterwards.
	 */
	private static Map<String, Object> deviceInfo = null;

	// Gathers, once, the device facts that every request carries.
	public static synchronized void getDeviceInfo()
	{
		// The check runs under the class lock, so two threads posting their first requests at once
		// cannot both build the map.
		if (deviceInfo == null)
		{
			deviceInfo = new HashMap<String, Object>();
			deviceInfo.put("manufacturer", Build.MANUFACTURER);
			deviceInfo.put("model", Build.MODEL);
			deviceInfo.put("osVersion", Build.VERSION.RELEASE);
			deviceInfo.put("appId", CoronaEnvironment.getApplicationContext().getPackageName());
		}
	}

	/**
	 * Returns at once: the credentials arrive later as the response string of the table the
	 * listener receives.
	 */
	public static void getCoronaCredentials(CoronaRuntimeTaskDispatcher dispatcher, String pluginName, String pluginVersion, String apiKey, Boolean testMode, JavaFunction listener)
	{
		Map<String, Object> request = newRequest(pluginName, pluginVersion);
		request.put("apiKey", apiKey);
		request.put("testMode", testMode);
		post(dispatcher, "credentials", request, listener);
	}

	/**
	 * Sends one statistics event, such as an impression, for a placement, with the same device and
	 * plug-in fields as the credentials request.
	 */
	public static void sendDeviceDataToBeacon(CoronaRuntimeTaskDispatcher dispatcher, String pluginName, String pluginVersion, String eventType, String placementId, JavaFunction listener)
	{
		Map<String, Object> request = newRequest(pluginName, pluginVersion);
		request.put("eventType", eventType);
		request.put("placementId", placementId);
		post(dispatcher, "beacon", request, listener);
	}

	private static Map<String, Object> newRequest(String pluginName, String pluginVersion)
	{
		getDeviceInfo();
		// Copies the shared map so that per-request keys go only into this request; a credentials
		// request ends up with manufacturer, model, osVersion, appId, plugin, pluginVersion,
		// apiKey and testMode.
		Map<String, Object> request = new HashMap<String, Object>(deviceInfo);
		request.put("plugin", pluginName);
		request.put("pluginVersion", pluginVersion);
		return request;
	}

	// Posts the request off the UI thread, then calls the listener on the runtime's thread with
	// one table argument {isError = <the request failed>, response = <the body>}.
	private static void post(final CoronaRuntimeTaskDispatcher dispatcher, final String path, Map<String, Object> request, final JavaFunction listener)
	{
		// The map is turned into bytes on the caller's thread, so the background thread never
		// reads the map itself.
		final byte[] body = new JSONObject(request).toString().getBytes(StandardCharsets.UTF_8);
		new Thread(new Runnable() {
			public void run() {
				// Only a full round trip, with the body sent and the reply read, sets this to
				// false; any IOException leaves it true, with the exception's text as the
				// response.
				boolean isError = true;
				String response;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY) + "/" + path).openConnection();
					// Turning on output makes HttpURLConnection send the request as a POST.
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body);
					}
					// HttpURLConnection throws here for an HTTP error status, so such a reply
					// reaches the listener as an error, with the exception text rather than the
					// body.
					try (InputStream in = connection.getInputStream()) {
						response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
					isError = false;
				} catch (IOException e) {
					response = e.toString();
				}

				// These copies are final so the anonymous task can capture them.
				final boolean fIsError = isError;
				final String fResponse = response;
				// The Lua state may only be used on the runtime's thread, so the callback goes
				// through the dispatcher instead of running here.
				dispatcher.send(new CoronaRuntimeTask() {
					@Override
					public void executeUsing(CoronaRuntime runtime) {
						LuaState L = runtime.getLuaState();
						L.pushJavaFunction(listener);
						// The stack is now the listener, then the table; each setField pops the
						// value just pushed into the table at -2.
						L.newTable();
						L.pushBoolean(fIsError);
						L.setField(-2, "isError");
						L.pushString(fResponse);
						L.setField(-2, "response");
						// Calls the listener with the one table and drops any results it returns.
						L.call(1, 0);
					}
				});
			}
		}).start();
	}
}
