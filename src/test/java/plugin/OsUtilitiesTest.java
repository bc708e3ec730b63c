/*
 * Tests the osUtilities string store, which saves each key as the file <key>.ssd in a folder named
 * by the service on the SD card. Without a service name the folder is named after the app's
 * package, which is org.robolectric.default here. The tests check the files on disk as well as
 * what the Lua calls return.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OsUtilitiesTest {
	@Test
	public void saveGetAndRemoveWithAndWithoutServiceName() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		try (LuaRun lua = new LuaRun("osUtilities.init()")) {
			lua.run("osUtilities.saveString('token', 'abc')");
			lua.run("osUtilities.saveString('token', 'xyz', 'myService')");
			// The default folder is named after the package, since no service name was given.
			assertTrue(new File(sd, "org.robolectric.default/token.ssd").isFile());
			assertTrue(new File(sd, "myService/token.ssd").isFile());
			assertEquals("abc", lua.eval("osUtilities.getString('token')"));
			assertEquals("xyz", lua.eval("osUtilities.getString('token', 'myService')"));
			// The Java escapes become Lua escapes, so the value saved holds real newlines, and it
			// must come back unchanged.
			lua.run("osUtilities.saveString('lines', 'one\\ntwo\\n')");
			assertEquals("one\ntwo\n", lua.eval("osUtilities.getString('lines')"));

			// Removing the default key gives true and leaves the key of the same name under
			// myService in place.
			assertEquals("true", lua.eval("osUtilities.removeString('token')"));
			assertEquals("nil", lua.eval("osUtilities.getString('token')"));
			assertEquals("xyz", lua.eval("osUtilities.getString('token', 'myService')"));
			assertEquals("true", lua.eval("osUtilities.removeString('token', 'myService')"));
			assertFalse(new File(sd, "myService/token.ssd").exists());
		}
	}

	@Test
	public void getAndRemoveOfKeyNeverSaved() throws Exception {
		// The program never calls osUtilities.init() here, yet get and remove still give nil and
		// false for a key that was never saved.
		try (LuaRun lua = new LuaRun("")) {
			assertEquals("nil", lua.eval("osUtilities.getString('never')"));
			assertEquals("false", lua.eval("osUtilities.removeString('never')"));
			assertEquals("false", lua.eval("osUtilities.removeString('never', 'noSuchService')"));
		}
	}

	@Test
	public void getPluginVersion() throws Exception {
		try (LuaRun lua = new LuaRun("")) {
			// The version string is checked as exact text.
			assertEquals("1.0-nolic", lua.eval("osUtilities.getPluginVersion()"));
		}
	}
}
