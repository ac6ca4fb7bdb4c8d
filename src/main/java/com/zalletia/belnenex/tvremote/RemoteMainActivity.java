package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belnenex.net.ResponseThread;
import com.belnenex.net.UdpPacket;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.zalletia.belnenex.tvremote.widget.RemoteKeyCodes.KeyCodeEvent;
import com.zalletia.wiselink.R;

import java.io.ByteArrayOutputStream;

/**
 * Shows the receiver's screen on the phone and sends the touches on it back. The receiver sends
 * its screen as JPEG chunks to MIRROR_PORT once it is switched to mirror mode.
 */
public class RemoteMainActivity extends Activity implements KeyCodeButton.KeyCodeListener,
		View.OnTouchListener, FrameDecoder.FrameListener {
	/** The UDP port the receiver sends its screen to. */
	public static final int MIRROR_PORT = 48688;

	private RemoteClient controller;
	private ImageView screen;
	private ResponseThread frameReceiver;
	private final FrameDecoder decoder = new FrameDecoder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_mirror);
		controller = new RemoteClient((ContextApp) getApplication());
		screen = (ImageView) findViewById(R.id.screen);
		screen.setOnTouchListener(this);

		// The listener is set before the receiving thread starts, so no frame can arrive without
		// one.
		decoder.setListener(this);
		frameReceiver = new ResponseThread(MIRROR_PORT, "mirrorListenerSocket");
		frameReceiver.setListener(new ResponseThread.PacketListener() {
			@Override
			public void onPacket(UdpPacket packet) {
				// The sender's host address goes along with each packet's data.
				decoder.processPacket(packet.getPacket().getAddress().getHostAddress(), packet.getData());
			}
		});
		frameReceiver.start();
		if (getIntent().getBooleanExtra("startMirror", false)) {
			// Mode 1 is asked for only when the intent's startMirror extra is true. finish always
			// sets mode 0, even if mode 1 was never sent.
			controller.setMode(1);
		}
	}

	@Override
	public void finish() {
		// The mode is reset before the frame thread stops, and only when finish runs.
		controller.setMode(0);
		frameReceiver.stop();
		super.finish();
	}

	@Override
	public void onFrame(int frame, ByteArrayOutputStream stream, boolean delta, String ip) {
		// This runs on the receiving side, not the UI thread. Only setting the bitmap is posted to
		// the UI thread.
		byte[] jpeg = stream.toByteArray();
		final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// A frame that does not decode is dropped, and the last good picture stays on screen.
		if (bitmap != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					screen.setImageBitmap(bitmap);
				}
			});
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The scale is taken from the view's current size on every touch, so a resize between
		// touches is picked up.
		controller.setScaleFromSize(1f, 1f, v.getWidth(), v.getHeight());
		controller.sendTouch(event);
		// Consuming the touch keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * Keys go out on release only, so one press sends one key.
	 */
	@Override
	public void onKeyPress(KeyCodeEvent event) {
	}

	@Override
	public void onKeyRelease(KeyCodeEvent event) {
		controller.sendKey(event.getKeyCode());
	}
}
