package plugin.osUtilities;

import android.content.Context;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua removeString(key [, service]) returns true only when the key's file was deleted. The service
 * defaults to the package name.
 */
public class removeString implements NamedJavaFunction
{
    /** This method returns the name of the Lua function as it will be called in Lua scripts. */
    @Override
	public String getName() {
        return "removeString";
    }

    /** This method is called when the Lua function is called. */
    @Override
	public int invoke(LuaState luaState) {
    	
    	try
    	{
	    	// get the first parameter from the call
	    	
	    	String keyName = luaState.checkString(1);
            String serviceName = null;

            // A number also passes isString and names the folder.
            if (luaState.isString(2)) {
                serviceName = luaState.toString(2);
            }
	    	
	    	boolean removed = false;

            Context corContext = CoronaEnvironment.getApplicationContext();

            if (serviceName !=null)
            {
                removed = fileUtils.removeStringKeychainFromFileSD(serviceName, keyName);
            }
            else
            {
                removed = fileUtils.removeStringKeychainFromFileSD(corContext.getPackageName(), keyName);
            }
	    	
	        if (removed) 
	        {
	        	luaState.pushBoolean(true);
	        }
	        else 
	        {
	        	luaState.pushBoolean(false);
	        }
        }
		catch (Exception ex)
		{
	        ex.printStackTrace();
	        // Any exception, including a missing key argument, yields false instead of a Lua
	        // error.
	        luaState.pushBoolean(false);
		}
    	
    	return 1;
    }
}
