/*
 * Runs a background loop that receives UDP packets from the inherited endpoint and passes each one
 * to an optional listener. start names the thread from tag plus the socket's local address and
 * port, then launches it. stop closes the endpoint and clears the thread field, and the loop
 * checks that field before each receive.
 */
package com.belnenex.net;

import android.util.Log;

import java.net.DatagramSocket;

public class ResponseThread extends UdpEndpoint implements Runnable {
	/**
	 * Volatile so that a stop called from another thread is seen by the loop, which runs only
	 * while this field still holds its own thread.
	 */
	private volatile Thread thread = null;
	
    private String tag;
    
    public ResponseThread(int port, String tag) {
        super(port);
        this.tag = tag;
    }
    
    public void start() {
        Log.d(tag, "responseThread start");
        StringBuffer name = new StringBuffer(tag + "/");
        DatagramSocket socket = getSocket();
        if (socket.getLocalAddress() != null) {
            name.append(socket.getLocalAddress());
            name.append(':');
            name.append(socket.getLocalPort());
        }
        
        Log.d(tag, "thread name:" + name.toString());
        thread = new Thread(this, name.toString());
        thread.start();
    }
    
    public void setListener(PacketListener listener) {
        this.listener = listener;
    }
    
	public void stop() {
		close();
		thread = null;
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
		Thread th = Thread.currentThread();
		// The loop ends when stop clears or replaces the thread field, or when receive returns
		// null.
		while (thread == th) {
			Thread.yield();
			UdpPacket packet = receive();
			if(packet == null) break;
			
	        // A packet that arrives while no listener is set is dropped.
	        if (listener != null) {
	            listener.onPacket(packet);
	        }
		}
	}
	

    private PacketListener listener;

    public static interface PacketListener {
        void onPacket(UdpPacket packet);
    }
}
