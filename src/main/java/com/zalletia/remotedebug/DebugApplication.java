/*
 * Registers CrashHandler when the application is created, so uncaught exceptions on any thread are
 * caught from startup onward. It passes the application context, the app name and the package used
 * for the version lookup and the report.
 */
package com.zalletia.remotedebug;

import android.app.Application;

public class DebugApplication extends Application {
	
	public DebugApplication() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
			
		//catch global runtime exceptions
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(
				getApplicationContext(), 
				"BelneNex", 
				"com.zalletia.belnenex");
	}
}
