package plugin.osUtilities;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.osUtilities"
public class LuaLoader implements JavaFunction
{
	// Called when this library is first loaded in the runtime.
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new init(),
			new getString(),
			new saveString(),
			new removeString(),
			new getPluginVersion()
		};
		// Register functions into the library namespace passed in by Lua.
		String libName = L.toString(1);
		// libName is require's argument, for example "plugin.osUtilities". The functions are
		// registered under it.
		L.register(libName, luaFunctions);

		// Return the number of library items to return to Lua, which is one for the library table.
		return 1;
	}
}
