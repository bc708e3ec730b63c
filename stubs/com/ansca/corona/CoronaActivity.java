// Stand-in for the Corona runtime's CoronaActivity (the host program, which no registry serves):
// it makes the runtime, lets `require "plugin.X"` load the class plugin.X.LuaLoader, runs the Lua
// file named by the intent's "main" extra, and tells the runtime's listeners of its life.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaError;

public class CoronaActivity extends Activity {
	CoronaRuntime runtime;
	private boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		LuaState L = new LuaState();
		runtime = new CoronaRuntime(L);
		for (CoronaRuntimeListener listener : listeners()) {
			listener.onLoaded(runtime);
		}

		// A searcher for require: the module name's LuaLoader class is the loader, and require
		// calls it with the module name as argument 1.
		L.load(new ByteArrayInputStream("table.insert(package.searchers, (...))".getBytes()), "=searcher");
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String className = L.checkString(1) + ".LuaLoader";
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(className).getConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					L.pushString("\n\tno class '" + className + "'");
				}
				return 1;
			}
		});
		L.call(1, 0);

		String main = getIntent().getStringExtra("main");
		try (InputStream in = new FileInputStream(main)) {
			L.load(in, "@" + main);
			L.call(0, 0);
		} catch (IOException | LuaError e) {
			Log.e("Corona", "Runtime error: " + e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CoronaRuntimeListener listener : listeners()) {
			if (started) {
				listener.onResumed(runtime);
			} else {
				listener.onStarted(runtime);
			}
		}
		started = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CoronaRuntimeListener listener : listeners()) {
			listener.onSuspended(runtime);
		}
	}

	// The runtime's listeners end with it, and its Lua state is closed.
	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : listeners()) {
			listener.onExiting(runtime);
		}
		CoronaEnvironment.listeners.clear();
		CoronaEnvironment.activity = null;
		runtime.getLuaState().close();
		super.onDestroy();
	}

	private static List<CoronaRuntimeListener> listeners() {
		return new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.listeners);
	}
}
