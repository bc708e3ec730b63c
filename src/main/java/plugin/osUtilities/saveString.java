package plugin.osUtilities;

import android.content.Context;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua saveString(key, value [, service]) stores value as the key's file, replacing any older one.
 * The service defaults to the package name.
 */
public class saveString implements NamedJavaFunction
{
    /** This method returns the name of the Lua function as it will be called in Lua scripts. */
    @Override
	public String getName() {
        return "saveString";
    }

    /** This method is called when the Lua function is called. */
    @Override
	public int invoke(LuaState luaState) {
    	
    	try
    	{    	
	    	// get the first parameter from the call

	    	String keyName = luaState.checkString(1);
            String rawStr = luaState.checkString(2);
            String serviceName = null;

            if (luaState.isString(3)) {
                serviceName = luaState.toString(3);
            }

            Context corContext = CoronaEnvironment.getApplicationContext();

            if (serviceName != null)
            {
                fileUtils.writeStringKeyChainToFileToSD(serviceName, keyName, rawStr);
            }
            else
            {
                fileUtils.writeStringKeyChainToFileToSD(corContext.getPackageName(), keyName, rawStr);
            }


        }
		catch (Exception ex)
		{
	        ex.printStackTrace();
		}
    	
    	// Lua gets no result on success or failure. Errors show only in logs.
    	return 0;
    }
}
