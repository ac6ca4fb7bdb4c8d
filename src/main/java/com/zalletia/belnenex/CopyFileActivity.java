/*
 * Shows the progress of a server-side copy of the file or folder named by the "saveFile" extra.
 * onCreate reads that path, shows its name and starts CopyProgressTask on a background thread. The
 * task asks the server for progress over the application's shared socket every half second, stores
 * the parsed percentage and name in fields, and posts numbered messages to the handler. The
 * handler then updates the bar and labels or shows a result toast on the main thread. Calling
 * finish() sets the volatile flag that ends the polling loop.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.wiselink.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class CopyFileActivity extends Activity {

	private ProgressBar progressBar;
	private TextView progressText;
	private TextView fileNameView;

	private String fileName;
	private ContextApp app;
	/**
	 * Written by the polling thread and read by the handler when it redraws.
	 */
	private int progress;
	private String response;
	private volatile boolean finished;

	private boolean isFile;
	@Override
	public void finish() {
		finished = true;
		super.finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		app = (ContextApp) getApplication();
		fileNameView = (TextView) findViewById(R.id.textview);
		progressText = (TextView) findViewById(R.id.textpro);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setMax(100);

		File path = new File(getIntent().getStringExtra("saveFile"));
		fileName = path.getName();
		if(path.exists()){
			fileNameView.setText(fileName);
		}else{
			finish();
		}
		// For a folder the reply also names the entry being copied, so the name label can change
		// during the copy.
		isFile = !path.isDirectory();

		new Thread(new CopyProgressTask()).start();
	}

	/**
	 * Created on the main thread, so the UI work below runs there. Code 1 redraws progress and
	 * code 2 also redraws the name. Codes 3, 4 and 5 show the done, error and no-space toasts.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressText.setText(progress + "%");
				progressBar.setProgress(progress);
				break;
			case 2:
				fileNameView.setText(fileName);
				progressText.setText(progress + "%");
				progressBar.setProgress(progress);
				break;
			case 3:
				Toast.makeText(CopyFileActivity.this, fileName
						+ getString(R.string.save_file)
						+ Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(CopyFileActivity.this, 
						getString(R.string.save_file) + fileName +getString(R.string.error), Toast.LENGTH_SHORT).show();
				break;
				
			case 5:
				Toast.makeText(CopyFileActivity.this, 
						fileName +getString(R.string.save_file)+getString(R.string.server_space), Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	// Polls the server for copy progress until the activity finishes
	private class CopyProgressTask implements Runnable {
		@Override
		public void run() {
			String[] parts;
			try {
				// Waits one second before the first request.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
		
			int initProgress = 0;

			int errorPolls = 0;
			int noSpacePolls = 0;
			int donePolls = 0;
			while (!finished) {
				try {
					Thread.sleep(500);
					response = queryCopyProgress();
					if (response.contains("getCopyProgress")) {
						// The reply is cut at the marker and split by CRLF: parts[1] is a name,
						// parts[2] the percentage and parts[3] a status. For example
						// "getCopyProgress\r\na.txt\r\n40\r\nT" gives a.txt, 40 and T.
						response = response.substring(response.indexOf("getCopyProgress"));
						parts = response.split("\r\n");
						progress = Integer.valueOf(parts[2]);
						if(isFile){
							// initProgress starts at 0 and only moves down, to a value at or below
							// itself. A reply of 0 therefore draws nothing, and a reply of 40
							// draws 40%.
							if (initProgress >= progress) {
								initProgress = progress;
							} else {
								handler.sendEmptyMessage(1);
							}
						}else{
							if(parts[1].equals(fileName)){
								if (initProgress >= progress) {
									initProgress = progress;
								} else {
									handler.sendEmptyMessage(1);
								}
							}else if(!parts[1].equals(fileName)&&!"".equals(fileName)){
								fileName = parts[1];
								if (initProgress >= progress) {
									initProgress = progress;
								} else {
									handler.sendEmptyMessage(2);
								}
								
							}
							
						}
						
					} else {
						// A reply without the marker is ignored. A null reply, or a number that
						// does not parse, throws into the outer catch and the loop polls again.
						continue;
					}
					// Each status needs three polls in a row. The counter is tested before it is
					// raised, so the third consecutive "E", "SD" or "T" (counter at 2) shows a
					// toast and finishes. Any other status resets that counter. This inner catch
					// also covers a reply with fewer than four lines.
					try {
						if(parts[3].equals("E")){
							if(errorPolls >=2){
								handler.sendEmptyMessage(4);
								finish();
							}
							errorPolls++;
						}else{
							errorPolls = 0;
						}
						if(parts[3].equals("SD")){
							if(noSpacePolls >=2){
								handler.sendEmptyMessage(5);
								finish();
							}
							noSpacePolls++;
						}else{
							noSpacePolls = 0;
						}
						if(parts[3].equals("T")){
							if(donePolls >=2){
								handler.sendEmptyMessage(3);
								finish();
							}
							donePolls++;
						}else{
							donePolls = 0;
						}
						
					} catch (Exception e) {
					}
				} catch (Exception e) {
					continue;
				}

			}
		}
	}

	/**
	 * Sends the copypos request and takes a single read of up to 1024 bytes as the whole reply.
	 * Returns null when the application holds no socket.
	 */
	private String queryCopyProgress() throws IOException {
		String copy = null;
		Socket socket = app.getSocket();
		if (socket != null) {
			String authSession = "CopyControl\r\ncopypos \r\n\r\n";
			OutputStream outputStream = socket.getOutputStream();
			outputStream.write(authSession.getBytes());
			outputStream.flush();

			byte bs[] = new byte[1024];
			int readCount = socket.getInputStream().read(bs);
			copy = new String(bs, 0, readCount);
		}
		return copy;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key only adds a toast. Default handling still runs after it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(this, getString(R.string.interrupt),
					Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}
}
