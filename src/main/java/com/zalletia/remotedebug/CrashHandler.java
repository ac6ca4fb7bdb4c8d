/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it logs the
 * throwable, writes the stack-trace chain to a timestamped file under /sdcard/.esharelog/, shows a
 * toast and starts the RemoteServer service with app, version, device and trace extras. init must
 * run before any crash so that the context and names are set, and it saves the previous default
 * handler. After handling, the process waits three seconds and is then killed.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
		
	private Thread.UncaughtExceptionHandler defaultHandler; // system default UncaughtExceptionHandler
	
	private static CrashHandler instance = null; // singleton mode CrashHandler
	
	private Context context;
	
	private String appName;
	private String versionCode;
	private String packageName;
		
	private CrashHandler() {	
	}
		
	/**
	 * Looks up the version for the packageName field rather than for the context's own package, so
	 * packageName must be set first, as init does. The method returns 0 if that package is not
	 * found.
	 */
	private int getVersionCode (Context context) {
        int versionCode = 0;
        try{
        	versionCode = context.getPackageManager().
        			getPackageInfo(packageName, 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
	
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}
	
	/**
	 * handle exception
	 * @param ex
	 * @return return true if handled else false
	 */
	private boolean handleException(final Throwable ex) {
		// A null throwable counts as handled, so uncaughtException goes straight to the exit path.
		if (ex == null) {
			return true;
		}
		
		Log.e("belnenex", "UncaughtException", ex);
		
		saveLog(ex);
		
		//show some prompt to users
		new Thread() {
			@Override
			public void run() {
				// A toast needs a Looper on its thread. This fresh thread prepares one, and loop()
				// then blocks it so the toast can be shown.
				Looper.prepare();
				Toast.makeText(context, "Error!", Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		
		//start service to send report to server
		Intent sendReportService = new Intent(context, RemoteServer.class);
		// These extra keys match the form field names that ReportUploader posts.
		sendReportService.putExtra("apk_name", appName); 
		sendReportService.putExtra("version_code", versionCode);
		sendReportService.putExtra("main_package", packageName);
		sendReportService.putExtra("device_msg", DeviceInfo.getDeviceInfo(context));
		sendReportService.putExtra("stack_trace", DeviceInfo.getStackTraceString(ex));
		context.startService(sendReportService);
		
		return true;
	}
	
	public void init(Context context, String apkName, String packageName) {
		this.context = context;
		this.appName = apkName;
		this.packageName = packageName;
		this.versionCode = "" + getVersionCode(context); //integer, need to change to string
		
		// The previous default handler must be read before this one replaces it.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	protected void saveLog(Throwable ex) {
		 
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        Throwable cause = ex;
        // The do-while prints ex and then each cause in turn, so ex must be non-null, which
        // handleException ensures.
        do {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        } while (cause != null);
        String result = info.toString();
        printWriter.close();
        
        //save to log file
        try {
            long timestamp = System.currentTimeMillis();
            String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(new Date(timestamp));
            // The name is "log" + yyyyMMdd-HHmmss + ".log", so two crashes within the same second
            // write to the same file name.
            String fileName = "log" + time + ".log";
            File dir = new File("/sdcard/.esharelog/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream("/sdcard/.esharelog/" + "/" + fileName);
            try {
                fos.write(result.getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		if (handleException(ex) == false && defaultHandler != null) {
			//hand over to system handler
			defaultHandler.uncaughtException(thread, ex);
		} else {
			//handled, then exit the process
			try {
                // During this 3000 ms pause the toast thread and the started service can still
                // run. System.exit is reached only if killProcess has not already ended the
                // process.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
		}
	}
}
