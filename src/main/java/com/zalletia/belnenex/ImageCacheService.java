package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the 720p copies of the images in the folder named by the "dir" extra, which ImageControl
 * sends in place of the originals.
 */
public class ImageCacheService extends Service {
	/**
	 * One thread, so the folders are handled one at a time in the order they came in.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String dir = intent == null ? null : intent.getStringExtra("dir");
		if (dir != null) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					// null when the folder is missing or cannot be listed.
					File[] files = new File(dir).listFiles();
					if (files == null) {
						return;
					}
					for (File file : files) {
						// Subfolders are not entered, and an image is known by its extension only.
						if (file.isFile() && MimeTypes.getMimeType(file.getName()).startsWith("image/")) {
							ThumbnailCache.getInstance().cache720p(file);
						}
					}
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
