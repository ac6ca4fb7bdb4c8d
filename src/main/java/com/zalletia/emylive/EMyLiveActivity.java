package com.zalletia.emylive;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.escreen.log.PacketSender;
import com.zalletia.wiselink.R;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "My live": the camera's preview on the phone, sent to the receiver as JPEG frames in
 * PacketSender chunks over UDP, as screen mirroring sends the screen.
 */
public class EMyLiveActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/**
	 * The camera frames go to this port, which is not the mirror port 48688.
	 */
	private static final int RECEIVER_PORT = 48689;
	/**
	 * At most one frame every 100 ms, which is about 10 frames a second.
	 */
	private static final long FRAME_INTERVAL = 100;

	private Camera camera;
	private DatagramSocket socket;
	private InetAddress receiver;
	private final PacketSender sender = new PacketSender();
	/**
	 * Reused for every frame. Only the single network thread touches it, so two frames never fill
	 * it at once.
	 */
	private final byte[] chunk = new byte[1450];
	/**
	 * One thread keeps the steps in the order they are queued: socket setup comes before any send,
	 * and the close comes after frames already queued.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	private long frameIndex;
	private long lastFrameTime;
	/**
	 * Volatile because it is written on the network thread and read in the preview callback.
	 */
	private volatile boolean sending;

	/** Opens the camera the preview comes from. */
	protected Camera openCamera() {
		return Camera.open();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emylive);
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final String ip = ((ContextApp) getApplication()).getServerIp();
		sender.setListener(new PacketSender.ChunkListener() {
			@Override
			public void onChunk(byte[] outBytes) {
				try {
					// Chunks are only produced by tasks queued after setup on this same thread, so
					// socket and receiver are set by then.
					socket.send(new DatagramPacket(outBytes, outBytes.length, receiver, RECEIVER_PORT));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		network.execute(new Runnable() {
			@Override
			public void run() {
				try {
					socket = new DatagramSocket();
					receiver = InetAddress.getByName(ip);
					// Frames are skipped until this is set, and it stays false if setup throws.
					sending = ip != null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = openCamera();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long now = System.currentTimeMillis();
		// For example, callbacks at 0, 33, 66 and 100 ms send only the frames at 0 and 100.
		if (!sending || data == null || now - lastFrameTime < FRAME_INTERVAL) {
			return;
		}
		lastFrameTime = now;
		// The preview size is read for every frame, and the data is taken as NV21.
		Camera.Size size = camera.getParameters().getPreviewSize();
		YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG quality 60 out of 100.
		image.compressToJpeg(new Rect(0, 0, size.width, size.height), 60, jpeg);
		final byte[] frame = jpeg.toByteArray();
		// The index is taken on the callback thread, so frames are numbered in capture order.
		final long index = frameIndex++;
		network.execute(new Runnable() {
			@Override
			public void run() {
				sender.sendChunks(0, System.currentTimeMillis(), index, 0, chunk, frame);
			}
		});
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first, so no frame arrives for a camera that is being
			// released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Both surfaceDestroyed and onDestroy release the camera. The null check makes the second
		// call do nothing.
		releaseCamera();
		sending = false;
		// The close waits behind frames already queued. shutdown still lets queued tasks run but
		// accepts no new ones.
		network.execute(new Runnable() {
			@Override
			public void run() {
				if (socket != null) {
					socket.close();
				}
			}
		});
		network.shutdown();
		super.onDestroy();
	}
}
