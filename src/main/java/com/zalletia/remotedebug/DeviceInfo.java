/*
 * Builds plain-text crash-report strings. One builds a "name:value" line for each readable field
 * of Build and Build.VERSION, found by reflection, followed by the display size, pixel format,
 * refresh rate and DisplayMetrics values. The other gives a stack trace covering a throwable and
 * each of its causes.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;

public final class DeviceInfo {
	public static String getDeviceInfo(Context context) {
        try {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            StringBuilder sb = new StringBuilder();
            // getDeclaredFields also returns private fields, and setAccessible lets them be read.
            // field.get(null) succeeds only for static fields, and a failure on any one field is
            // swallowed, so that field is simply skipped.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    sb.append(field.getName()+":").append(field.get(null)).append('\n');
                } catch (Exception e) {
                }
            }
            fields = Build.VERSION.class.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    sb.append("VERSION.").append(field.getName()+":").append(field.get(null)).append('\n');
                } catch (Exception e) {
                }
            }
            sb.append("width:").append(display.getWidth()).append('\n')
            .append("height:").append(display.getHeight()).append('\n')
            .append("pixelFormat:").append(display.getPixelFormat()).append('\n')
            .append("refreshRate:").append(display.getRefreshRate()).append("fps")
                    .append('\n');
            // Density values get an "x" prefix, so a density of 2.0 prints as
            // "metrics.density:x2.0".
            sb.append("metrics.density:x").append(metrics.density).append('\n')
            .append("metrics.scaledDensity:x").append(metrics.scaledDensity).append('\n')
            .append("metrics.widthPixels:").append(metrics.widthPixels).append('\n')
            .append("metrics.heightPixels:").append(metrics.heightPixels).append('\n')
            .append("metrics.xdpi:").append(metrics.xdpi).append('\n')
            .append("metrics.ydpi:").append(metrics.ydpi).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return "DisplayDetails:null";
        }
    }
 
    /**
     * Walks the cause chain the same way as CrashHandler.saveLog. ex must be non-null, because the
     * first pass calls printStackTrace on it.
     */
    public static String getStackTraceString(Throwable ex) {
    	
    	Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        Throwable cause = ex;
        do {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        } while (cause != null);
        String result = info.toString();
        printWriter.close();
        
        return result;
    }
}
