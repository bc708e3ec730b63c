// Stand-in for JNLua's JavaFunction (no registry serves JNLua): a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState luaState);
}
