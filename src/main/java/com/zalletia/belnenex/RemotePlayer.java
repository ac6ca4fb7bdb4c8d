/*
 * Remote-controls media playback on another device through the socket held by the application
 * object, writing text commands that each end with an empty line. A PlaybackPoller thread asks for
 * playback state every 500 ms, parses four integers into shared fields and posts message 0 to the
 * handler. On the UI thread the handler then refreshes the seek bars and time labels, or reacts to
 * negative position codes: -2 moves on according to playMode, -1 or -3 finishes once they have
 * lasted ten seconds, and -4 plays the previous item. Polling starts in onResume, in playIndex and
 * in the -2 branch, and stops in onPause and finish. Audio files get a playlist of sibling audio
 * files or of a shared list, while video files hide the list and navigation controls.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.log.Logger;
import com.zalletia.wiselink.R;
import com.belnenex.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements OnClickListener,
		OnItemClickListener {

	private ImageButton backbut, playbut, pausebut, rewbut, ffwdbut, prevbut,
			nextbut, loopbut, randombut, loop_once_but;
	/**
	 * Index into the adapter's items of the file being played; getView also reads it to decide
	 * which row shows the playing icon.
	 */
	private int currentIndex;
	private ListView playlistView;
	private TextView currentTimeView, totalTimeView, titleView;
	private SeekBar volumeSeekBar, progressSeekBar;
	private StringBuilder timeBuilder;
	private Formatter timeFormatter;
	private PlaylistAdapter adapter;
	/**
	 * Written by the poller thread after each parsed reply and read by the handler on the UI
	 * thread; a negative position is a status code rather than a time.
	 */
	private int duration, position, volume, volumeMax;
	private int playMode = 1; // 0:单个循环 1：列表循环 2:列表随机播放
	private PlaybackPoller poller;
	private volatile boolean finishing;
	/**
	 * Time in milliseconds when a run of -1 or -3 codes began; -1 means no exit countdown is
	 * running.
	 */
	private long endWaitStart = -1;
	/**
	 * Read from the launching intent: when set, finish closes the shared socket, and the playlist
	 * is built from the file's directory even if hasMedia is set.
	 */
	private boolean needCloseSocket;
	private ContextApp app;
	private WifiLock lock;
	private boolean hasMedia = false;
	private int startPosition = 0;

	/**
	 * Created during activity construction, so it handles messages on the UI thread; only message
	 * 0, posted by the poller after a successful parse, is acted on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) { // 更新歌曲信息和播放进度
				if (position >= 0) {

					// Skipped while the user holds a bar, so a poll does not snap the thumb away
					// mid-drag; the bar's own listener sends the chosen value on release.
					if (!volumeSeekBar.isPressed()) {
						volumeSeekBar.setMax(volumeMax);
						volumeSeekBar.setProgress(volume);
					}
					if (!progressSeekBar.isPressed()) {
						progressSeekBar.setProgress(position);
						progressSeekBar.setMax(duration);
						currentTimeView.setText(formatTime(position));
						totalTimeView.setText(formatTime(duration));
					}
					// Only audio builds the playlist; a video keeps its title.
					if (adapter != null) {
						File file = (File) adapter.getItem(currentIndex);
						titleView.setText(file.getName());
					}
					// Any normal position cancels a pending exit countdown.
					endWaitStart = -1;
				} else if (position == -2) { // 播放完毕，轮换下一首歌
					// The poller is stopped before the next open command is written; the fresh
					// poller started afterwards drains leftover bytes before polling again.
					stopPoller();
					if (playMode == 1) {
						// List mode: playNext picks the next index and calls playIndex, which
						// starts the poller itself.
						playNext();
					} else if (playMode == 0 || playMode == 2) {
						if (playMode == 2) { // 随机播放
							Random r = new Random();
							// Random mode may pick the same file again; single mode replays
							// currentIndex unchanged.
							currentIndex = r.nextInt(adapter.items.size());
						}
						File file = (File) adapter.getItem(currentIndex);
						playFile(file);
						adapter.notifyDataSetChanged();
						startPoller();
					}
					endWaitStart = -1;
				} else if (position == -3 || position == -1) { // wait 10 seconds
																// to exit
					if (endWaitStart == -1) {
						endWaitStart = System.currentTimeMillis();
					}
					// Example: the first -1 arrives at time T and polls keep reporting -1 or -3
					// every 500 ms; at the first poll where 10000 ms have passed since T, about
					// twenty polls later, the activity finishes.
					if ((System.currentTimeMillis() - endWaitStart) >= 10000) {
						finish(); // should close the window
					}
				} else if (position == -4) {
					// -4 steps back using the same mode rules as the previous button.
					playPrevious();
					endWaitStart = -1;
				}
			}
		}
	};

	/**
	 * Writes an Openfile request naming the encoded absolute path and its MIME type; duration is
	 * reset so an old total is not kept until the next poll. Nothing is sent without a socket, and
	 * write errors are only printed.
	 */
	private void playFile(File file) {
		duration = 0;
		if (app.getSocket() != null) {
			try {
				String str = file.getAbsolutePath();
				Logger.debug("audio open file++++++++");

				String content = "Openfile\r\nOpen " + PathEncoder.encode(str)
						+ " " + MimeTypes.getMimeType(str) + "\r\n\r\n";
				app.getSocket().getOutputStream().write(content.getBytes());

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends a MediaControl block whose single line is the action followed by a space, for example
	 * pause; no reply is read here.
	 */
	private void sendMediaCommand(String action) {
		if (app.getSocket() != null) {
			try {
				String content = "MediaControl\r\n" + action + " \r\n\r\n";
				app.getSocket().getOutputStream().write(content.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats milliseconds as mm:ss, or hh:mm:ss from one hour on, through the shared builder,
	 * which is cleared first. Example: 3725000 ms is 3725 s, so 1 hour, 2 minutes and 5 seconds,
	 * giving 01:02:05; 65000 ms gives 01:05.
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		timeBuilder.setLength(0);
		Formatter display = hours > 0 ? timeFormatter.format("%02d:%02d:%02d",
				hours, minutes, seconds) : timeFormatter.format("%02d:%02d",
				minutes, seconds);
		return display.toString();
	}

	@Override
	public void onClick(View view) {
		// Play and pause swap the two buttons at once without a reply from the remote. Rewind and
		// fast forward move 5000 ms from the last polled position, and seekTo raises a negative
		// target to 0, so rewinding at 3000 ms seeks to 0. All three mode buttons share one cycle.
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.pause:
			sendMediaCommand("pause");
			playbut.setVisibility(View.VISIBLE);
			pausebut.setVisibility(View.GONE);
			break;
		case R.id.play:
			sendMediaCommand("play");
			playbut.setVisibility(View.GONE);
			pausebut.setVisibility(View.VISIBLE);
			break;
		case R.id.rew:
			seekTo(position - 5 * 1000);
			break;
		case R.id.ffwd:
			seekTo(position + 5 * 1000);
			break;
		case R.id.prev:
			playPrevious();
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.music_loop:
		case R.id.music_loop_one:
		case R.id.music_random:
			toggleLoopMode();
			break;
		}
	}

	/**
	 * Cycles playMode from 1 to 2 to 0 and back to 1, updating the loop and random images and
	 * showing a short toast for the new mode.
	 */
	private void toggleLoopMode() {
		playMode++;
		if (playMode > 2)
			playMode = 0;
		switch (playMode) {
		case 0: // 单曲播放
			randombut.setImageResource(R.drawable.button_random_off);
			loopbut.setImageResource(R.drawable.button_single_on);
			ToastHelper.makeText(getApplicationContext(),
					getString(R.string.keep), Toast.LENGTH_SHORT).show();
			break;
		case 1: // 顺序播放
			loopbut.setImageResource(R.drawable.button_order_on);
			ToastHelper.makeText(getApplicationContext(),
					getString(R.string.goon), Toast.LENGTH_SHORT).show();
			break;
		case 2: // 随机播放
			ToastHelper.makeText(getApplicationContext(),
					getString(R.string.random), Toast.LENGTH_SHORT).show();
			loopbut.setImageResource(R.drawable.button_order_off);
			randombut.setImageResource(R.drawable.button_random_on);
			break;

		}
	}

	private void bindViews() {

		backbut = (ImageButton) findViewById(R.id.back);
		backbut.setOnClickListener(this);

		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time);

		pausebut = (ImageButton) findViewById(R.id.pause);
		pausebut.setOnClickListener(this);

		playbut = (ImageButton) findViewById(R.id.play);
		playbut.setOnClickListener(this);

		// The builder and formatter are created here, so formatTime works only after bindViews has
		// run.
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

		rewbut = (ImageButton) findViewById(R.id.rew);
		rewbut.setOnClickListener(this);

		ffwdbut = (ImageButton) findViewById(R.id.ffwd);
		ffwdbut.setOnClickListener(this);

		prevbut = (ImageButton) findViewById(R.id.prev);
		prevbut.setOnClickListener(this);

		nextbut = (ImageButton) findViewById(R.id.next);
		nextbut.setOnClickListener(this);

		playlistView = (ListView) findViewById(R.id.listmusic);
		loop_once_but = (ImageButton) findViewById(R.id.music_loop_one);
		loop_once_but.setOnClickListener(this);

		loopbut = (ImageButton) findViewById(R.id.music_loop);
		loopbut.setOnClickListener(this);

		randombut = (ImageButton) findViewById(R.id.music_random);
		randombut.setOnClickListener(this);

		playlistView.setOnItemClickListener(this);

		volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
		volumeSeekBar.setProgress(0);
		progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		progressSeekBar.setProgress(0);

		volumeSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					// Volume is sent once, when the finger lifts, not on every change.
					public void onStopTrackingTouch(SeekBar seekBar) {
						setVolume(seekBar.getProgress());
					}
				});

		progressSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// While the user drags, the time label follows the thumb; the handler leaves it
				// alone because the bar is pressed.
				currentTimeView.setText(formatTime(progress));

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// On release the remote seeks to the chosen millisecond and is told to play, and the
			// buttons switch to the playing state.
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekTo(seekBar.getProgress());
				sendMediaCommand("play");
				playbut.setVisibility(View.GONE);
				pausebut.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Negative targets become 0; values past the duration are sent as they are.
	 */
	private void seekTo(int msec) {
		if (msec < 0)
			msec = 0;

		if (app.getSocket() != null) {
			try {
				String content = "MediaControl\r\nseekTo " + msec + "\r\n\r\n";
				app.getSocket().getOutputStream().write(content.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Chooses the next index by mode: single keeps currentIndex, random picks uniformly among all
	 * items, and list mode moves forward and wraps, so with three items index 2 becomes 0.
	 */
	private void playNext() {

		if (playMode == 0) {
			currentIndex = currentIndex;
		} else if (playMode == 2) {
			Random r = new Random();
			currentIndex = r.nextInt(adapter.items.size());
		} else {
			if (currentIndex == adapter.items.size() - 1) {
				currentIndex = 0;
			} else if (currentIndex < adapter.items.size() - 1
					&& currentIndex >= 0)
				currentIndex++;
		}
		playIndex(currentIndex);
	}

	private void setVolume(int value) {
		if (app.getSocket() != null) {
			try {
				String content = "MediaControl\r\nsetVolume " + value
						+ "\r\n\r\n";
				app.getSocket().getOutputStream().write(content.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * List mode steps back and wraps, so index 0 becomes the last item; the other modes behave as
	 * in playNext.
	 */
	private void playPrevious() {
		if (playMode == 0) {
			currentIndex = currentIndex;
		} else if (playMode == 2) {
			Random r = new Random();
			currentIndex = r.nextInt(adapter.items.size());
		} else {

			currentIndex--;
			if (currentIndex < 0)
				currentIndex = adapter.items.size() - 1;
		}
		playIndex(currentIndex);

	}

	/**
	 * A Thread can be started only once, so each start builds a new poller after stopping the old
	 * one, and at most one poller is referenced at a time.
	 */
	private void startPoller() {
		stopPoller();
		poller = new PlaybackPoller();
		poller.startPolling();
	}

	private void stopPoller() {
		if (poller != null) {
			poller.stopPolling();
			poller = null;
		}
	}

	/**
	 * running is volatile so that stopPolling, called from the UI thread, is seen by the loop;
	 * interrupt cuts the sleep short, the exception is caught inside the loop, and the next check
	 * of running ends it.
	 */
	private class PlaybackPoller extends Thread {
		private volatile boolean running = false;
		private String numberRegex;
		private List<String> numbers;

		public PlaybackPoller() {
			numberRegex = "-?\\d+";
			numbers = new ArrayList<String>();
		}

		public void startPolling() {
			running = true;
			start();
		}

		public void stopPolling() {
			running = false;
			interrupt();
		}

		@Override
		public void run() {
			// Discards any bytes still queued on the socket so that the first poll reads a fresh
			// reply.
			drainSocket();
			while (running) {
				try {
					Thread.sleep(500);
					String playingInfo = getPlayingInfo();
					numbers.clear();
					Logger.error("msg " + playingInfo);
					if (playingInfo != null) {
						// Every signed integer in the reply is collected in order, and the first
						// four are taken as duration, position, volume and maximum volume.
						// Example: a reply holding 215000, 3000, 7 and 15 sets duration 215000 and
						// position 3000. Replies with fewer than four numbers are ignored, and a
						// number beyond int range throws and is caught, skipping that poll.
						Pattern p = Pattern.compile(numberRegex);
						Matcher m = p.matcher(playingInfo);
						while (m.find()) {
							numbers.add(m.group(0));
						}
						if (numbers.size() >= 4) {
							duration = Integer.valueOf(numbers.get(0));
							position = Integer.valueOf(numbers.get(1));
							volume = Integer.valueOf(numbers.get(2));
							volumeMax = Integer.valueOf(numbers.get(3));
							handler.sendEmptyMessage(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Logger.error("update thread is exit");
		}
	}

	/**
	 * Reads and drops 1024-byte chunks until end of stream or until a read waits 500 ms without
	 * data. The 500 ms timeout stays set on the shared socket, so later reads in getPlayingInfo
	 * also give up after 500 ms.
	 */
	void drainSocket() {
		if (app.getSocket() != null) {
			int len = 1024;
			byte[] data = new byte[len];
			try {
				for (;;) {
					app.getSocket().setSoTimeout(500);
					if (-1 == app.getSocket().getInputStream().read(data))
						break;
				}
			} catch (IOException e) {
				// a read timeout means nothing is left to discard
			}
		}

	}

	/**
	 * Sends the key code as a KEYEVENT block; onKeyDown uses it for the hardware volume keys.
	 */
	public void sendKeyEvent(int keyCode) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String content = "KEYEVENT\r\n" + keyCode + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever a single read delivers, at most 256 bytes decoded with the default charset,
	 * so a reply split across reads is cut short. Any exception yields null, including a read
	 * timeout, or an end of stream whose -1 length makes the String constructor throw.
	 */
	public String getPlayingInfo() {
		if (app.getSocket() != null) {
			try {
				String getInfo = "MediaControl\r\ngetPlayingInfo \r\n\r\n";
				app.getSocket().getOutputStream().write(getInfo.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] buf = new byte[256];
				InputStream inputStream = app.getSocket().getInputStream();
				int len = inputStream.read(buf);
				String str = new String(buf, 0, len);
				return str;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Stores the index even when it is out of range, in which case only an error is logged.
	 * Otherwise the file is opened remotely, the list is redrawn so the playing icon moves, and
	 * the buttons show the playing state. Polling restarts in both cases.
	 */
	public void playIndex(int index) {
		currentIndex = index;
		if (index < adapter.getCount()) {
			File file = (File) adapter.getItem(index);
			playFile(file);
			adapter.notifyDataSetChanged();
			playbut.setVisibility(View.GONE);
			pausebut.setVisibility(View.VISIBLE);
			Logger.error("play file " + file.getName());
		} else {
			Log.e("belnenex", "the song index is not right");
		}
		startPoller();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position is used directly as the items index.
		playIndex(position);
	}

	@Override
	public void finish() {

		stopPoller();
		try {
			lock.release();
		} catch (Exception e) {

		}
		sendMediaCommand("finish");
		finishing = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendMediaCommand("finish");
		finishing = true;
		super.finish();
		if (needCloseSocket && app.getSocket() != null) {
			try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds its file list once, in the constructor, from the application's current file.
	 */
	class PlaylistAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<File> items = new ArrayList<File>();

		public PlaylistAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			File file = app.getFile();
			if (file == null)
				return;
			// With media passed in and the socket kept open, the shared list is copied; otherwise
			// every audio file in the current file's directory is listed, in the order listFiles
			// returns them.
			if (hasMedia && !needCloseSocket) {
				items.addAll(MainActivity.sharedFiles);
			} else {
				// 同级目录下歌曲加入列表
				if (file.getParentFile().listFiles() != null
						&& file.getParentFile().listFiles().length > 0) {
					for (File f : file.getParentFile().listFiles()) {
						String type = MimeTypes.getMimeType(f.getAbsolutePath());
						if (type.contains("audio"))
							items.add(f);
					}
				} else {
					// 只播当前文件
					items.add(file);
				}
			}

		}

		/**
		 * Returns the first position whose file equals the argument, or 0 when the argument is
		 * null or not listed, so the first row is then treated as playing.
		 */
		public int indexOfFile(File file) {
			if (file != null) {
				for (int i = 0; i < items.size(); i++) {
					if (file.equals(items.get(i)))
						return i;
				}
			}
			return 0;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a passed-in row and its ViewHolder; the playing-icon visibility, name and icon
		 * are refreshed on every call. Non-audio names get resource 0, which clears the icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.play_item, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.playicon);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.playname);
				convertView.setTag(holder);

				holder.playingIcon = (ImageView) convertView
						.findViewById(R.id.playing_icon);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// notifyDataSetChanged after each index change redraws these rows, so the icon follows
			// currentIndex.
			if (currentIndex == position)
				holder.playingIcon.setVisibility(View.VISIBLE);
			else
				holder.playingIcon.setVisibility(View.GONE);

			int iconResId = 0;
			String type = MimeTypes.getMimeType(items.get(position).getName()
					.toLowerCase());
			if (type.contains("audio"))
				iconResId = R.drawable.audio_x_generic;
			else
				iconResId = 0;
			holder.nameView.setText(items.get(position).getName());
			holder.iconView.setImageResource(iconResId);

			holder.playingIcon.setId(R.id.playing_icon);
			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			ImageView iconView;
			ImageView playingIcon;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		lock = wm.createWifiLock("remote player");
		lock.acquire();

		setContentView(R.layout.remoteplayer);
		app = (ContextApp) getApplication();
		File file = app.getFile();
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		startPosition = getIntent().getIntExtra("musicPosition", 0);
		Logger.error("music position is " + startPosition);
		titleView = (TextView) findViewById(R.id.musictitle);

		if (file != null)
			titleView.setText(file.getName());

		bindViews();

		if (file != null
				&& MimeTypes.getMimeType(file.getName()).contains("audio"))// audio
		{
			adapter = new PlaylistAdapter(this);
			playlistView.setAdapter(adapter);
			// startPosition only scrolls the list; the playing index comes from indexOfFile.
			if (hasMedia)
				playlistView.setSelection(startPosition);
			currentIndex = adapter.indexOfFile(file);
		}

		if (file != null
				&& MimeTypes.getMimeType(file.getName()).contains("video"))// video
		{
			prevbut.setVisibility(View.GONE);
			nextbut.setVisibility(View.GONE);
			loopbut.setVisibility(View.GONE);
			loop_once_but.setVisibility(View.GONE);
			randombut.setVisibility(View.GONE);
			playlistView.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The poller is started on every resume and stopped in onPause.
		startPoller();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// No polling, status updates or auto-advance happen while the activity is not in front,
		// until onResume starts a new poller.
		stopPoller();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
