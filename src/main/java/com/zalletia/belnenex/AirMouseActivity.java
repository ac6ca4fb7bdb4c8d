/*
 * Turns the device into a pointer for a remote screen, reached through RemoteClient and the socket
 * held by ContextApp. Gyroscope events move a cursor clamped to the remote screen size, while
 * accelerometer events send averaged tilt values. Once any gyroscope event arrives, accelerometer
 * events are ignored. Touches on the pad add press and release states, and buttons send home or
 * back keys or open KeyboardActivity. Started from the launcher, it first runs a device finder and
 * connects on its result; otherwise it uses the existing socket. Mouse mode is enabled on resume
 * and disabled on pause and finish.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteClient;
import com.zalletia.wiselink.R;
import com.belnenex.net.ResponseThread;
import com.belnenex.net.SensorPacket;
import com.belnenex.net.UdpPacket;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AirMouseActivity extends Activity implements SensorEventListener, View.OnTouchListener{
    /**
     * Static, so it is shared by every instance; loaded from preferences in onCreate. It is the
     * accelerometer change threshold, the gyroscope divisor (times 100) and the gyroscope send
     * interval in ms (times 100); 0.12 gives 0.12, 12 and 12 ms.
     */
    private static float mouseFactor = 0.12f;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * -1 means no previous reading, so the first accelerometer event only records a baseline.
     */
    private float lastX = -1, lastY = -1, lastZ = -1;
    private Vibrator vibrator;
    /**
     * The index advances before each write, so the ring of 10 samples starts filling at slot 1 and
     * wraps from 9 to 0.
     */
    private int samplesIndex = 0;
    private float[] samplesX = new float[10], samplesY=new float[10], samplesZ = new float[10];
    /**
     * Set by the first gyroscope event; from then on the accelerometer path returns early and the
     * touch pad uses the gyroscope branch.
     */
    boolean gyroActive = false; 
    private Sensor gyroscope ;
    /**
     * Last touch action, or -1 for none; it is sent along with each sensor update.
     */
    private volatile int touchState = -1;
    private ImageButton calibrateButton, homeButton, backButton, keyboardButton;
    private long lastSendTime = -1L;
    private ResponseThread keyListenerSocket;
    private SeekBar factorSeekBar;
    private TextView tipText;
    RemoteClient remote = null;
    private ImageView touchPad; 
    /**
     * Defaults used until the screen size query replaces them.
     */
    private float screenWidth=1280, screenHeight=720;
    private Thread screenSizeQuery;
    private float deltaX=0, deltaY=0, cursorX = 0, cursorY = 0;
    /**
     * Sorts a copy, drops the two lowest and two highest values and averages the rest, so the
     * array needs more than 4 entries. For samples 1..10 it sums 3..8 = 33 and returns 33/6 = 5.5.
     */
    private float trimmedMean(float[] sample){
    	float each = 0, average = 0;
    	int size = sample.length;
    	// Sorting a clone keeps the ring buffer's own order untouched.
    	float[] copy = sample.clone();
    	Arrays.sort(copy);
    	for(int n=2;n<copy.length-2;n++){
    		each+=copy[n];
    	}
    	average = each/(size-4);
    	return average;
    }
    private void saveFactor(float factor){
    	final SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	// Uses the same key that loadFactor reads; commit writes synchronously and runs on every
    	// seek bar change.
    	pref.edit().putFloat("DELTA_ACCELEROMETER", factor).commit();
    }
    private float loadFactor(){
    	final SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	// 0.06 is returned until a value has been saved.
    	return pref.getFloat("DELTA_ACCELEROMETER", 0.06f);
    }
    
    /**
     * Either sensor is null on hardware without it; onResume registers only the non-null ones.
     */
    private void initSensors(){
    	gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    	accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	gyroActive = false;
    }
    
    /**
     * Created with the activity on the UI thread, so posted runnables run there.
     */
    private Handler handler = new Handler();
    private ContextApp app;

    private void resetCursorCenter(){
    	cursorX = screenWidth/2;
    	cursorY = screenHeight/2;
    }
    /**
     * Listens for UDP packets on port 12305; each packet's key code is handed to the UI thread
     * through the handler before any activity is started or finished.
     */
    void startKeyListener(){
    	keyListenerSocket = new ResponseThread(12305, "keyBoardListenerSocket");
    	keyListenerSocket.setListener(new ResponseThread.PacketListener() { 
			@Override
			public void onPacket(UdpPacket packet) {
				SensorPacket sensorPacket = new SensorPacket(packet); 
				final int value = sensorPacket.getKeyCode();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 1536 asks for the keyboard, any other code closes it
						if(value == 1536){
							launchActivity(KeyboardActivity.class);
						}else if(KeyboardActivity.instance != null){
							KeyboardActivity.instance.finish();
							KeyboardActivity.instance = null;
						}
					}
				});
			}
		});
    	keyListenerSocket.start();
    }
    protected void launchActivity(Class<?> clazz){
        Intent intent = new Intent(this, clazz);
        // CLEAR_TOP closes activities above an existing instance of the target instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public boolean isNumeric(String str){
        // Matches only strings made wholly of digits; a zero-length string also matches.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
     }
    
    @Override
    public void finish() {
    	// Mouse mode is switched off before and after a 100 ms pause, with the key listener
    	// stopped in between.
    	remote.sendMouseEnable(0);
    	if(keyListenerSocket != null){
    		keyListenerSocket.stop();
    	}
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	remote.sendMouseEnable(0);
    	
		// Only a launcher start opened the connection in onActivityResult, so only it waits a
		// further 500 ms and then clears the application's socket and file.
		if(getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_MAIN)){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			app.replaceSocket(null, null, 0);
			app.setFile((File) null);
		}
		super.finish();
	}
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 20 matches the finder started in onCreate; a cancelled pick closes this
		// screen.
		if(requestCode == 20 && resultCode==RESULT_OK){
    		// The port falls back to 2012 when the finder sets none.
    		int devicePort = data.getIntExtra("devicePort", 2012);
    		String deviceIp = data.getStringExtra("deviceIp");
			Socket oldSocket = app.getSocket();
   		    if(oldSocket != null){
   		    	try {
   		    		// The output stream, input stream and socket are closed in separate try
   		    		// blocks, so one failure does not skip the others.
   		    		oldSocket.getOutputStream().close();
   		    	} catch (Exception e1) {
   		    		e1.printStackTrace();
   		    	}
   		    	try {
   		    		oldSocket.getInputStream().close();
   		    	} catch (Exception e) {
   		    		e.printStackTrace();
   		    	}
   		    	try {
   		    		oldSocket.close();
   		    	} catch (Exception e) {
   		    		e.printStackTrace();
   		    	}
   		    }
   		    if(!TextUtils.isEmpty(deviceIp)){
   		    	// The connect runs off the UI thread, where the platform allows no network. It can
   		    	// take up to 3 s; a timeout leaves the old, now closed, connection in place.
   		    	new Thread(){
   		    		public void run() {
		   		    	try {
		   		    		Socket socket = new Socket();
		   		    		socket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 3000 );
		   		    		// Bounds each blocking read, including the screen size reply, to 6.5
		   		    		// s.
		   		    		socket.setSoTimeout(6500);
							app.replaceSocket(socket, deviceIp, devicePort);
							// The client is rebuilt after replaceSocket and before mouse mode is
							// enabled and the screen size is queried.
							remote = new RemoteClient(app);
							remote.sendMouseEnable(1);
							screenSizeQuery.start();
						}catch (UnknownHostException e) {
							e.printStackTrace();
						} catch(SocketTimeoutException e1){
						}catch (IOException e) {
							e.printStackTrace();
						}
   		    		}
   		    	}.start();
   		    }
 		}else if(requestCode == 20 && resultCode == RESULT_CANCELED){
 			finish();
 		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    public void onClickClose(View v){
    	finish();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.airmouse);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (ContextApp)getApplication();
        remote = new RemoteClient(app);
        
		// From the launcher no device is known yet, so a finder is started for a result and the
		// flow resumes in onActivityResult.
		if(getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_MAIN)){
			final Intent finderIntent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
			// setClass makes the intent explicit, so FindDeviceActivity receives it whatever the
			// action string is.
			finderIntent.setClass(this, FindDeviceActivity.class);
			startActivityForResult(finderIntent, 20);
		}
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        initSensors();
		touchPad = (ImageView) findViewById(R.id.full_touchPad_mouse);
        touchPad.setOnTouchListener(this);
        
        calibrateButton = (ImageButton) findViewById(R.id.calibrate);
        calibrateButton.setOnTouchListener(this);
        homeButton = (ImageButton)findViewById(R.id.home);
        homeButton.setOnTouchListener(this);
        backButton = (ImageButton)findViewById(R.id.back);
        backButton.setOnTouchListener(this);
        keyboardButton = (ImageButton)findViewById(R.id.keyboard);
        keyboardButton.setOnTouchListener(this);
        tipText = (TextView) findViewById(R.id.tiptext);
        mouseFactor = loadFactor();
		// The displayed value is twice the factor: 0.06 shows as 0.12.
		tipText.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), mouseFactor*2));
		factorSeekBar = (SeekBar) findViewById(R.id.seekfactor);
		// Progress is the factor times 100 (0.06 gives 6). The listener is attached afterwards, so
		// this initial value is not saved again.
		factorSeekBar.setProgress((int)(mouseFactor*100));
		factorSeekBar.setThumb(null);
		factorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 gives a factor of 0; the gyroscope path raises it to 0.01 before
				// dividing by it.
				mouseFactor = progress * 1.0f / 100;
				tipText.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), mouseFactor*2));
				saveFactor(mouseFactor);
			}
		});
		SeekBar volumeSeekBar = (SeekBar) findViewById(R.id.vol_progresss);
		volumeSeekBar.setThumb(null);
		volumeSeekBar.setProgress(NewRemoteMainActivity.volume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Volume is sent only when the drag ends, not on each step.
				remote.sendVolume(seekBar.getProgress());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
		// Reads the screen size off the UI thread. Failure keeps the 1280x720 default. From the
		// launcher it runs once the picked device is connected.
		screenSizeQuery = new Thread(){
			public void run() {
				Socket socket = null;
				try {
					socket = app.getSocket();
					if(socket != null){
						// ask the device for its screen size
						socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
						socket.getOutputStream().flush();
						byte[] buf = new byte[64];
						int read = socket.getInputStream().read(buf);
						if(read > 0){
							// The whole 64-byte buffer is decoded, trailing bytes included; split
							// on CRLF, the first two parts are width and height. A reply of 1920
							// and 1080 sets the cursor centre to 960, 540.
							String res = new String(buf);
							String[] size = res.split("\r\n");
							try{
								// Only the width is checked; a bad height makes parseInt throw,
								// which the catch absorbs.
								if(isNumeric(size[0])){
									screenWidth = Integer.parseInt(size[0]);
									screenHeight = Integer.parseInt(size[1]);
									resetCursorCenter();
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		};
		// Without the launcher action the existing connection is used, so the query starts at
		// once.
		if(getIntent().getAction()==null || !getIntent().getAction().equals(Intent.ACTION_MAIN)){
			screenSizeQuery.start();
		}
		startKeyListener();
		
        
		super.onCreate(savedInstanceState);
	}
    @Override
    protected void onPause() {
    	// Stops all sensor updates for this listener while the screen is hidden.
    	sensorManager.unregisterListener(this);
    	remote.sendMouseEnable(0);
    	super.onPause();
    }
    @Override
    protected void onResume() {
    	if(accelerometer!=null){
    		// SENSOR_DELAY_FASTEST delivers events as fast as the hardware allows; sends are
    		// throttled in onSensorChanged.
    		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    	}
    	if(gyroscope != null){
    		sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
    	}
    	remote.sendMouseEnable(1);
    	super.onResume();
    }
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
			// Rotation about z drives X and about x drives Y, scaled by 30, truncated and negated:
			// z = 0.5 gives -15, which moves cursorX by -1.25 with factor 0.12.
			float newDeltaX = -(int)(event.values[2] * 30);
			float newDeltaY = -(int)(event.values[0] * 30);
			gyroActive = true;
			// Identical consecutive readings leave the cursor where it is.
			if(newDeltaX != deltaX || newDeltaY != deltaY ){
				if(mouseFactor <=0){
					mouseFactor = 0.01f;
				}
				deltaX = newDeltaX;
				deltaY = newDeltaY;
				cursorX += (deltaX/(mouseFactor*100));
				cursorY += (deltaY/(mouseFactor*100));
				if(cursorX > screenWidth){
					cursorX = screenWidth;
				}else if(cursorX<0){
					cursorX = 0;
				}
				if(cursorY > screenHeight){
					cursorY = screenHeight;
				}else if(cursorY<0){
					cursorY = 0;
				}
			}
			// Sends at most once per factor*100 ms, even when the cursor did not move, so
			// touchState still reaches the device.
			if(System.currentTimeMillis() - lastSendTime> mouseFactor*100){
				lastSendTime = System.currentTimeMillis();				
				remote.sendGyroscope(cursorX, cursorY, touchState);
			}
		}else{
			if(gyroActive){
				return;
			}
			long curTime;
			float curX, curY;
			int deltaI = 0;
			float[] v = event.values;
			
			if (samplesIndex == 9) {    
				samplesIndex = 0;
			} else {
				samplesIndex++;
			}
			samplesX[samplesIndex] = -v[0];
			samplesY[samplesIndex] = -v[1];
			samplesZ[samplesIndex] = -v[2];
			
			curX = -v[0];
			curY = -v[1];
			if (lastX != -1 && lastY != -1) {
				// lastX changes only when the threshold is crossed, so slow drift builds up until
				// it exceeds the factor.
				if (Math.abs(curX - lastX) > mouseFactor) {
					lastX = curX;
					deltaI = 1;
				}

				if (Math.abs(curY - lastY) > mouseFactor) {
					lastY = curY;
					deltaI = 1;
				}
				if (deltaI != 0) {
					curTime = System.currentTimeMillis();
					// Allows at most one send per millisecond; Z samples are collected but not
					// sent.
					if (curTime > lastSendTime) {
						lastSendTime = curTime;
						if (remote != null) {
							remote.sendAirMouse(trimmedMean(samplesX), trimmedMean(samplesY), touchState);
						}
					}
				}
			} else {
				lastX = curX;
				lastY = curY;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.full_touchPad_mouse:
			if(gyroActive){
				// Gyroscope mode: press and release are sent at once with the current cursor and
				// then cleared; moves mark ACTION_MOVE for the next sensor send.
				touchState = event.getAction();
				if(event.getAction() == MotionEvent.ACTION_UP){
					remote.sendGyroscope(cursorX, cursorY, MotionEvent.ACTION_UP);
					touchState = -1;
					vibrator.vibrate(100);
				}else if(event.getAction()==MotionEvent.ACTION_DOWN){
					remote.sendGyroscope(cursorX, cursorY, MotionEvent.ACTION_DOWN);
					touchState = -1;
				}else {
					touchState = MotionEvent.ACTION_MOVE;
				}
			}else{
				if(event.getAction() == MotionEvent.ACTION_UP){
					remote.sendAirMouse(trimmedMean(samplesX), trimmedMean(samplesY), MotionEvent.ACTION_UP);
					touchState = -1;
					vibrator.vibrate(100);
				}else if(event.getAction()==MotionEvent.ACTION_DOWN){
					remote.sendAirMouse(trimmedMean(samplesX), trimmedMean(samplesY), MotionEvent.ACTION_DOWN);
				}else {
					touchState = MotionEvent.ACTION_MOVE;
				}
				// In tilt mode a press or move is kept as the raw action; a release stays cleared.
				if(event.getAction() != MotionEvent.ACTION_UP){
					touchState = event.getAction();
				}
			}
			// Consuming the pad's events keeps the rest of the gesture coming here.
			return true;
		case R.id.calibrate:
			// Calibrate, home and back act on release only. Returning false on other actions lets
			// the button's own touch handling take the press, so the release still reaches this
			// listener.
			if(event.getAction()==MotionEvent.ACTION_UP){
				resetCursorCenter();
			}else{
				return false;
			}
			break;
		case R.id.home:
			if(event.getAction() == MotionEvent.ACTION_UP){
				remote.sendKey(KeyEvent.KEYCODE_HOME);
			}else{
				return false;
			}
			break;
		case R.id.back:
			if(event.getAction() == MotionEvent.ACTION_UP){
				remote.sendKey(KeyEvent.KEYCODE_BACK);
			}else{
				return false;
			}
			break;
		case R.id.keyboard:
			if(event.getAction()== MotionEvent.ACTION_UP){
				// Starts the keyboard without the CLEAR_TOP flag that launchActivity adds.
				startActivity(new Intent(this, KeyboardActivity.class));
			}
			return false;
		default:
			return false;
		}
		// Only calibrate, home and back releases reach this vibration; the keyboard and pad cases
		// return earlier.
		vibrator.vibrate(100);
		return false;
	}
}
