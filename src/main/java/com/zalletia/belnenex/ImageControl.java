/*
 * Shows a list of images in a gallery and mirrors each action to a remote receiver over the app's
 * shared socket, as text commands made of a header line, a command line and a blank line. The
 * adapter builds the image list either from MainActivity.sharedFiles or from the image files
 * beside the app's current file. A PositionPoller thread asks the remote for its position once a
 * second and, on the first reply containing "@", sets controlReady and shows the play button.
 * Pressing play starts a thread that sends "play" and posts message 2 every cycle, so uiHandler
 * advances currentIndex on the main thread and sends an Open command. The volatile flags playing,
 * finished and userSelecting let the main thread stop the worker threads. Gallery gestures come
 * back through ScaleOrTranslateListener and are forwarded as scale, translate, stop or desktop
 * requests.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.zalletia.wiselink.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ImageControl extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, MyGallery.ScaleOrTranslateListener {
	private MyGallery gallery;
	private ImageAdapter adapter;

	private LinearLayout leftButton, upturnButton, rightButton, playButton,
			stopButton, closeButton;
	/**
	 * Position in adapter.files of the image sent to the remote; written by onItemSelected and by
	 * message 2, and read by the play thread.
	 */
	private int currentIndex;
	private Thread playThread;
	/**
	 * Written on the main thread and read by the play and poller threads; clearing it ends both
	 * loops.
	 */
	private volatile boolean playing;
	private ContextApp app;
	/**
	 * finished is set first in finish() so the poller and the re-send loop exit; userSelecting
	 * stays true after any gallery selection until play is pressed again.
	 */
	private volatile boolean finished, userSelecting;
	/**
	 * Last raw reply from readCurrentPos, written by the poller thread and read by the play
	 * thread.
	 */
	private String currentPos;
	private AlwaysMarqueeTextView titleView;
	private boolean needCloseSocket;
	/**
	 * Neighbour paths sent with every Open command; an empty string at either end of the list.
	 */
	private String nextPath = "";
	private String prevPath = "";
	/**
	 * The first selection is shown at once; later ones are debounced by 550 ms.
	 */
	private boolean firstSelection = true;
	private WeakReference<Bitmap> currentBitmap;
	private ThumbnailCache imageCache;
	/**
	 * controlReady turns true once the remote answers with "@"; until then selections and
	 * rotations do not post message 1.
	 */
	private boolean controlReady, pollEnabled = true;
	private boolean hasMedia = false;
	private String sdcardPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	/**
	 * Writes "ImageControl", then "rotate <degree>", then a blank line; does nothing without a
	 * socket, and write errors are only printed.
	 */
	private void sendRotate(int degree) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String content = "ImageControl" + "\r\n" + "rotate " + degree
						+ "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Stays 0 for play, stop and close, so the rotate block after the switch is skipped for
		// them.
		int degree = 0;
		switch (v.getId()) {
		// Each rotation also stops a running slideshow and restores the play button once the
		// remote is ready.
		case R.id.l_upturn:
			degree = 180;
			playing = false;
			if (controlReady) {
				uiHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_left:
			// Left is sent as 270, so every rotation goes out as a positive amount: 90, 180 or
			// 270.
			degree = 270;
			playing = false;
			if (controlReady) {
				uiHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_right:
			degree = 90;
			playing = false;
			if (controlReady) {
				uiHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_play:
			// With polling disabled the poller never sets controlReady; it keeps refreshing
			// currentPos once a second for the loop below until the slideshow stops.
			pollEnabled = false;
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			playing = true;
			new Thread(new PositionPoller()).start();
			// Clears flags left over from earlier touches, so the first pass of the loop does not
			// stop at once.
			gallery.zooming = false;
			gallery.scrolling = false;
			userSelecting = false;
			playThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass sends "play", advances one image, waits, then confirms that the
					// remote shows it; a zoom or a manual selection ends the slideshow and
					// restores the buttons.
					while (playing) {
						if (gallery.zooming || userSelecting) {
							uiHandler.sendEmptyMessage(1);
							playing = false;
							break;
						}
						try {
							sendCommand("play");
							// The advance runs on the main thread through message 2, which also
							// sends the Open command for the new image.
							uiHandler.sendEmptyMessage(2);
							Thread.sleep(5000);
							// Keep re-sending the current image until the remote reports it as shown,
							// or the slideshow stops
							while (!finished && playing) {
								File file = (File) adapter
										.getItem(currentIndex);
								String url = file.getName();
								// The remote counts as showing the image when its reply contains
								// the file name and ends with "$".
								if (currentPos != null
										&& currentPos.contains(url)
										&& currentPos.endsWith("$")) {
									break;
								}
								showImage(file);
								Thread.sleep(4000);
								// finish() may run during the sleep; the loop then sends one more
								// "finish" and stops.
								if (finished) {
									sendCommand("finish");
									break;
								}
							}
						} catch (InterruptedException e) {

							e.printStackTrace();

						}
					}
				}
			});
			playThread.start();
			break;
		case R.id.l_stop:
			playing = false;
			uiHandler.sendEmptyMessage(1);
			break;
		case R.id.ll_close:
			finish();
			break;
		}

		// Rotates the selected view locally when it is a ZoomImageView, and always sends the same
		// degree to the remote.
		if (degree > 0) {
			View view = gallery.getSelectedView();
			if (view instanceof ZoomImageView) {
				((ZoomImageView) view).rotate(degree);
			}
			sendRotate(degree);
		}
	}

	/**
	 * Runs on the main thread: 1 ends playback in the UI, 2 advances the slideshow, 3 shows
	 * currentIndex, 4 shows the play button.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Falls through into case 4, so stopping hides stop and shows play.
			case 1:
				stopButton.setVisibility(View.GONE);
			case 4:
				playButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				// Wraps around: with 5 files, index 4 becomes 0 and index 2 becomes 3; a negative
				// index is left as it is.
				if (currentIndex == adapter.files.size() - 1) {
					currentIndex = 0;
				} else if ((currentIndex < adapter.files.size() - 1)
						&& currentIndex >= 0) {
					++currentIndex;
				}
				// Neighbours are worked out again for the new index and do not wrap, so the first
				// image has no previous path and the last has no next path.
				if (currentIndex > 0) {
					File f = (File) adapter.getItem(currentIndex - 1);
					prevPath = f.getAbsolutePath();
				} else {
					prevPath = "";
				}
				if (currentIndex < adapter.files.size() - 1) {
					File f = (File) adapter.getItem(currentIndex + 1);
					nextPath = f.getAbsolutePath();
				} else {
					nextPath = "";
				}

				File file = (File) adapter.getItem(currentIndex);
				titleView.setText(file.getName());
				showImage(file);
				// While playing, getView renders currentIndex for every position, so this refresh
				// makes the gallery follow the slideshow without changing its selection.
				adapter.notifyDataSetChanged();
				break;
			case 3:
				File current = (File) adapter.getItem(currentIndex);
				titleView.setText(current.getName());
				showImage(current);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		app = (ContextApp) getApplication();
		// needCloseSocket and hasMedia both decide where the adapter takes its list;
		// needCloseSocket also decides whether finish() closes the socket.
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);

		// With no current file there is nothing to show, so the activity closes.
		if (app.getFile() == null) {
			finish();
		}
		initViews();
		imageCache = ThumbnailCache.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		finished = true;
		sendCommand("finish");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		sendCommand("finish");
		playing = false;
		super.finish();
		if (needCloseSocket) {
			Socket socket = app.getSocket();
			if (socket != null) {
				try {
					socket.getInputStream().close();
					socket.getOutputStream().close();
					socket.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Called from the main thread through messages 2 and 3, and from the play thread.
	 */
	private void showImage(File file) {
		// Prefer the cached 720p copy; otherwise queue one for caching
		File cached = new File(sdcardPath + "/.esharecache/720p/"
				+ file.getAbsolutePath().replace(sdcardPath, "").replace("/", "$"));
		if (cached.exists()) {
			file = cached;
		} else {
			// On a cache miss the original file is sent this time.
			imageCache.cache720p(file);
		}
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String path = file.getAbsolutePath();
				// The Open line carries the encoded path, its MIME type and the encoded previous
				// and next paths, all separated by spaces.
				String content = "Openfile" + "\r\n" + "Open "
						+ PathEncoder.encode(path) + " "
						+ MimeTypes.getMimeType(path) + " "
						+ PathEncoder.encode(prevPath) + " "
						+ PathEncoder.encode(nextPath) + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void sendCommand(String command) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				// Unlike rotate, scale and translate, the command is followed by a space before
				// the line break.
				String content = "ImageControl" + "\r\n" + command + " \r\n"
						+ "\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initViews() {
		titleView = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		File file = app.getFile();
		if (file != null) {
			titleView.setText(file.getName());
		}

		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);

		leftButton = (LinearLayout) findViewById(R.id.l_left);
		leftButton.setOnClickListener(this);
		upturnButton = (LinearLayout) findViewById(R.id.l_upturn);
		upturnButton.setOnClickListener(this);
		rightButton = (LinearLayout) findViewById(R.id.l_right);
		rightButton.setOnClickListener(this);
		playButton = (LinearLayout) findViewById(R.id.l_play);
		playButton.setOnClickListener(this);
		stopButton = (LinearLayout) findViewById(R.id.l_stop);
		stopButton.setOnClickListener(this);
		closeButton = (LinearLayout) findViewById(R.id.ll_close);
		closeButton.setOnClickListener(this);

		// Stop stays hidden until play is pressed.
		stopButton.setVisibility(View.GONE);

		adapter = new ImageAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		// indexOf returns 0 when the file is not in the list, so the gallery then starts at the
		// first image.
		gallery.setSelection(adapter.indexOf(file));

		// The first poller runs with pollEnabled true and stops after the remote's first ready
		// reply.
		new Thread(new PositionPoller()).start();
	}

	/**
	 * The list is built once: the shared list when hasMedia is set and the socket is kept;
	 * otherwise every file in the current file's folder whose MIME type contains "image", in
	 * listFiles order; or the file alone when the folder lists as null or empty.
	 */
	private class ImageAdapter extends BaseAdapter {
		private List<File> files = new ArrayList<File>();
		private Context context;
		private String rootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		public ImageAdapter(Context context) {
			this.context = context;
			File currentFile = app.getFile();
			if (currentFile != null) {
				if (hasMedia && !needCloseSocket) {
					files.addAll(MainActivity.sharedFiles);
				} else {
					if (currentFile.getParentFile().listFiles() != null
							&& currentFile.getParentFile().listFiles().length > 0) {
						for (File file : currentFile.getParentFile()
								.listFiles()) {
							if (MimeTypes.getMimeType(file.getAbsolutePath())
									.contains("image"))
								files.add(file);
						}
					} else {
						files.add(currentFile);
					}
				}
			}

		}

		/**
		 * Linear search with File.equals; null or absent input gives 0, not -1.
		 */
		public int indexOf(File file) {
			if (file != null) {
				for (int i = 0; i < files.size(); i++) {
					if (file.equals(files.get(i))) {
						return i;
					}
				}
			}
			return 0;
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File file = null;
			// While playing, every slot shows the slideshow image unless the user is dragging; the
			// scrolling flag is cleared on each call.
			if (playing) {
				file = files.get(currentIndex);
				if (gallery.scrolling) {
					file = files.get(position);
				}
			} else {
				file = files.get(position);
			}
			gallery.scrolling = false;
			// Decodes the 720p cached copy when it exists, otherwise the original, through
			// decodeDownsampled.
			File cached = new File(rootPath + "/.esharecache/720p/"
					+ file.getAbsolutePath().replace(rootPath, "").replace("/", "$"));
			File toDecode = null;
			if (!cached.exists()) {
				toDecode = file;
			} else {
				toDecode = cached;
			}
			Bitmap bmp = imageCache.decodeDownsampled(toDecode
					.getAbsolutePath());
			currentBitmap = new WeakReference<Bitmap>(bmp);
			ZoomImageView view = null;
			if (convertView == null) {
				view = new ZoomImageView(context);
				view.setTag(view);
				view.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				// A recycled view keeps itself as its tag.
				view = (ZoomImageView) convertView.getTag();
			}
			view.setImageBitmap(currentBitmap.get());
			return view;
		}
	}

	/**
	 * Any selection stops the slideshow and sets neighbour paths. Display is debounced: after the
	 * first selection, each new one removes the pending message 3 and posts it again 550 ms later,
	 * so three flings within 550 ms send a single Open.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		userSelecting = true;
		playing = false;
		if (controlReady) {
			uiHandler.sendEmptyMessage(1);
		}
		prevPath = position > 0 ? ((File) adapter.getItem(position - 1))
				.getAbsolutePath() : "";
		nextPath = position < adapter.files.size() - 1 ? ((File) adapter
				.getItem(position + 1)).getAbsolutePath() : "";
		currentIndex = position;
		if (firstSelection) {
			firstSelection = false;
			uiHandler.sendEmptyMessage(3);
		} else {
			uiHandler.removeMessages(3);
			uiHandler.sendEmptyMessageDelayed(3, 550);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Sends the "imagecurrentpos" query and returns what one read of at most 2048 bytes yields, or
	 * null when there is no socket.
	 */
	private String readCurrentPos() throws IOException {
		String info = null;
		if (app.getSocket() != null) {
			app.getSocket().getOutputStream()
					.write("ImageControl\r\nimagecurrentpos \r\n\r\n".getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buff = new byte[2 * 1024];
			int read = app.getSocket().getInputStream().read(buff);
			info = new String(buff, 0, read);
		}
		return info;
	}

	// Polls the remote position once a second; gives up after repeated failures
	private class PositionPoller implements Runnable {
		@Override
		public void run() {
			// tries counts only exceptions; the seventh failure (tries > 5) stops the poller, as
			// does finish() or polling turned off with no slideshow running.
			int tries = 0;
			do {
				if (tries > 5 || finished || (!pollEnabled && !playing)) {
					break;
				}
				try {
					currentPos = readCurrentPos();
					// Readiness is taken only while polling is enabled; the first poller stops
					// here unless a slideshow is running.
					if (pollEnabled && currentPos != null
							&& currentPos.contains("@")) {
						controlReady = true;
						uiHandler.sendEmptyMessage(4);
						if (!playing) {
							break;
						}
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					tries++;
				}
			} while (true);

		}
	}

	/**
	 * Sends "scale <scale> <focusX> <focusY>" in the same framing as the other image commands.
	 */
	private void sendScale(float scale, float focusX, float focusY) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String content = "ImageControl" + "\r\n" + "scale " + scale
						+ " " + focusX + " " + focusY + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cannot be dismissed by back or outside taps; "yes" sends the "theme" command and cancel only
	 * closes the dialog.
	 */
	private void showDesktopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_warning)
				.setTitle(R.string.tips)
				.setMessage(String.format(getString(R.string.photo_desktop)))
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendCommand("theme");
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	private void sendTranslate(float scale, float focusX, float focusY) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				// Same format as scale, with the word "translate"; the first number is the image's
				// current scale.
				String content = "ImageControl" + "\r\n" + "translate " + scale
						+ " " + focusX + " " + focusY + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDesktopRequest() {
		// Triggered by a long press in the gallery.
		showDesktopDialog();
	}

	@Override
	public void onScale(float scale, float focusX, float focusY) {
		sendScale(scale, focusX, focusY);
	}

	@Override
	public void onStopRequest(Boolean zooming) {
		// Only resets the buttons; the play thread reads gallery.zooming on its own and stops.
		uiHandler.sendEmptyMessage(1);
	}

	@Override
	public void onTranslate(float scale, float focusX, float focusY) {
		sendTranslate(scale, focusX, focusY);
	}
}
