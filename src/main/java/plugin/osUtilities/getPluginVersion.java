package plugin.osUtilities;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua getPluginVersion() returns one string, the fixed label below.
 */
public class getPluginVersion implements NamedJavaFunction
{
    /** This method returns the name of the Lua function as it will be called in Lua scripts. */
    @Override
	public String getName() {
        return "getPluginVersion";
    }
	
    /** This method is called when the Lua function is called. */
    @Override
	public int invoke(LuaState luaState) {
        try {
            luaState.pushString("1.0-nolic");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    	
    	// Always reports one result to Lua.
    	return 1;
    }
}
