// Stand-in for JNLua's LuaState (no registry serves JNLua): a JNLua-style value stack whose Lua
// work is handed to LuaJ. Indices count from 1; negative ones count from the top.
package com.naef.jnlua;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals;
	private final LuaTable registry;
	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	private boolean open = true;

	public LuaState() {
		// Starts from LuaJ's standard globals, so the standard libraries are already loaded,
		// unlike JNLua's constructor, which opens none until openLibs is called.
		this(JsePlatform.standardGlobals(), new LuaTable());
	}

	private LuaState(Globals globals, LuaTable registry) {
		this.globals = globals;
		this.registry = registry;
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
		stack.clear();
	}

	private int absIndex(int index) {
		return index < 0 && index != REGISTRYINDEX ? stack.size() + 1 + index : index;
	}

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = absIndex(index);
		return i >= 1 && i <= stack.size() ? stack.get(i - 1) : LuaValue.NONE;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	// Stack

	public int getTop() {
		return stack.size();
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			popValue();
		}
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void insert(int index) {
		stack.add(absIndex(index) - 1, popValue());
	}

	public void remove(int index) {
		stack.remove(absIndex(index) - 1);
	}

	// Types and values

	public LuaType type(int index) {
		int type = get(index).type();
		return type < 0 ? null : LuaType.values()[type];
	}

	public String typeName(int index) {
		LuaType type = type(index);
		return type == null ? "no value" : type.name().toLowerCase();
	}

	public boolean isNoneOrNil(int index) {
		return get(index).isnil();
	}

	public boolean isString(int index) {
		return get(index).isstring();
	}

	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	public String checkString(int index) {
		LuaValue value = get(index);
		if (!value.isstring()) {
			// Throws LuaJ's LuaError here, where JNLua reports a bad argument with its own
			// LuaRuntimeException.
			throw new LuaError("bad argument #" + index + " (string expected, got " + typeName(index) + ")");
		}
		return value.tojstring();
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void newTable() {
		push(new LuaTable());
	}

	// A Java function called from Lua gets a LuaState holding just its arguments; the count that it
	// returns takes that many values from the top of that state as the Lua results.
	public void pushJavaFunction(final JavaFunction function) {
		push(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				// Each call gets a new LuaState that shares only the globals and registry, whereas
				// JNLua hands the function the same LuaState object it runs on.
				LuaState L = new LuaState(globals, registry);
				for (int i = 1; i <= args.narg(); i++) {
					L.push(args.arg(i));
				}
				int count;
				try {
					count = function.invoke(L);
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				}
				LuaValue[] results = new LuaValue[count];
				for (int i = 0; i < count; i++) {
					results[i] = L.get(L.getTop() - count + 1 + i);
				}
				return LuaValue.varargsOf(results);
			}
		});
	}

	// Tables

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, popValue());
	}

	public boolean next(int index) {
		LuaValue table = get(index);
		Varargs entry = table.next(popValue());
		if (entry.arg1().isnil()) {
			return false;
		}
		push(entry.arg1());
		push(entry.arg(2));
		return true;
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	// Pops the value on top into the table at index and returns its key; nil is not stored.
	public int ref(int index) {
		LuaValue table = get(index);
		LuaValue value = popValue();
		if (value.isnil()) {
			return -1;
		}
		int ref = 1;
		while (!table.rawget(ref).isnil()) {
			ref++;
		}
		table.rawset(ref, value);
		return ref;
	}

	public void unref(int index, int ref) {
		get(index).rawset(ref, LuaValue.NIL);
	}

	// Creates or fills the module table (a dotted name nests), records it in package.loaded and
	// leaves it on the stack.
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue module = globals;
		for (String part : moduleName.split("\\.")) {
			LuaValue next = module.get(part);
			if (!next.istable()) {
				next = new LuaTable();
				module.set(part, next);
			}
			module = next;
		}
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			setField(-2, function.getName());
		}
	}

	// Running Lua

	public void load(InputStream inputStream, String chunkName) {
		push(globals.load(inputStream, chunkName, "bt", globals));
	}

	public void call(int argCount, int returnCount) {
		LuaValue[] args = new LuaValue[argCount];
		for (int i = argCount - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		Varargs results = popValue().invoke(args);
		// A negative returnCount pushes no results here, while Lua's call with MULTRET (-1) keeps
		// every result.
		for (int i = 1; i <= returnCount; i++) {
			push(results.arg(i));
		}
	}
}
