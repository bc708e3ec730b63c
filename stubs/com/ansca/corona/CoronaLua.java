// Stand-in for the Corona runtime's CoronaLua: listener references, events and their dispatch.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
	public static final int REFNIL = -1;

	private CoronaLua() {
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		if (ref != REFNIL) {
			L.unref(LuaState.REGISTRYINDEX, ref);
		}
	}

	// A function, or a table with a function under eventName.
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.type(index) == LuaType.FUNCTION) {
			return true;
		}
		if (L.type(index) != LuaType.TABLE) {
			return false;
		}
		L.getField(index, eventName);
		boolean isFunction = L.type(-1) == LuaType.FUNCTION;
		L.pop(1);
		return isFunction;
	}

	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	public static void pushValue(LuaState L, Object value) {
		if (value instanceof String) {
			L.pushString((String) value);
		} else if (value instanceof Boolean) {
			L.pushBoolean((Boolean) value);
		} else if (value instanceof Number) {
			L.pushNumber(((Number) value).doubleValue());
		} else {
			L.pushNil();
		}
	}

	// Pops the event on top and calls the listener with it: the function, or the table's method
	// named after the event, with the table as self.
	public static int dispatchEvent(LuaState L, int ref, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		L.insert(-2);
		if (L.type(-2) == LuaType.TABLE) {
			L.getField(-1, "name");
			L.getField(-3, L.toString(-1));
			L.remove(-2);
			L.insert(-3);
			L.call(2, nresults);
		} else {
			L.call(1, nresults);
		}
		return nresults;
	}
}
