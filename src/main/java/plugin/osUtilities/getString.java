package plugin.osUtilities;

import android.content.Context;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua getString(key [, service]) returns the stored string or nil. The service defaults to the
 * app's package name.
 */
public class getString implements NamedJavaFunction
{
    /** This method returns the name of the Lua function as it will be called in Lua scripts. */
    @Override
	public String getName() {
        return "getString";
    }

    /** This method is called when the Lua function is called. */
    @Override
	public int invoke(LuaState luaState) {
    	
    	try
    	{    	
	    	// get the first parameter from the call

	    	String keyName = luaState.checkString(1);
            String serviceName = null;

            // A number also passes isString and is used as the folder name. Any other type falls
            // back to the package name.
            if (luaState.isString(2)) {
                serviceName = luaState.toString(2);
            }

            Context corContext = CoronaEnvironment.getApplicationContext();

            String valtoReturn;

            if (serviceName != null)
            {
                valtoReturn = fileUtils.readStringKeychainFromFileFromSD(serviceName, keyName);
            }
            else {
                valtoReturn = fileUtils.readStringKeychainFromFileFromSD(corContext.getPackageName(), keyName);
            }

            if (valtoReturn!=null) {
                luaState.pushString(valtoReturn);
            }
            else
            {
                luaState.pushNil();
            }
	    	

        }
		catch (Exception ex)
		{
	        ex.printStackTrace();
	        // Errors, including a missing key argument, reach Lua as nil rather than a raised
	        // error.
	        luaState.pushNil();
		}
    	
    	return 1;
    }
}
