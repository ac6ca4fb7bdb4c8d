/*
 * Hosts an HttpServer in a bound service: onCreate starts it at the filesystem root and stores its
 * port in ContextApp, and onDestroy stops it. The IHttpServer binder reports state and port, with
 * port 0 while stopped. start and setRootDirectory only start a stopped server, so a new root
 * takes effect only after a stop.
 */
package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalletia.belnenex.server.HttpServer;

import java.io.File;

public class WebServer extends Service {
	private IHttpServer.Stub binder = new IHttpServer.Stub() {
		@Override
		public void start() {
			if (!server.isRunning()) {
				server.start(new File("/"));
			}
		}

		@Override
		public void setRootDirectory(String path) {
			if (server.isRunning()) {
				return;
			}
			File dir = new File(path);
			server.start(dir);
		}

		@Override
		public boolean isRunning() {
			return server.isRunning();
		}

		@Override
		public int getPort() {
			if (server.isRunning()) {
				return server.getPort();
			}
			return 0;
		}
	};
	
	private final HttpServer server = new HttpServer(this);
	private ContextApp app;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = (ContextApp) getApplication();
		if (!server.isRunning()) {
			File file = new File("/");
			server.start(file);
		}
		app.setLocalPort(server.getPort());
	}
	
	@Override
	public void onDestroy() {
		if (server.isRunning()) {
			server.stop();		
		}
		
		super.onDestroy();
	}
}
