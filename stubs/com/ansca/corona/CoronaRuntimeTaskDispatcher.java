// Stand-in for the Corona runtime's CoronaRuntimeTaskDispatcher: the stand-in runtime runs Lua on
// the Android main looper, so a sent task is posted there; once the runtime has exited it is dropped.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	public void send(final CoronaRuntimeTask task) {
		handler.post(new Runnable() {
			public void run() {
				if (runtime.getLuaState().isOpen()) {
					task.executeUsing(runtime);
				}
			}
		});
	}
}
