// Stand-in for the Corona runtime's CoronaEnvironment: the running activity and the runtime's
// listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();
	static CoronaActivity activity;

	private CoronaEnvironment() {
	}

	// A listener added while the runtime is up hears onLoaded at once.
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
		if (activity != null && activity.runtime != null) {
			listener.onLoaded(activity.runtime);
		}
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity == null ? null : activity.getApplicationContext();
	}
}
