/*
 * Java side of a native screen grabber. Loading the class first changes the framebuffer device
 * permissions through su, then loads the JNI libraries behind the native methods, picking a set by
 * Android version. Callers run init before grabbing frames with ECloudCapScreen and release the
 * native side with ECloudEScreenDeinit; isHighResolution asks the native layer for the screen
 * size.
 */
package com.zalletia.escreen;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScreenCap
{
    private static final String TAG = ScreenCap.class.getName();
    /**
     * Guards loadLibraries so the libraries are loaded once per process.
     */
    private static boolean loaded = false;
    
    public static native void	   ECloudEScreenDeinit();
    public static native void      ECloudCapScreen2File(String strFile);
    public static native byte[]    ECloudCapScreen(int type, int width, int height);
    private static native int           ECloudEScreenInit(int type, int w, int h);
    private static native int           EEShareCapGetScrW();
    private static native int           EEShareCapGetScrH();
    
    private static void loadLibraries() {
        if (!loaded) {
            // API 15 and below load three libraries and later versions load two; ecodecs is loaded
            // first in both cases.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                System.loadLibrary("ecodecs");
                System.loadLibrary("androidcap");
                System.loadLibrary("escreen");
            }
            else
            {
                System.loadLibrary("ecodecs");
                System.loadLibrary("escreenst");
            }
            loaded = true;
        }
    }
    
    static {
        // Runs before loadLibraries so the permission change comes before any native access. Both
        // helpers swallow their failures and return null, so a missing su does not stop the
        // libraries from loading.
        execShell("chmod 664 /dev/graphics/fb0");
        execSu("chmod 664 /dev/graphics/fb0");
        loadLibraries();
    }
    
    public static void init() {
        ECloudEScreenInit(0, 0, 0);
    }
    
    public  static boolean isHighResolution() {
        // Compares the pixel count with 1280*720 = 921,600: 1920x1080 (2,073,600) counts as high,
        // 800x480 (384,000) does not.
        return EEShareCapGetScrW()*EEShareCapGetScrH() >= 1280*720;
    }
    
    /**
     * Passes the command to su as arguments and reads all of stdout, joining lines with no
     * separator; the exit code is only logged. Returns null on an I/O failure or an interruption.
     */
    private static String execSu(String command) {
        String returnString = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su " + command);
            InputStream in = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            String read = "";
            StringBuilder sb = new StringBuilder();
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
            if (process.waitFor() == 0) {
                Log.i(TAG, "shellCmd() done");
            } else {
                Log.i(TAG, "shellCmd() process.waitFor");
            }
            br.close();
            isr.close();
            in.close();
            returnString = sb.toString();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
        return returnString;
    }
    
    /**
     * Starts su and writes the command to its standard input. Closing that stream ends su's input;
     * output is then collected as in execSu.
     */
    private static String execShell(String command) {
        String returnString = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su -\n");
            process.getOutputStream().write(command.getBytes());
            process.getOutputStream().flush();
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            String read = "";
            StringBuilder sb = new StringBuilder();
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
            if (process.waitFor() == 0) {
                Log.i(TAG, "shellCmd() done");
            } else {
                Log.i(TAG, "shellCmd() process.waitFor");
            }
            br.close();
            isr.close();
            in.close();
            returnString = sb.toString();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
        return returnString;
    }    
}
