/*
 * A started service that keeps the application's shared server socket alive. onStart stores the
 * application, clears stopped, fetches server features once on a short-lived thread and schedules
 * the first heartbeat after 3 seconds. The heartbeat handler runs on its own thread and
 * reschedules itself every 3 seconds while not stopped. When a heartbeat write fails with a
 * SocketException it closes the old socket, reconnects and sends auth again. After three failed
 * reconnects with no successful heartbeat between them, it opens FindDeviceActivity and stops
 * itself.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zalletia.wiselink.R;
import com.belnenex.util.ToastHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

@SuppressLint("HandlerLeak")
public class HeartBeatServer extends Service{
	
	private ContextApp app;

	/**
	 * Starts true, so no heartbeat repeats until onStart clears it.
	 */
	private boolean stopped = true;
	/**
	 * Counts reconnect failures. Any successful heartbeat or reconnect resets it to 0.
	 */
	private int failCount = 0;

	// The heartbeat and the reconnect use the network, so they run on their own thread, not the
	// main one, where the platform allows no network.
	private final HandlerThread heartBeatThread = new HandlerThread("heartbeat");
	{
		heartBeatThread.start();
	}

	private Handler heartBeatHandler = new Handler(heartBeatThread.getLooper()){
		@Override
		public void handleMessage(Message msg) {
			if (app != null) {
				Socket s = app.getSocket();
				if (s != null) {
					try {
						sendHeartBeat(s);
				
					} catch (Exception e) {
						e.printStackTrace();
						
					
						// Only a SocketException leads to a reconnect. Other errors are just
						// logged, and the next heartbeat tries again.
						if (e instanceof SocketException) {
							
							if(!stopped){
								if (app.getSocket() != null) {
									try {
										app.getSocket().getInputStream().close();
										app.getSocket().getOutputStream().close();
										app.getSocket().close();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
								s = new Socket();
								try {
									// Waits at most 3000 ms to connect. The new socket then gets a
									// 500 ms read timeout before it replaces the shared one.
									s.connect(new InetSocketAddress(InetAddress.getByName(app.getServerIp()), app.getServerPort()), 3000);
									s.setSoTimeout(500);
									app.attachSocket(s);
									sendAuth(app.getLocalPort(), "Onelong");
									Log.i("com.zalletia.belnenex", "reconnected");
									failCount = 0;
								} catch (Exception e1) {
									e1.printStackTrace();
									// The pre-increment makes the third failure (count 3 > 2) give
									// up.
									if (++failCount > 2) {
										ToastHelper.makeText(getApplicationContext(), getString(R.string.disconnect_server), Toast.LENGTH_SHORT).show();
										Intent findDevice = new Intent(HeartBeatServer.this, FindDeviceActivity.class);
										findDevice.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										findDevice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										findDevice.putExtra("isReconnect", true);
										startActivity(findDevice);
										stopped = true;
										stopSelf();
										// Clears any queued heartbeat. The stopped flag set above
										// also blocks the reschedule at the end.
										removeMessages(0);
									}
								}
							}
						}
						
					}
				}
			}
			// Rescheduling at the end of every message forms the 3 second loop.
			if (!stopped) {
				sendEmptyMessageDelayed(0, 3000);
			}
		}
		
	};
	
	
	/**
	 * Makes up to three attempts with an 800 ms read timeout, which stays set on the shared socket
	 * afterwards. Only a reply starting with "server_features:" is stored, with that prefix
	 * removed, as the session token, and it ends the attempts early.
	 */
	private void fetchFeatures() {
		Socket s = app.getSocket();
		if (s != null) {
			int i = 0;
			while (i < 3) {
				try {
					s.setSoTimeout(800);
					StringBuilder sb = new StringBuilder();
					sb.append("getFeatures\r\n");
					if (Build.MODEL != null){
						sb.append(Build.MODEL);
					} else {
						sb.append("BelneNexClient");
					}
					sb.append("\r\n\r\n");
					s.getOutputStream().write(sb.toString().getBytes());
					s.getOutputStream().flush();

					byte[] buffer = new byte[1024];
					int count = s.getInputStream().read(buffer);

					String features = new String(buffer, 0, count);
					if (features.startsWith("server_features:")) {
						features = features.replace("server_features:", "");
						app.setSessionToken(features);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				i++;
			}
		}
	}
	
	// 身份验证
	private void sendAuth(int localPort, String id) {
		Socket s = app.getSocket();
		if (s != null) {
			try {
				String cmd = buildCommand("auth", Environment.getExternalStorageDirectory().getAbsolutePath(), localPort, id);
				s.getOutputStream().write(cmd.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * For example, ("auth", "/sdcard", 5000, "Onelong") gives "auth\r\n/sdcard 5000
	 * Onelong\r\n\r\n".
	 */
	private String buildCommand(String cmdName, String rootPath, int localPort, String id) {
		StringBuilder sb = new StringBuilder();
		sb.append(cmdName + "\r\n");
		sb.append(rootPath);
		sb.append(" ");
		sb.append(localPort);
		sb.append(" ");
		sb.append(id);
		sb.append("\r\n\r\n");
		return sb.toString();
	}
	
	private void sendHeartBeat(Socket s) throws IOException{
		s.getOutputStream().write("HeartBeat\r\nlive\r\n\r\n".getBytes());
		s.getOutputStream().flush();
		// Reaching this line means the write succeeded, so the reconnect failure count starts
		// over.
		failCount = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		stopped = true;
		// Quitting the looper drops any heartbeat still queued.
		heartBeatThread.quit();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		app = (ContextApp) getApplication();
		stopped = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchFeatures();
			}
		}).start();
		// The first heartbeat comes 3 seconds after start and then repeats on its own.
		heartBeatHandler.sendEmptyMessageDelayed(0, 3000);
	}
	
}
