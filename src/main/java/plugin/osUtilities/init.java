package plugin.osUtilities;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua init() does no setup and has no results.
 */
public class init implements NamedJavaFunction
{
    /** This method returns the name of the Lua function as it will be called in Lua scripts. */
    @Override
	public String getName() {
        return "init";
    }
	
    /** This method is called when the Lua function is called. */
    @Override
	public int invoke(LuaState luaState) {
    	// Zero results, so the Lua call yields no values.
    	return 0;
    }
}
