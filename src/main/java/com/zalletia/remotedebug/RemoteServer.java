package com.zalletia.remotedebug;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Posts the crash report that CrashHandler hands over, once, then stops itself.
 */
public class RemoteServer extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Without an intent there is nothing to send, so the service stops at once.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The upload runs on its own thread, off the main thread where onStartCommand is called.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = ReportUploader.sendReport(intent.getStringExtra("apk_name"),
						intent.getStringExtra("version_code"), intent.getStringExtra("main_package"),
						intent.getStringExtra("device_msg"), intent.getStringExtra("stack_trace"));
				Log.i("belnenex", "crash report sent: " + sent);
				// stopSelf with this startId does nothing if a later start came in, so a report
				// still uploading is not cut off.
				stopSelf(startId);
			}
		}).start();
		// If the process is killed, the report is not redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
