/*
 * Stores, reads and deletes string values as files named after a key with an ".ssd" suffix, inside
 * a folder named after a service at the external storage root. Each method rebuilds that folder
 * path from the service name, so a value is found again by the same service and key pair. Each
 * method first checks that storage is mounted. If it is not, writes do nothing, reads return null
 * and deletes return false. I/O failures are logged or swallowed rather than thrown.
 */
package plugin.osUtilities;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class fileUtils {

    /** Checks if external storage is available for read and write */
    public static boolean canWriteToExternalStorage() {
        String state = Environment.getExternalStorageState();
        // Comparing from the constant side avoids a null state. A read-only mount counts as
        // unavailable, even for reads.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean removeStringKeychainFromFileSD(String serviceName, String keyName) {
        Boolean bSuccess = false;
        if (canWriteToExternalStorage())
        {
            File sdPath = Environment.getExternalStorageDirectory();
            File dir = new File(sdPath.getAbsolutePath() + "/" + serviceName + "/");

            if (!dir.exists()) {
                return false;
            }

            File file = new File(dir, keyName +".ssd");
            if (file.exists()) {
                // A missing folder or file leaves the result false.
                bSuccess = file.delete();
            }
        }
        return bSuccess;
    }

    public static void writeStringKeyChainToFileToSD(String serviceName, String filename, String sBody) {
        try {
            if (canWriteToExternalStorage()) {
                File sdPath = Environment.getExternalStorageDirectory();
                File dir = new File(sdPath.getAbsolutePath() + "/" + serviceName + "/");

                if (!dir.exists()) {
                    // mkdir creates only the last folder level. If it fails, opening the stream
                    // throws, and the failure is only logged.
                    dir.mkdir();
                }

                File file = new File (dir, filename+".ssd");
                try (FileOutputStream os = new FileOutputStream(file)) {
                    // Bytes use the platform default charset, which matches the FileReader used
                    // when reading.
                    os.write(sBody.getBytes());
                }
            }
        }
        catch (IOException e) {
            Log.i("Corona", "File write failed: " + e.toString());
        }
    }

    public static String readStringKeychainFromFileFromSD(String serviceName, String filename) {
        String ret = null;

        try {
            if (canWriteToExternalStorage()) {
                File sdPath = Environment.getExternalStorageDirectory();
                File dir = new File(sdPath.getAbsolutePath() + "/" + serviceName + "/");

                File file = new File(dir, filename + ".ssd");

                StringBuilder text = new StringBuilder();

                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    char[] buffer = new char[1024];
                    int count;

                    while ((count = br.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                }
                // This is reached only after a full read. A missing file leaves ret null, and an
                // empty file gives "".
                ret = text.toString();
            }
        }
        catch (FileNotFoundException e2) {

        }
        catch (IOException e) {

        }

        return ret;
    }

}
