/*
 * Controls media playback on a remote device through the shared socket held by ContextApp.
 * Buttons, the seek bar and the hardware volume keys become text requests ("MediaControl",
 * "KEYEVENT", "Openfile") written to that socket. A background poll thread first probes the server
 * version to pick between two query sets, then about once a second asks for duration, position
 * and, when flagged, volume. It stores the replies in fields and posts what-codes to uiHandler,
 * which updates the views on the main thread. Next and previous wrap around the list shared by
 * MainActivity, and finish() stops polling, may tell the remote side to finish and may close the
 * socket.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.wiselink.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPlayerActivity extends Activity implements View.OnClickListener {

	private ContextApp app;
	private Vibrator vibrator;
	
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Index of the playing file in playlist; indexOf gives -1 when the opening file is not in the
	 * list, so the first playNext then lands on index 0.
	 */
	private int currentIndex;	
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton volUpButton;
	private ImageButton volDownButton;
	private ImageButton nextItemButton;
	private ImageButton lastItemButton;
	private LinearLayout backLayout;	
	private ImageButton backButton;
	private TextView playInBackgroundView;
	private TextView durationView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	private Thread pollThread;
	/**
	 * Written by finish() on the main thread and read by the poll thread; the loop exits at its
	 * next check after the current sleep and queries.
	 */
	private volatile boolean stopped;

	/**
	 * Cleared while the user drags the seek bar so polled positions do not move the thumb under
	 * the finger; set again on release.
	 */
	private boolean updatePosition = true;
	/**
	 * True selects the tagged queries (getMediaDuration, getCurrentPosition, getCurrentVolume);
	 * false selects the bare-value queries that read at most 10 bytes.
	 */
	private volatile boolean newProtocol = true;

	private int duration;
	private int currentPosition;
	private int cachedDuration;
	private boolean closeSocketOnFinish;
	
	/**
	 * formatTime reuses this builder and formatter; the builder must be emptied before each call
	 * because Formatter appends to it.
	 */
	private StringBuilder formatBuilder;
	private Formatter formatter;
	
	/**
	 * When set, finish() skips the "finish" command so remote playback continues after this screen
	 * closes.
	 */
	private boolean clickedBackground = false;
	
	/**
	 * Set by playNext/playPrevious; the poll thread clears it only after a volume reply parses, so
	 * a failed parse is retried on the next tick.
	 */
	protected volatile boolean needsVolumeRefresh;
	private int volumeMax;
	private int volumeCurrent;

	private List<File> playlist = null;
	
	/**
	 * Arms the two-step handling of a -3 position report: first report sets it, a second one
	 * before the 5000 ms message 3 clears it advances the playlist.
	 */
	private boolean hideScheduled;
	
	private boolean onlineVideo = false;
	
	/**
	 * Runs on the main thread. Codes: 0 applies currentPosition, 2 applies duration, 3 disarms
	 * hideScheduled; 1 is posted after volume updates and file opens but has no branch body here.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Positive positions move the thumb and time label; a position of 0 changes
				// nothing.
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					currentTimeView.setText(formatTime(currentPosition));
				} else if (currentPosition == -4) {
					
				} else if (currentPosition == -1) {
					finish();
				} else if (currentPosition == -3) {
					// With polling near every 950 ms, a position that stays at -3 arms the gate on
					// one tick and advances on the next, as long as that is within 5 s.
					if (!hideScheduled) {
						hideScheduled = true;						
						sendEmptyMessageDelayed(3, 5000);
					} else {	
						// No playlist (null, empty, or cleared for online video) means playNext
						// returns false and the activity closes.
						if (!playNext()) {
							finish();
						}
						hideScheduled = false;
					}
				}
			} else if (msg.what == 1) {

			} else if (msg.what == 2) {
				// Only positive durations reach the views, so a failed query that returns 0 leaves
				// the previous max and label in place.
				if (cachedDuration != duration && duration > 0) {
					seekBar.setMax(duration);
					durationView.setText(formatTime(duration));
				}
			} else if (msg.what == 3) {
				hideScheduled = false;
			}
		}
	};
	
	private void openFile(File file) {
		// Zeroed so the handler ignores duration until the poll thread reads one for the new file.
		duration = 0;
		uiHandler.sendEmptyMessage(1);
		
		String msg;

		if (app.getSocket() != null) {
			try {
				String path = file.getAbsolutePath();
				String encodedPath = PathEncoder.encode(path);
					
				String str = MimeTypes.getMimeType(path);
				// Request is a command line, then "Open", the encoded path and MIME type, ended by
				// a blank line; an IOException is only printed.
				msg = "Openfile\r\nOpen " + encodedPath + " " + str  + "\r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendMediaCommand(String cmd) {
		String msg;

		if (app.getSocket() != null) {
			try {
				// Example: cmd "pause" is sent as "MediaControl\r\npause \r\n\r\n", with a space
				// before the line break.
				msg = "MediaControl\r\n" + cmd + " \r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void adjustVolume(boolean up) {
		// Volume goes through the KEYEVENT request with the Android key code, not through
		// MediaControl.
		sendKeyEvent(up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
	}
	
	
	/**
	 * Takes milliseconds. Example: 3725000 gives 3725 s, so 1 h, 2 min, 5 s and "01:02:05"; 125000
	 * gives "02:05" since hours are 0.
	 */
	private String formatTime(int time) {
		int totalSeconds = time / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		
		String str;
		formatBuilder.setLength(0);
		if (hours > 0) {
			str = formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			str = formatter.format("%02d:%02d", minutes, seconds).toString();
		}
		return str;
	}
	
	/**
	 * progress is in the seek bar's units, whose max is set from the reported duration.
	 */
	private void seekTo(int progress) {
		String msg;
		if (app.getSocket() != null) {
			try {
				msg = "MediaControl\r\n" + "seekTo " + progress + "\r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initViews() {		
		pauseButton = (ImageButton) this.findViewById(R.id.ibutn_pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) this.findViewById(R.id.ibutn_play);
		playButton.setOnClickListener(this);
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		lastItemButton = (ImageButton) this.findViewById(R.id.ibutn_lastitem);
		lastItemButton.setOnClickListener(this);
		nextItemButton = (ImageButton) this.findViewById(R.id.ibutn_nextitem);
		nextItemButton.setOnClickListener(this);
		
		volUpButton = (ImageButton) this.findViewById(R.id.ibutn_volup);
		volUpButton.setOnClickListener(this);
		volDownButton = (ImageButton) this.findViewById(R.id.ibutn_voldown);
		volDownButton.setOnClickListener(this);
		backButton = (ImageButton) this.findViewById(R.id.video_back);
		backButton.setOnClickListener(this);
		backLayout = (LinearLayout) this.findViewById(R.id.ll_videoback);
		backLayout.setOnClickListener(this);
		playInBackgroundView = (TextView) this.findViewById(R.id.playinbackground);
		playInBackgroundView.setOnClickListener(this);
		
		currentTimeView = (TextView) this.findViewById(R.id.tv_current);
		durationView = (TextView) this.findViewById(R.id.tv_max);
		seekBar = (SeekBar) this.findViewById(R.id.sb_duration);
		seekBar.setProgress(0);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar v) {
				// After the drop: seek, resume position updates, send play and show the pause
				// button, whatever state playback had before.
				seekTo(v.getProgress());
				updatePosition = true;			
				sendMediaCommand("play");
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar v) {
				updatePosition = false;
			}
			
			@Override
			public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {			
			
			}
		});
		
		// Started at the end of initViews, so app must already be assigned; onCreate does that
		// before calling initViews.
		pollThread = new Thread(new Runnable() {
			@Override public void run() {
				// Falls back to 3000 only when there is no socket, in which case nothing is
				// restored; otherwise the current read timeout is saved.
				int timeout = 3000;
				if (app.getSocket() != null) {
					try {
						timeout = app.getSocket().getSoTimeout();
						// 500 ms applies to the drain and to the version probe's read; the saved
						// timeout is restored right after.
						app.getSocket().setSoTimeout(500);
						drainSocket();
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}	
			
				// getServerVersion returns 23 on no socket, an IOException or no version tag, so
				// these cases choose the tagged queries.
				newProtocol = getServerVersion() > 22;
			
				if (app.getSocket() != null) {
					try {
						app.getSocket().setSoTimeout(timeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}		
	
				while (!stopped) {
					try {
						// Each tick sleeps 950 ms, then each query can block up to the socket's
						// read timeout.
						Thread.sleep(950); 
						
						if (newProtocol) {
							try {
								// The query methods catch their own failures and return 0, which
								// the handler ignores because it only applies durations above 0.
								duration = getMediaDuration();
								uiHandler.sendEmptyMessage(2);
							} catch (Exception e) {
							
							}
						}else {
							try {
								duration = getDuration();
								uiHandler.sendEmptyMessage(2);
							} catch (Exception e) {
							
							}
						}
	
						// Position polling pauses during a drag; duration and volume still run.
						if (updatePosition) { 
							if (newProtocol) {
								try {
									// Besides the returned position, the reply may also refresh
									// volume and duration fields and post codes 1 and 2.
									currentPosition = getCurrentPosition();
									uiHandler.sendEmptyMessage(0);
								} catch (Exception e) {
								
								}
							} else {
								try {
									currentPosition = getCurrentPos(); 
									uiHandler.sendEmptyMessage(0);
								} catch (Exception e) { 
								
								}
							}
						}
	
						if (needsVolumeRefresh) {
							if (newProtocol) {
								try {
									String currentVolumes = getCurrentVolume();
									// Reply is "current/max", e.g. "7/15" gives volumeCurrent 7
									// and volumeMax 15; a missing "/" or non-number throws and
									// keeps the flag set.
									String[] volumes = currentVolumes.split("/");
									volumeCurrent = Integer.valueOf(volumes[0]);
									volumeMax = Integer.valueOf(volumes[1]);
									uiHandler.sendEmptyMessage(1);
									needsVolumeRefresh = false;
								} catch (Exception e) {
								
								}
							} else {
								try {
									String currentVolumes = getVolume();
									String[] volumes = currentVolumes.split("/");
									volumeCurrent = Integer.valueOf(volumes[0]);
									volumeMax = Integer.valueOf(volumes[1]);
									uiHandler.sendEmptyMessage(1);
									needsVolumeRefresh = false;
								} catch (Exception e) {
								
								}
							}
						}
					} catch (InterruptedException e1) {
						// An interrupted sleep is only logged; the loop keeps running until
						// stopped is set.
						e1.printStackTrace();
					}
				}
			}
		});

		pollThread.start();
		// First duration message is posted after 1 s, before the poll thread has necessarily
		// replied.
		uiHandler.sendEmptyMessageDelayed(2, 1000);
	}

	/**
	 * Sends a "serverinfo" request and scans one read of up to 1024 bytes for "version:" followed
	 * by digits.
	 */
	private int getServerVersion() {
		int version = 23;
	
		if (app.getSocket() != null) {
			try {
				String msg = "serverinfo\r\nserverinfo \r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
				
				byte[] buffer = new byte[1024];
				int len = app.getSocket().getInputStream().read(buffer);
				// at end of stream (-1) there is no reply, and the version stays 23
				String str = new String(buffer, 0, Math.max(len, 0));
				
				Pattern pattern = Pattern.compile("version:(\\d+)");
				Matcher match = pattern.matcher(str);
				if (match.find()) {
					version = Integer.valueOf(match.group(1));
				}
			} catch (IOException e) { }
		}
		
		return version;
	}
	
	/**
	 * Bare-value query: the reply must be a plain integer within 10 bytes; any failure, including
	 * a failed read or parse, returns 0.
	 */
	private int getCurrentPos() {
		String msg;
		int position = 0;
		
		if (app.getSocket() != null) {
			try {
				msg = "MediaControl\r\ngetCurrentPos \r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
		
				byte[] buffer = new byte[10];
				int len = 0;
				len = app.getSocket().getInputStream().read(buffer);
				String str = new String(buffer, 0, len);
				
				position = Integer.valueOf(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return position;
	}
	
	/**
	 * Example reply "CurrentPosition:65000 CurrentVolume:7/15 MediaDuration:180000" returns 65000,
	 * sets volume to 7/15 and duration to 180000, and posts 1 and 2. The position pattern accepts
	 * negatives such as -1 or -3; a reply without it returns 0.
	 */
	private int getCurrentPosition() {
		String msg;
		int position = 0;
		
		if (app.getSocket() != null) {
			try {
				msg = "MediaControl\r\ngetCurrentPosition \r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
				
				byte[] buffer = new byte[512];
				int byteCount = app.getSocket().getInputStream().read(buffer);
				String str = new String(buffer, 0, byteCount);
				
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher match =  pattern.matcher(str);
				if (match.find()) {
					position = Integer.valueOf(match.group(1));
				}
		
				Pattern pvolume = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				Matcher mvolume =  pvolume.matcher(str);
				if (mvolume.find()) {
					volumeCurrent = Integer.valueOf(mvolume.group(1));
					volumeMax = Integer.valueOf(mvolume.group(2));
					uiHandler.sendEmptyMessage(1);
				}
				
				Pattern durationPattern = Pattern.compile("MediaDuration:(\\d+)");
				Matcher durationMatch = durationPattern.matcher(str);
				if (durationMatch.find()) {
					duration = Integer.valueOf(durationMatch.group(1));
					uiHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		return position;
	}
	
	/**
	 * The local duration hides the field; the caller assigns the result and posts message 2.
	 */
	private int getDuration() {
		String msg;
		int duration = 0;
		
		if (app.getSocket() != null) {
			try {
				msg = "MediaControl\r\ngetDuration \r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
		
				byte[] buffer = new byte[10];
				int len = 0;
				len = app.getSocket().getInputStream().read(buffer);
				String str = new String(buffer, 0, len);
				
				duration = Integer.valueOf(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return duration;
	}

	/**
	 * Returns the MediaDuration tag (0 if absent) and, as side effects, updates currentPosition
	 * and volume fields when their tags appear.
	 */
	private int getMediaDuration() {
		String msg;
		int duration = 0;

		if (app.getSocket() != null) {
			try {
				msg = "MediaControl\r\ngetMediaDuration \r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
	
				byte[] buffer = new byte[1024];
				int len = app.getSocket().getInputStream().read(buffer);
				String str = new String(buffer, 0, len);
	
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher match = pattern.matcher(str);
				if (match.find()) {
					currentPosition = Integer.valueOf(match.group(1));
					uiHandler.sendEmptyMessage(0);
				}
	
				Pattern pvolume = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				Matcher mvolume = pvolume.matcher(str);
				if (mvolume.find()) {
					volumeCurrent = Integer.valueOf(mvolume.group(1));
					volumeMax = Integer.valueOf(mvolume.group(2));
					uiHandler.sendEmptyMessage(1);
				}
	
				Pattern durationPattern = Pattern.compile("MediaDuration:(\\d+)");
				Matcher durationMatch = durationPattern.matcher(str);
				if (durationMatch.find()) {
					duration = Integer.valueOf(durationMatch.group(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		return duration;
	}

	/**
	 * Runs on the main thread from a click or the -3 handler. Example with 3 files: index 2 wraps
	 * to 0, and index -1 moves to 0.
	 */
	private boolean playNext() {
		if (playlist != null && playlist.size() > 0) {
			currentIndex++;
			if (currentIndex >= playlist.size()) {
				currentIndex = 0;
			}
			File videoFile = playlist.get(currentIndex);
			openFile(videoFile);
			titleView.setText(videoFile.getName());
			currentTimeView.setText("00:00");
			durationView.setText("00:00");
			seekBar.setProgress(0);
			// Flagged so the poll thread fetches volume for the newly opened file.
			needsVolumeRefresh = true;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Wraps backwards: index 0 goes to size-1, and index -1 also ends at size-1 after dropping to
	 * -2.
	 */
	private boolean playPrevious() {
		if (playlist != null && playlist.size() > 0) {
			currentIndex--;
			if (currentIndex < 0) {
				currentIndex = playlist.size() - 1;
			}
			File videoFile = playlist.get(currentIndex);
			openFile(videoFile);
			titleView.setText(videoFile.getName());
			currentTimeView.setText("00:00");
			durationView.setText("00:00");
			seekBar.setProgress(0);
			needsVolumeRefresh = true;
			return true;
		} else {
			return false;
		}
	}
	
	// Reads and discards pending input until a read times out or the stream ends.
	void drainSocket() {
		// Any IOException, including a read timeout, ends the drain; the timeout is left at 500 ms
		// for the caller to restore.
		if (app.getSocket() != null) {
			byte[] b = new byte[1024];
			try {
				while (true) {
					app.getSocket().setSoTimeout(500);
					if (app.getSocket().getInputStream().read(b) == -1) {
						return;
					}
				}
			}
			catch (IOException e) {}
		}
	}
	
	/**
	 * Example: KEYCODE_VOLUME_UP (24) is sent as "KEYEVENT\r\n24\r\n\r\n", flushed right away.
	 */
	public void sendKeyEvent(int keyCode) {
		try {			
			Socket socket = app.getSocket();
			if (socket != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("KEYEVENT\r\n");
				sb.append(keyCode);
				sb.append("\r\n\r\n");
				
				OutputStream stream = socket.getOutputStream();
				String str = sb.toString();
				byte[] b= str.getBytes();
				stream.write(b);
				stream.flush();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}  
	}
	
	/**
	 * Bare-value query: returns at most 10 bytes of raw reply text, or "0/0" when there is no
	 * socket or the read fails.
	 */
	public String getVolume() {
		String msg;
		String data = "0/0";
		
		if (app.getSocket() != null) {
			try {
				msg = "MediaControl\r\ngetVolume \r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
				
				byte[] buffer = new byte[10];
				int len = app.getSocket().getInputStream().read(buffer);
				data = new String(buffer, 0, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}
	
	/**
	 * Returns the text after the CurrentVolume tag, e.g. "7/15"; without that tag the whole reply
	 * is returned and the caller's parse fails. Position and duration tags found in the same reply
	 * are applied too.
	 */
	public String getCurrentVolume() {
		String msg;
		String data = "0/0";
		
		if (app.getSocket() != null) {
			try {
				msg = "MediaControl\r\ngetCurrentVolume \r\n\r\n";
				app.getSocket().getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
				
				byte[] buffer = new byte[1024];
				int byteCount = app.getSocket().getInputStream().read(buffer);
				data = new String(buffer, 0, byteCount);
				
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher match =  pattern.matcher(data);
				if (match.find()) {
					currentPosition = Integer.valueOf(match.group(1));
					uiHandler.sendEmptyMessage(0);
				}
				
				Pattern durationPattern = Pattern.compile("MediaDuration:(\\d+)");
				Matcher durationMatch = durationPattern.matcher(data);
				if (durationMatch.find()) {
					duration = Integer.valueOf(durationMatch.group(1));
					uiHandler.sendEmptyMessage(2);
				}
				
				Pattern pvolume = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				Matcher mvolume =  pvolume.matcher(data);
				if (mvolume.find()) {
					data = mvolume.group(0).replace("CurrentVolume:", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return data; 
	}
	

	@Override
	public  void finish() {
		try {
			wifiLock.release();
		} catch (Exception e) {}
		
		if (!clickedBackground) {
			sendMediaCommand("finish");
		}	
		
		stopped = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (!clickedBackground) {
			sendMediaCommand("finish");
		}	
		stopped = true;
		
		super.finish();

		// Closes both streams and the socket kept by ContextApp, only when the launching intent
		// set "needCloseSocket".
		if (closeSocketOnFinish && app.getSocket() != null) {
			try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ibutn_pause: {
				sendMediaCommand("pause");
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
				vibrator.vibrate(100);
				break;
			}
			case R.id.ibutn_play: {
				sendMediaCommand("play");
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				vibrator.vibrate(100);
				break;
			}
			case R.id.ibutn_nextitem: {
				playNext();
				vibrator.vibrate(100);
				break;
			}
			case R.id.ibutn_lastitem: {
				playPrevious();
				vibrator.vibrate(100);
				break;
			}
			case R.id.ibutn_volup: {
				adjustVolume(true);
				vibrator.vibrate(100);
				break;
			}
			case R.id.ibutn_voldown: {
				adjustVolume(false);
				vibrator.vibrate(100);
				break;
			}
			case R.id.video_back:
			case R.id.ll_videoback: {				
				finish();
				break;
			}
			case R.id.playinbackground: {
				// Set before finish() so finish() omits the "finish" command.
				clickedBackground = true;
				Log.e("jsmith", "click playi background.........");
				finish();
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager wifiManager = ((WifiManager) getSystemService(Context.WIFI_SERVICE)); 
		wifiLock = wifiManager.createWifiLock("remote player video");
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		wifiLock.acquire();
		setContentView(R.layout.remoteplayer_video);
		app = (ContextApp) getApplication();
		File currentVideo = app.getFile();
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket", false);
		titleView = (TextView) findViewById(R.id.videotitle);
		if (currentVideo != null) {
			titleView.setText(currentVideo.getName());
		}
		initViews();
		playlist = MainActivity.sharedFiles;
		if (playlist != null) { 
			currentIndex = playlist.indexOf(currentVideo);
		}
		onlineVideo = getIntent().getBooleanExtra("online_video", false);
		if(onlineVideo){
			String title = getIntent().getStringExtra("Title");
			titleView.setText(title);
			// Online videos drop the playlist, so next/previous do nothing and a -3 report closes
			// the activity.
			playlist = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN); 
		 	return true;  
		} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP); 
			return true; 
		} else { 
			return super.onKeyDown(keyCode, event);
		} 
	}
}
