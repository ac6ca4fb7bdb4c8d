/*
 * Drives a TV remote screen with four tabs (mouse pad, slide pad, keys, app grid) and forwards
 * touch, key, volume and app choices to the TV through one shared RemoteClient. onCreate reads
 * preferences, wires the views, starts a ResponseThread built with 12305 whose packets open or
 * close KeyboardActivity on the UI thread, then selects the mouse tab. Every tab switch calls
 * hideAllPanels first, so one layout and one tab stay selected. The mouse and slide tabs also set
 * the client's mode. The app list lives in AppsInfoCache, is filled asynchronously by loadApps,
 * and is shown both in the layout's grid and in the picker dialog through the shared
 * AppListAdapter.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zalletia.escreen.log.Logger;
import com.zalletia.belnenex.AirMouseActivity;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.AutoResizeTextButton;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.zalletia.belnenex.tvremote.widget.RemoteKeyCodes;
import com.zalletia.wiselink.R;
import com.belnenex.net.ResponseThread;
import com.belnenex.net.SensorPacket;
import com.belnenex.net.UdpPacket;

public class NewRemoteMainActivity extends Activity implements OnClickListener,OnLongClickListener ,
							OnItemClickListener,OnItemLongClickListener, OnSeekBarChangeListener,TouchPadHandler.TouchListener,KeyCodeButton.KeyCodeListener{
	private ContextApp app;
	/**
	 * Every outbound command goes through this client. It is created in initPreferences, which
	 * must run before initViews because the TouchPadHandlers are built with it there.
	 */
	private RemoteClient controller;
	
	/* controllers*/
	private KeyCodeButton keyboardButton;
	private KeyCodeButton airMouseButton;
	private AutoResizeTextButton userDefineButton1;
	private AutoResizeTextButton userDefineButton2;
	private Button closeButton;
	private Button refreshButton;
	private SeekBar volumeSeekBar;
	private TextView mouseTab;
	private TextView slideTab;
	private TextView keyTab;
	private TextView appTab;
	private ImageView bottomPanel;
	private ImageView rightPanel;
	private ImageView touchPad;
	private ImageView slidePad;
	private ViewGroup mouseLayout;
	private ViewGroup slideLayout;
	private ViewGroup keysLayout;
	private ViewGroup appsLayout;
	private ViewGroup bottomLayout;
	private ViewGroup rightLayout;
	private ProgressBar loadingProgress;
	
	private GridView appGrid;
	private AppListAdapter appAdapter;
	private Vibrator vibrator;
	/**
	 * Static, so the level carries over to later instances of this activity. onKeyDown keeps it
	 * within 0..30, and the seek bar sets it from its progress.
	 */
	public static int volume = 10;
	
	private AlertDialog appsDialog;
	/**
	 * Grid positions in both click handlers index appLoader.apps directly, so the list and the
	 * adapter's items must stay in step.
	 */
	private AppsInfoCache appLoader = new AppsInfoCache();
	
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * listener thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	
	private ResponseThread keySocketServer;
	
	private SharedPreferences prefs;
	
	/**
	 * Package names of the two user-defined buttons; an empty string means the button has no app
	 * assigned yet.
	 */
	private String userKey0;
	private String userKey1;
	
	private final String userKey0Pref = "user_key0";
	private final String userKey1Pref = "user_key1";
	private final String appName0Pref = "APP_NAME0";
	private final String appName1Pref = "APP_NAME1";
	
	/**
	 * Tells the cached picker dialog which button its shared item listener fills. It is set on
	 * every showAppPicker call because the dialog is built only once.
	 */
	private boolean selectingUserKey0 = false;
	private String appName0 = "";
	private String appName1 = "";
	
	/**
	 * End point of the previous trail segment, so each move event draws only from there to the new
	 * touch position.
	 */
	private float lastTouchX = 0;
	private float lastTouchY = 0;
	
	/**
	 * Blocks overlapping loads. It is cleared only inside the completion callback, so until
	 * onComplete arrives every further loadApps call returns at once.
	 */
	private boolean appsLoading = false;

	/**
	 * Returns null for an empty array without calling BitmapFactory.
	 */
	private Bitmap decodeIcon(byte[] iconData) {
		Bitmap res = null;
		if(iconData.length != 0)
	        res = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);			
		
		return res;
	}
	
	/**
	 * On "yes" it sends the uninstall, drops the cached list via deleteIpCache and goes back to
	 * the mouse tab through onClick, which hides the apps layout.
	 */
	private void showUninstallDialog(byte[] icon, String label,  final String packageName) {
		BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), decodeIcon(icon));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		        
		builder.setIcon(iconDrawable)
			.setTitle(label)
			.setMessage(String.format(getString(R.string.uninstall_tip), label))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.cancel();
		        	controller.sendUninstall(packageName);
		        	appLoader.deleteIpCache();
		        	
		        	NewRemoteMainActivity.this.onClick(mouseTab);
		        }
	         })
	         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.cancel();
		        }
	         });
		builder.create().show();
	}
	
	protected void startActivityClearTop(Class<?> cls){
		Intent intent = new Intent(this, cls);
		// With CLEAR_TOP, if the target activity is already in the task, the activities above it
		// are finished instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Missing preferences come back as empty strings, which the rest of the class reads as "no app
	 * assigned". initViews reads appName0/1, so this must run first.
	 */
	void initPreferences() {
		app = (ContextApp)getApplication();
		controller = new RemoteClient(app);
		
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        userKey0 = prefs.getString(userKey0Pref, "");
        userKey1 = prefs.getString(userKey1Pref, "");
        appName0 = prefs.getString(appName0Pref,"");
        appName1 = prefs.getString(appName1Pref,"");	
	}
	
	void addRippleView(MotionEvent event, final ViewGroup parent) {
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Offsets the image by 15 px on each axis from the touch point; a touch at (100, 40)
			// puts the ball's top-left corner at (85, 25).
			params.leftMargin = (int)event.getX() - 15;
			params.topMargin = (int)event.getY() - 15;
			
			final ImageView ball = new ImageView(NewRemoteMainActivity.this);
			ball.setImageResource(R.drawable.touch_ball);

			ball.setLayoutParams(params);
			parent.addView(ball);

			Animation alphaAnim = AnimationUtils.loadAnimation(this, R.anim.alpha);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The view is hidden, then removed from its parent after this draw pass.
					ball.setVisibility(View.GONE);
					ball.clearAnimation();
					parent.post(new Runnable() {
						public void run() {
							parent.removeView(ball);
						}
					});
				}
			});
			
			ball.startAnimation(alphaAnim);	
	}	
	
	/**
	 * The dialog is built lazily on the first call and reused afterwards. Its grid shares
	 * appAdapter, so it shows whatever the last loadApps delivered.
	 */
	void showAppPicker(boolean isUserKey0) {
		selectingUserKey0 = isUserKey0;
		
		if(appsDialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
	        View layout = inflater.inflate(R.layout.apps_layout, null);
	        
	        ProgressBar appsProgress = (ProgressBar)layout.findViewById(R.id.loadingProgress);
	        appsProgress.setVisibility(View.GONE);
	        
	        // A local grid from the inflated dialog layout, separate from the appGrid field in the
	        // main layout.
	        GridView appGrid = (GridView) layout.findViewById(R.id.appView);
			appGrid.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Logger.error("onItemClick " + appLoader.apps.get(position).packageName);
					
					String prefPackage;
					String prefLabel;

					// The package name is what sendStartApp later receives. The label is what the
					// button shows and what goes under APP_NAME0/1, and initViews restores the
					// button text from it.
					String appPackage = appLoader.apps.get(position).packageName;
					String appLabel = appLoader.apps.get(position).label;

					if(selectingUserKey0) {
						prefPackage = userKey0Pref;
						prefLabel = appName0Pref;
						userKey0 = appPackage;
						userDefineButton1.setText(appLabel);
						Logger.error("mUserKey0 " + userKey0);
					} else {
						prefPackage = userKey1Pref;
						prefLabel = appName1Pref;
						userKey1 = appPackage;		
						userDefineButton2.setText(appLabel);
						Logger.error("mUserKey1 " + userKey1);
					}
					
					// Package and label are written together, so after a restart initPreferences
					// restores both the launch target and the button text.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(prefPackage, appPackage);
					editor.putString(prefLabel, appLabel);
			        editor.commit();

					appsDialog.dismiss();
				}
			});
			
			Button refreshButton = (Button) layout.findViewById(R.id.refresh);
			// The dialog hides its own refresh button and shows only close.
			refreshButton.setVisibility(Button.GONE);
			
			Button closeButton = (Button) layout.findViewById(R.id.app_close);
			closeButton.setVisibility(Button.VISIBLE);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					appsDialog.dismiss();
				}
			});
			
	        appGrid.setAdapter(appAdapter);
	        
	        builder.setView(layout);
	        
	        appsDialog = builder.create();
		}
		appsDialog.show();
	}
	
	/**
	 * Binds the views and routes most clicks to this activity's onClick. The touch listeners below
	 * use controller, so initPreferences must have run.
	 */
	void initViews() {
		/* controllers*/
		mouseLayout = (ViewGroup)findViewById(R.id.mouse_id);
		slideLayout = (ViewGroup)findViewById(R.id.slide_id);
		keysLayout = (ViewGroup)findViewById(R.id.keys_id);
		appsLayout = (ViewGroup)findViewById(R.id.apps_id);
		bottomLayout = (ViewGroup)findViewById(R.id.bottom_layout);
		rightLayout = (ViewGroup)findViewById(R.id.right_layout);
		
		keyboardButton = (KeyCodeButton)findViewById(R.id.button_keyboard);
		airMouseButton = (KeyCodeButton)findViewById(R.id.button_airmouse);
		
		userDefineButton1 = (AutoResizeTextButton)findViewById(R.id.keybutton_userdefine01);
		userDefineButton2 = (AutoResizeTextButton)findViewById(R.id.keybutton_userdefine02);
		userDefineButton1.setMinTextSize(12f);
		userDefineButton1.resetTextSize();
		userDefineButton2.setMinTextSize(12f);
		userDefineButton2.resetTextSize();

		closeButton = (Button)findViewById(R.id.close);
		refreshButton = (Button)findViewById(R.id.refresh);
		
		mouseTab = (TextView)findViewById(R.id.shubiao);
		slideTab = (TextView)findViewById(R.id.chumo);
		keyTab = (TextView)findViewById(R.id.anjian);
		appTab = (TextView)findViewById(R.id.app);
		
		rightPanel = (ImageView) findViewById(R.id.right_panel);
		bottomPanel = (ImageView)findViewById(R.id.bottom_panel);
		bottomPanel.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int width = bottomPanel.getWidth();
				int height = bottomPanel.getHeight();
				
				// The scale is recomputed on every event because the same controller also serves
				// the touch and slide pads, with other sizes and factors set in onMotionEvent.
				controller.setScaleFromSize(1f, 1f, width, height);
				// 0: horizontal strip along the bottom
				controller.sendSlide(event, 0);
				
				drawBottomTrail(event);
				return true;
			}
			
		});
		
		rightPanel.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int width = rightPanel.getWidth();
				int height = rightPanel.getHeight();
				
				controller.setScaleFromSize(1f, 1f, width, height);
				// 1: vertical strip on the right
				controller.sendSlide(event, 1);
				
				drawRightTrail(event);				
				return true;
			}
		});
		
		keyboardButton.setOnClickListener(this);		
		airMouseButton.setOnClickListener(this);
		
		userDefineButton1.setOnClickListener(this);
		userDefineButton1.setOnLongClickListener(this);
		userDefineButton2.setOnClickListener(this);
		userDefineButton2.setOnLongClickListener(this);
		
		closeButton.setOnClickListener(this);	
		refreshButton.setOnClickListener(this);
		
		mouseTab.setOnClickListener(this);
		slideTab.setOnClickListener(this);
		keyTab.setOnClickListener(this);
		appTab.setOnClickListener(this);
		
		volumeSeekBar = (SeekBar)findViewById(R.id.vol_progresss);
		// Removes the thumb drawable. Progress starts from the static volume, so a re-created
		// screen shows the last level.
		volumeSeekBar.setThumb(null);
		volumeSeekBar.setProgress(volume);
		volumeSeekBar.setOnSeekBarChangeListener(this);

		/* Mouse Layout */
		touchPad = (ImageView)findViewById(R.id.touch_pad);
		// Both pad handlers call back into onMotionEvent, which works out from the visible layout
		// which pad was touched.
		TouchPadHandler touchHandler = new TouchPadHandler(touchPad, controller);
		touchHandler.setMotionListener(this);
		

		slidePad = (ImageView)findViewById(R.id.slide_pad);	
		touchHandler = new TouchPadHandler(slidePad, controller);
		touchHandler.setMotionListener(this);
		
		
		// The main grid uses this activity for clicks: a tap launches the app and a long press may
		// offer uninstall.
		appGrid = (GridView) findViewById(R.id.appView);
		loadingProgress = (ProgressBar)findViewById(R.id.loadingProgress);
		
		appAdapter = new AppListAdapter(appLoader, this);
        appGrid.setAdapter(appAdapter);
        appGrid.setOnItemClickListener(this);
        appGrid.setOnItemLongClickListener(this);
        
		// An empty stored app name shows the default label. A non-empty one shows the stored
		// name.
		if(appName0.length() < 1) {
			userDefineButton1.setText(getString(R.string.user_define));
		} else {
			userDefineButton1.setText(appName0);
		}
		
		if(appName1.length() < 1) {
			userDefineButton2.setText(getString(R.string.user_define));
		}else {
			userDefineButton2.setText(appName1);
		}
	}
	
	void startKeyboardListener() {
		// The listener runs off the UI thread; onPacket only reads the key code and posts the
		// activity work to handler.
		keySocketServer = new ResponseThread(12305, "keyBoardListenerSocket");
		keySocketServer.setListener(new ResponseThread.PacketListener(){
			@Override
			public void onPacket(UdpPacket packet) {
				SensorPacket sensorPacket = new SensorPacket(packet);
				final int keyCode = sensorPacket.getKeyCode();
				handler.post(new Runnable(){
					@Override
							public void run() {
								// 1536 asks for the keyboard screen, anything else closes it
								if(keyCode == 1536){
									startActivityClearTop(KeyboardActivity.class);
								}else{
									// Clears the static instance after finishing it, so a later
									// close packet does nothing.
									if(KeyboardActivity.instance != null){
										KeyboardActivity.instance.finish();
										KeyboardActivity.instance = null;
									}
								}
					}
				});
			}
		});
		keySocketServer.start();
	}
	
	/**
	 * Order matters: preferences create controller, views need controller, and onClick(mouseTab)
	 * needs both views and controller to select the first panel and set mode 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_layout);
		
		initPreferences();
		initViews();
		
		startKeyboardListener();
		
		onClick(mouseTab);
	}
	
	/**
	 * The app loader and the key listener are stopped here, and again in onDestroy for a destroy
	 * without finish.
	 */
	public void finish(){
		super.finish();
		appLoader.stop();
		if(keySocketServer != null)
			keySocketServer.stop();
	}

	@Override
	protected void onDestroy() {
		appLoader.stop();
		if(keySocketServer != null)
			keySocketServer.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Chooses the scale and the ripple parent from whichever pad layout is visible. Mouse mode
	 * uses a 1.5 factor and draws its ripple in rightLayout. If neither pad layout is visible, it
	 * returns with no ripple and no scale change.
	 */
	@Override
	public void onMotionEvent(MotionEvent event) {
		ViewGroup parent = null;
		if(mouseLayout.getVisibility() == View.VISIBLE) {
			int width = touchPad.getWidth();
			int height = touchPad.getHeight();
			controller.setScaleFromSize(1.5f, 1.5f, width, height);
			
			parent = rightLayout;
		} else if(slideLayout.getVisibility() == View.VISIBLE) {
			int width = slidePad.getWidth();
			int height = slidePad.getHeight();
			controller.setScaleFromSize(1f, 1f, width, height);
			
			parent = slideLayout;	
		} else {
			return;
		}
		
		addRippleView(event, parent);
	}

	/**
	 * Dispatches on view id. A user-defined button with no package assigned opens the picker and
	 * starts a load; otherwise it asks the TV to start the stored package.
	 */
	@Override
	public void onClick(View v) {
		Class<?> desiredClass = null;
		switch (v.getId()) {
		case R.id.button_keyboard:{
			desiredClass = KeyboardActivity.class;
			startActivityClearTop(desiredClass);
			
			vibrator.vibrate(100);
		} break;
			

		case R.id.button_airmouse:{
			desiredClass = AirMouseActivity.class;
			startActivityClearTop(desiredClass);
			
			vibrator.vibrate(100);
		}break;
			

		case R.id.shubiao: {
			hideAllPanels();
			mouseLayout.setVisibility(View.VISIBLE);
			mouseTab.setSelected(true);
			// 0: mouse mode
			controller.setMode(0);
		} break;

		case R.id.chumo: {
			hideAllPanels();
			slideLayout.setVisibility(View.VISIBLE);
			slideTab.setSelected(true);
			// 1: slide mode
			controller.setMode(1);
		} break;

		case R.id.anjian: {
			hideAllPanels();
			keysLayout.setVisibility(View.VISIBLE);
			keyTab.setSelected(true);
		} break;

		case R.id.app: {
			hideAllPanels();
			appsLayout.setVisibility(View.VISIBLE);
			appTab.setSelected(true);
			
			// The tab passes true and the refresh button passes false; loadApps hands the flag to
			// loadAppsInfo unchanged.
			loadApps(true);
		} break;
			
		case R.id.refresh: {
			loadApps(false);			
		} break;
			
		case R.id.close:{
			Logger.error("close button");
			finish();
		} break;
			

		case R.id.keybutton_userdefine01:{
			if(userKey0.length() < 1) {
				showAppPicker(true);
				loadApps(true);
			}else {
				controller.sendStartApp(userKey0);
				Logger.error("mUserKey0 button " + userKey0);
			}
		} break;
			

		case R.id.keybutton_userdefine02:{
			if(userKey1.length() < 1) {
				showAppPicker(false);
				loadApps(true);
			} else {
				Logger.error("mUserKey1 button " + userKey1);
				controller.sendStartApp(userKey1);
			}
		} break;
			
		}
	}
	
	/**
	 * The listener is replaced on each call and set before loadAppsInfo starts, so a completion is
	 * never missed. The callback may come from another thread, so the progress bar, the adapter
	 * and the flag are updated through runOnUiThread.
	 */
	private void loadApps(boolean force) {
		if(appsLoading) {
			return;
		}
		
		Log.e("RemoteApps", "loading the apps begin");
		appsLoading = true;
		loadingProgress.setVisibility(View.VISIBLE);
		
		appLoader.setListener(new AppsInfoCache.LoadListener() {
			
			@Override
			public void onComplete() {
				Log.e("RemoteApps", "loading finished the apps");
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingProgress.setVisibility(View.GONE);
				        appAdapter.updateItems(appLoader);
				        appsLoading = false;
					}
				});

			}
		});
		
		appLoader.loadAppsInfo(this, force);
	}
	
	/**
	 * Resets every panel and tab; callers then show exactly one.
	 */
	private void hideAllPanels() {
		mouseLayout.setVisibility(View.GONE);
		slideLayout.setVisibility(View.GONE);
		keysLayout.setVisibility(View.GONE);
		appsLayout.setVisibility(View.GONE);
		
		mouseTab.setSelected(false);
		slideTab.setSelected(false);
		keyTab.setSelected(false);
		appTab.setSelected(false);
	}
	
	/**
	 * Unlike a click, a long press opens the picker even when an app is already assigned, so a
	 * button can be reassigned. Other ids return true without loading.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()) {
		case R.id.keybutton_userdefine01:{
			showAppPicker(true);
		}	break;
			
		case R.id.keybutton_userdefine02:{
			showAppPicker(false);
		}	break;
		default:
			return true;
		}
		
		loadApps(true);
		
		return true;
	}

	/**
	 * Launches the tapped app on the TV and then switches back to the mouse tab.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		controller.sendStartApp(appLoader.apps.get(position).packageName);
		
		onClick(mouseTab);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		AppsInfoCache.AppInfo appInfo = appLoader.apps.get(position);
		// Only entries whose versionCode is 0 get the uninstall dialog; returning true consumes
		// the long press either way.
		if(appInfo.versionCode == 0){
			showUninstallDialog(appInfo.icon, appInfo.label, appInfo.packageName);
		}
		return true;
	}

	/**
	 * Keys are sent on release, not on press, followed by a 100 ms vibration.
	 */
	@Override
	public void onKeyRelease(RemoteKeyCodes.KeyCodeEvent event) {
		int keyCode = event.getKeyCode();
		
		if(controller != null)
			controller.sendKey(keyCode);	
		
		vibrator.vibrate(100);
	}

	@Override
	public void onKeyPress(RemoteKeyCodes.KeyCodeEvent event) {
		
	}
	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Volume is sent only when the drag ends. If the previous level was 0, a 1 is sent first;
	 * dragging from 0 to 12 sends 1, then 12.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(volume == 0){
			controller.sendVolume(1);
		}
		volume = seekBar.getProgress();
		controller.sendVolume(volume);
	}
	/**
	 * Hardware volume keys change the local level by one and send it: 30 plus up goes to 31 and is
	 * clamped to 30, 0 minus down goes to -1 and is clamped to 0. Returning true marks the key as
	 * handled, and other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if(--volume < 0)
				volume = 0;
			
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if(++volume >= 30)
				volume = 30;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	
		controller.sendVolume(volume);
		volumeSeekBar.setProgress(volume);
		return true;
	}
	
	/**
	 * Steps 10 px at a time from lastTouchX to the current X and adds a fading border image at
	 * each rounded position. From 23 to 57, x takes 23, 33, 43 and 53, giving margins 20, 30, 40
	 * and 50. On ACTION_DOWN the start equals the touch, so one image is placed.
	 */
	void drawBottomTrail(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			lastTouchX = event.getX();
		
		int direction = event.getX() < lastTouchX ? -1 : 1;
		for(float x = lastTouchX; direction > 0 ? (x <= event.getX()) : (x >= event.getX()); x += direction*10) {
			final int width = bottomPanel.getWidth();
			final int height = bottomPanel.getHeight();
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
			params.leftMargin = ((int)(x + 5))/10 * 10; // round to a multiple of 10
			// Returning here also skips the lastTouchX update at the end, so the next event starts
			// from the old position.
			if(params.leftMargin >= width)
				return;
			
			final ImageView border = new ImageView(NewRemoteMainActivity.this);
			border.setImageResource(R.drawable.image_border_landscape_pressed);
			border.setLayoutParams(params);		
			bottomLayout.addView(border);
			
			Animation alphaAnim = AnimationUtils.loadAnimation(this, R.anim.alpha);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					border.setVisibility(View.GONE);
					bottomLayout.post(new Runnable() {
						public void run() {
							bottomLayout.removeView(border);
						}
					});
				}
			});

			
			border.startAnimation(alphaAnim);
		}
		
		lastTouchX = event.getX();
	}

	/**
	 * Works like drawBottomTrail on the Y axis. Each image spans the panel's width and is placed
	 * at the panel's on-screen X inside rightLayout.
	 */
	void drawRightTrail(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			lastTouchY = event.getY();
		
		int direction = event.getY() < lastTouchY ? -1 : 1;
		final int width = rightPanel.getWidth();
		final int height = rightPanel.getHeight();
		int[] location = new int[2];
		rightPanel.getLocationOnScreen(location);
		int positionX = location[0];
		for(float y = lastTouchY; direction > 0 ? (y <= event.getY()) : (y >= event.getY()); y += direction*10) {			
			LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
			params.topMargin = ((int)(y + 5))/10 * 10; // round to a multiple of 10
			params.leftMargin = positionX;
			// Stops 10 px before the bottom; with a height of 200, a margin of 190 ends the loop
			// and also skips the lastTouchY update.
			if(params.topMargin >= height - 10) {
				return;
			}

			final ImageView border = new ImageView(NewRemoteMainActivity.this);
			border.setImageResource(R.drawable.image_border_portrait_pressed);
			border.setLayoutParams(params);		
			rightLayout.addView(border);
			
			Animation alphaAnim = AnimationUtils.loadAnimation(this, R.anim.alpha);
			border.startAnimation(alphaAnim);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					border.setVisibility(View.GONE);
					rightLayout.post(new Runnable() {
						public void run() {
							rightLayout.removeView(border);
						}
					});
				}
			});

		}
		
		lastTouchY = event.getY();
	}

}
