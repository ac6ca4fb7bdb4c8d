/*
 * Drives a home screen that browses local storage by category, connects to a TV-side device over
 * TCP, and launches remote-control, player, upload, settings and screen-mirror screens. onCreate
 * sets up helpers and views, binds the WebServer service, then asks PermissionHelper to start the
 * media browser, auto-connect and start the cache service. Every loader fills the shared
 * currentFiles list, sets currentMode and posts that mode to uiHandler, which shows it in the grid
 * or the list. ConnectTask opens the socket off the main thread, stores it in ContextApp and saves
 * the device settings that autoConnectDevice reads on the next start. finish tears all of this
 * down again.
 */
package com.zalletia.belnenex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.emylive.EMyLiveActivity;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteClient;
import com.zalletia.escreen.log.FileSearcher;
import com.zalletia.escreen.log.Logger;
import com.zalletia.wiselink.R;
import com.belnenex.util.ClickGuard;
import com.belnenex.util.ToastHelper;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for its tiles, the item and long-click listener for both the file
 * list and the image grid, and the progress listener that FileSearcher calls back through
 * onProgress.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        FileSearcher.SearchListener {
    /**
     * Filled only once the WebServer binding completes. Until then it is null, so ConnectTask
     * falls back to the local port kept by ContextApp.
     */
    private IHttpServer remoteService;
    /**
     * Built from ContextApp in initServices. It asks whether the device wants a password and sends
     * the auth, open-file and save-file requests.
     */
    private RemoteClient tvRemoteManager;
    /**
     * Request code for the screen-capture consent screen. onActivityResult tells it apart from 10,
     * the device finder, and 11, settings.
     */
    private final int mirrorRequestCode = 100;
    private ContextApp app;
    private PowerManager.WakeLock wakeLock;
    /**
     * Shown from onConnectResult after a successful connection, and only when hasPassword is set.
     */
    PasswordDialog passwordDialog;
    /**
     * Both this field and mirrorManager are assigned in startScreenMirror and read in
     * onActivityResult. The capture result must therefore arrive at the same instance that asked
     * for it.
     */
    private MediaProjectionManager projectionManager;
    private MirrorManager mirrorManager;
    /**
     * Written by ConnectTask on its background thread and read in onPostExecute on the UI thread,
     * after the background work has finished.
     */
    private boolean hasPassword;

    /**
     * Wraps the WebServer binder in the IHttpServer proxy so its port can be queried. A disconnect
     * leaves the field unchanged.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = IHttpServer.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The bind is asynchronous, so
     * remoteService stays null until onServiceConnected runs.
     */
    private void bindWebServer() {
        bindService(new Intent(this, WebServer.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * The unbind sits in a try because unbindService throws IllegalArgumentException when nothing
     * is bound. stopService then also stops the service if it was started rather than only bound.
     */
    private void unbindWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        try {
            unbindService(serviceConnection);
        } catch (Exception err) {
        }
        stopService(intent);
    }

    /**
     * Closes the input stream, the output stream and the socket held by ContextApp. Then it clears
     * the stored socket and the selected file. An IOException from one close skips the closes
     * after it, but the reset at the end still runs.
     */
    private void closeSocket() {
        Socket socket = app.getSocket();
        if (socket != null) {
            try {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();
            } catch (IOException e) {
            }
        }
        app.replaceSocket(null, null, 0);
        app.setFile((File) null);
    }

    private void stopMediaScan() {
        if (this.mediaManager != null) {
            this.mediaManager.stopSearch();
        }
    }

    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            try {
                this.wakeLock.release();
            } catch (Exception err) {
            }
        }
    }

    /**
     * The runtime SDK check does the real gating; TargetApi only silences lint for the
     * Lollipop-only call. Below API 21 this method does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopMirrorService() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.stopService(new Intent(this,
                    AndroidMirrorScreenCaptureService.class));
        }
    }

    /**
     * Sent from onResume, so every return to this screen asks the mirror side to stop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopMirrorBroadcast() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
        }
    }

    /**
     * Teardown runs after super.finish in a fixed order: stop the media scan, release the wake
     * lock, stop the mirror capture service, unbind and stop the web server, then close the device
     * socket. It is reached from a double back press and from cancelling the device finder.
     */
    @Override
    public void finish() {
        super.finish();
        stopMediaScan();
        releaseWakeLock();
        stopMirrorService();
        unbindWebServer();
        closeSocket();
    }

    private LinearLayout fileShareLayout;
    private RelativeLayout directoryLayout;
    private RelativeLayout imageLayout;
    private RelativeLayout audioLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout documentLayout;
    private RelativeLayout apkLayout;

    private RelativeLayout deviceListLayout;
    private TextView curDeviceText;

    private ListView listView;
    private GridView gridView;

    private FileListAdapter listAdapter;
    private ImageFileAdapter gridAdapter;
    /**
     * The one list behind both adapters. Each loader clears and refills it before posting, and
     * long-press and openItem index into it by position.
     */
    private ArrayList<File> currentFiles = new ArrayList<File>();
    /**
     * Set by uiHandler the first time it sees at least one entry. Until then the category tabs
     * re-run the permission-checked media init instead of loading a category.
     */
    private boolean filesLoaded = false;
    private FileSearcher mediaManager;
    /**
     * Storage roots from FileSearcher. With exactly one root, the directory tab opens that root's
     * contents directly instead of listing it.
     */
    private ArrayList<File> rootFiles;
    /**
     * A static playlist that the player and image screens read. It is cleared before each open and
     * filled only when the whole current category should be browsable.
     */
    public static List<File> sharedFiles = new ArrayList<File>();
    private LinearLayout emyliveLayout;
    private LinearLayout escreenLayout;
    private LinearLayout wuxianyuleLayout;
    private LinearLayout keyMouseLayout;
    private LinearLayout mirrorTvLayout;
    private LinearLayout settingLayout;
    private ImageView arrowView;

    /**
     * These mode numbers are both the value of currentMode and the message "what" for uiHandler.
     * folderMode means the images inside one image folder, and imageMode the list of image
     * folders.
     */
    private final int directoryMode = 1;
    private final int imageMode = 2;
    private final int folderMode = 3;
    private final int audioMode = 4;
    private final int videoMode = 5;
    private final int documentMode = 6;
    private final int apkMode = 7;
    private int currentMode;

    /**
     * Picks the camera folder to pre-cache. It tries /storage/sdcard1/DCIM/Camera first, then
     * external_sd/DCIM/Camera under primary storage, then DCIM/Camera under primary storage. A
     * candidate counts only if it exists, is a directory and has length() above zero. The chosen
     * path is lowercased before it is sent.
     */
    public void startCacheService() {
        String dir = "/storage/sdcard1/DCIM/Camera";
        File folder = new File(dir);
        if (!folder.exists() || !folder.isDirectory() || folder.length() <= 0) {
            File externalSdFolder = new File(Environment.getExternalStorageDirectory()
                    .toString() + "/external_sd/DCIM/Camera");
            if (externalSdFolder.exists() && externalSdFolder.isDirectory() && externalSdFolder.length() > 0) {
                dir = Environment.getExternalStorageDirectory().toString()
                        + "/external_sd/DCIM/Camera";
            } else {
                dir = Environment.getExternalStorageDirectory().toString()
                        + "/DCIM/Camera";
            }
        }

        // setPackage makes the intent explicit to this app. From Android 5.0 on, starting a
        // service with an implicit intent throws IllegalArgumentException.
        Intent startCacheIntent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
        startCacheIntent.setPackage(this.getPackageName());
        startCacheIntent.putExtra("dir", dir.toLowerCase());
        startService(startCacheIntent);
    }

    /**
     * Called by FileSearcher as its search makes progress. It re-runs the loader of the active
     * category so newly found files appear. Directory and folder views are left as they are.
     */
    @Override
    public void onProgress() {
        Logger.error("onRefresh.....");
        switch (currentMode) {
            case imageMode:
                loadImages();
                break;
            case audioMode:
                loadAudios();
                break;
            case videoMode:
                loadVideos();
                break;
            case documentMode:
                loadDocuments();
                break;
            case apkMode:
                loadApks();
                break;
            default:
                break;
        }

    }

    /**
     * Takes one Intent that carries devicePort, deviceName, deviceIp and speakerPort, and returns
     * 1 when connected or 0 when not. onPreExecute shows a spinner, doInBackground runs connect,
     * and onPostExecute hands the result to onConnectResult.
     */
    class ConnectTask extends AsyncTask<Intent, Integer, Integer> {
        private String deviceName = "";
        private String deviceIp;
        private int speakerPort;
        private ProgressDialog progressDialog;
        private int devicePort;
        private Socket socket;
        private boolean connected;

        /**
         * Missing port extras default to 2012 for the device and 25123 for the speaker.
         * device_config is cleared before any attempt and set true again only after a success.
         * Each close of the old socket has its own try, so one failing close does not skip the
         * others.
         */
        protected Integer connect(Intent... intent) {
            devicePort = intent[0].getIntExtra("devicePort", 2012);
            deviceName = intent[0].getStringExtra("deviceName");
            deviceIp = intent[0].getStringExtra("deviceIp");
            speakerPort = intent[0].getIntExtra("speakerPort", 25123);

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(MainActivity.this);
            // This one editor is reused for every write below. apply saves the cleared flag in the
            // background, while the later writes use commit, which saves synchronously.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("device_config", false).apply();

            connected = false;
            socket = app.getSocket();
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (Exception e) {
                }
                try {
                    socket.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }

            // The counter runs i = 0 to 3, which gives at most four attempts. Each attempt sleeps
            // 1 s and connects with a 1000 ms timeout, so an unreachable address costs about 8 s
            // plus the name lookups. With an empty deviceIp every pass does nothing and the result
            // is 0. Cancellation is checked only at the start of each pass.
            for (int i = 0; i <= 3; i++) {
                if (isCancelled()) {
                    break;
                }

                if (!TextUtils.isEmpty(deviceIp)) {
                    try {
                        Thread.sleep(1000);

                        socket = new Socket();
                        socket.connect(new InetSocketAddress(
                                InetAddress.getByName(deviceIp), devicePort),
                                1000);
                        // Later reads on this socket block for at most 500 ms before throwing
                        // SocketTimeoutException.
                        socket.setSoTimeout(500);
                        // The new socket and device details go into ContextApp before the port
                        // lookup and auth step. speakerPort is stored as the selected id.
                        app.attachSocketWithDevice(socket, deviceIp, deviceName,
                                devicePort);
                        app.setSelectedId(speakerPort);

                        // Without a bound web server, the port comes from ContextApp. Otherwise
                        // the service is polled for it.
                        int localPort = 0;
                        if (remoteService == null) {
                            localPort = app.getLocalPort();
                        } else {
                            long startTime = System.currentTimeMillis();

                            // wait up to 2s for the web server to report its port; retry silently on failure
                            try {
                                // This loop polls getPort with no sleep until the port is positive
                                // or 2000 ms have passed. If it times out, the loop exits with a
                                // non-positive port and the attempt carries on with that value. If
                                // the call throws, continue starts the next attempt, which sleeps
                                // again and opens a fresh socket.
                                do {
                                    localPort = remoteService.getPort();
                                } while (localPort <= 0
                                        && System.currentTimeMillis() - startTime < 2000);
                            } catch (Exception ignored) {
                                continue;
                            }
                        }

                        // The password flag is read before auth so that onConnectResult knows
                        // whether to show the dialog. sendAuth passes the local port and a fixed
                        // string.
                        hasPassword = tvRemoteManager.hasPasswordConfig();
                        tvRemoteManager.sendAuth(localPort, "onelong");
                        connected = true;
                        break;
                    } catch (Exception e) {
                        // Any failure in an attempt (lookup, connect, auth) is logged, and the
                        // loop moves on to the next attempt.
                        Log.e("skylink", "the exception is:" + e.getMessage());
                    }
                }
            }

            // On success, the address, name, both ports, the config flag and the current SSID are
            // each committed synchronously. autoConnectDevice reconnects on a later start only
            // when these are present and the SSID matches.
            if (connected) {
                editor.putString("device_ip", deviceIp).commit();
                editor.putString("device_name", deviceName).commit();
                editor.putInt("device_port", devicePort).commit();
                editor.putInt("device_speaker_port", speakerPort).commit();
                editor.putBoolean("device_config", true).commit();
                editor.putString("device_network_ssid", getWifiSsid()).commit();
            } else {
                editor.putBoolean("device_config", false).commit();
            }

            return connected ? 1 : 0;
        }

        /**
         * Runs on the UI thread. A failure reopens the device finder and shows a retry toast. A
         * success refreshes the device label from the name just saved and may ask for a password.
         * The spinner is dismissed in both cases.
         */
        protected void onConnectResult(Integer result) {
            if (result == 0) {
                openDeviceFinder();
                ToastHelper.makeText(
                        getApplicationContext(),
                        getString(R.string.connect_err_try_again),
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.i("skylink", "this is sucessful connected");
                loadDeviceName();
                if (hasPassword) {
                    passwordDialog.show(deviceName);
                }
            }

            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(Intent... params) {
            return connect(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onConnectResult(result);
        }

        /**
         * The spinner is indeterminate and can be dismissed by the user. Dismissing it does not
         * cancel the task.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(MainActivity.this.getResources().getString(
                    R.string.connecting));
            progressDialog.setMessage(MainActivity.this.getResources()
                    .getString(R.string.pleasewait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Must run before initViews and before any PermissionHelper call, because the loaders and
     * ConnectTask use app, tvRemoteManager and mediaManager. Fetching the storage roots here is
     * what lets loadRootFiles work on the first tab click.
     */
    private void initServices() {
        app = (ContextApp) getApplication();
        tvRemoteManager = new RemoteClient(app);
        passwordDialog = new PasswordDialog(this, tvRemoteManager);
        this.mediaManager = FileSearcher.getInstance(this);
        this.rootFiles = this.mediaManager.getStorageRoots();
        this.currentFiles = new ArrayList<File>();
    }

    /**
     * Finds each tile and attaches this activity as its click listener. The screen-mirror tile is
     * hidden below Lollipop, or if fetching the projection service throws; the manager fetched
     * there is only a probe and is not kept. The wuxianyule tile, the APK tab and the arrow start
     * hidden.
     */
    private void initViews() {

        emyliveLayout = (LinearLayout) findViewById(R.id.layout_emylive);
        emyliveLayout.setOnClickListener(this);

        escreenLayout = (LinearLayout) findViewById(R.id.layout_escreen);
        escreenLayout.setOnClickListener(this);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            escreenLayout.setVisibility(View.GONE);
        } else {
            try {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplicationContext()
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            } catch (Exception e) {
                escreenLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }

        wuxianyuleLayout = (LinearLayout) findViewById(R.id.layout_wuxianyule);
        wuxianyuleLayout.setOnClickListener(this);
        wuxianyuleLayout.setVisibility(View.GONE);

        keyMouseLayout = (LinearLayout) findViewById(R.id.layout_key_mouse);
        keyMouseLayout.setOnClickListener(this);

        mirrorTvLayout = (LinearLayout) findViewById(R.id.layout_mirror_tv);
        mirrorTvLayout.setOnClickListener(this);
        mirrorTvLayout.setVisibility(View.VISIBLE);

        deviceListLayout = (RelativeLayout) findViewById(R.id.ll_devicelist);
        deviceListLayout.setOnClickListener(this);

        settingLayout = (LinearLayout) findViewById(R.id.ll_setting);
        settingLayout.setOnClickListener(this);

        arrowView = (ImageView) findViewById(R.id.arrow);
        arrowView.setVisibility(View.GONE);

        // Marked selected here so the directory tab is highlighted before any mode is set. It is
        // looked up again further down to attach its click listener.
        directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
        directoryLayout.setSelected(true);

        listView = (ListView) findViewById(R.id.file_list);
        gridView = (GridView) findViewById(R.id.gridview);
        listAdapter = new FileListAdapter(this);
        this.listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        gridAdapter = new ImageFileAdapter(this);
        this.gridView.setOnItemClickListener(this);
        this.gridView.setOnItemLongClickListener(this);
        this.gridView.setAdapter(gridAdapter);

        fileShareLayout = (LinearLayout) findViewById(R.id.ll_file_share);
        fileShareLayout.setOnClickListener(this);

        directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
        directoryLayout.setOnClickListener(this);

        imageLayout = (RelativeLayout) findViewById(R.id.layout_image);
        imageLayout.setOnClickListener(this);

        audioLayout = (RelativeLayout) findViewById(R.id.layout_audio);
        audioLayout.setOnClickListener(this);

        videoLayout = (RelativeLayout) findViewById(R.id.layout_video);
        videoLayout.setOnClickListener(this);

        documentLayout = (RelativeLayout) findViewById(R.id.layout_document);
        documentLayout.setOnClickListener(this);

        apkLayout = (RelativeLayout) findViewById(R.id.layout_apk);
        apkLayout.setOnClickListener(this);
        apkLayout.setVisibility(View.GONE);

        curDeviceText = (TextView) findViewById(R.id.tv_curdevice);
    }

    /**
     * Clears every tab, then selects the one that matches currentMode. folderMode highlights the
     * image tab, because folders are opened from there. Since onClick calls this after any tile,
     * the highlight always follows the current mode.
     */
    private void updateTabSelection() {
        audioLayout.setSelected(false);
        videoLayout.setSelected(false);
        documentLayout.setSelected(false);
        imageLayout.setSelected(false);
        directoryLayout.setSelected(false);
        apkLayout.setSelected(false);

        if (currentMode == audioMode)
            audioLayout.setSelected(true);
        if (currentMode == videoMode)
            videoLayout.setSelected(true);
        if (currentMode == documentMode)
            documentLayout.setSelected(true);
        if (currentMode == folderMode || currentMode == imageMode)
            imageLayout.setSelected(true);
        if (currentMode == directoryMode)
            directoryLayout.setSelected(true);
        if (currentMode == apkMode)
            apkLayout.setSelected(true);
    }

    /**
     * A Handler built without a Looper uses the looper of the thread that creates the activity, so
     * these view updates run on the main thread. imageMode shows the folder grid in 2 columns,
     * folderMode shows the images in 3 columns, and every other mode uses the list.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // An empty first load leaves filesLoaded false, so the next tab click tries the media
            // init again.
            if (currentFiles.size() >= 1) {
                filesLoaded = true;
            }
            switch (msg.what) {
                case imageMode:
                    gridView.setNumColumns(2);
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    gridAdapter.setFiles(currentFiles);
                    break;
                case folderMode:
                    gridView.setNumColumns(3);
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    gridAdapter.setFiles(currentFiles);
                    break;
                case directoryMode:
                case audioMode:
                case videoMode:
                case documentMode:
                case apkMode:
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listAdapter.setFiles(currentFiles);
                    break;
            }
        }

    };

    /**
     * Shows the name saved by the last successful connection, or an empty label if none was saved.
     */
    private void loadDeviceName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceName = preferences.getString("device_name", "");
        curDeviceText.setText(deviceName);
    }

    /**
     * Time of the last back press that showed the exit toast, used to spot a second press within 2
     * s.
     */
    private long lastBackTime = 0;

    /**
     * A press more than 2000 ms after the recorded one shows the toast and resets the clock. A
     * press within 2000 ms finishes. For example, presses at 0 ms and 1500 ms exit, while presses
     * at 0 ms and 2500 ms show the toast twice.
     */
    private void handleBackPress() {
        Logger.error("OnKeyBackAction ");
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            ToastHelper.makeText(this.getApplicationContext(),
                    getString(R.string.outapp), Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            Logger.error("keyDownTime " + lastBackTime);
            finish();
        }
    }

    /**
     * Request code 11. onActivityResult reopens the device finder on RESULT_FIRST_USER and
     * connects with the returned intent on RESULT_OK.
     */
    private void openSettings() {
        Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivityForResult(settingsIntent, 11);
    }

    /**
     * The upload screen gets the port kept by ContextApp as a string extra named port.
     */
    private void openUpload() {
        Intent intent = new Intent(MainActivity.this, UploadActivity.class);
        intent.putExtra("port", String.valueOf(app.getLocalPort()));
        startActivity(intent);
    }

    /**
     * With one storage root, the user lands in its contents, because there is nothing to choose
     * between. With several roots, the roots themselves are listed in directory mode.
     */
    private void loadRootFiles() {
        if (this.rootFiles.size() == 1) {
            loadDirectory(this.rootFiles.get(0));
        } else {
            this.currentMode = directoryMode;
            this.currentFiles.clear();
            this.currentFiles.addAll(this.rootFiles);
            uiHandler.sendEmptyMessage(currentMode);
        }
    }

    /**
     * Looks up the parent of the given entry. A storage root goes back to the root list, and any
     * other parent is listed as a directory.
     */
    private void openParentDirectory(File file) {
        File parentDir = file.getParentFile();
        if (mediaManager.isStorageRoot(parentDir)) {
            loadRootFiles();
        } else {
            loadDirectory(parentDir);
        }
    }

    /**
     * A list entry named ".#", in any case, is the go-up row rather than a real file.
     */
    private boolean isParentEntry(File file) {
        return file.getName().equalsIgnoreCase(".#");
    }

    private void loadDirectory(File dir) {
        this.currentMode = directoryMode;
        this.currentFiles.clear();
        this.currentFiles.addAll(this.mediaManager.listChildren(dir));
        uiHandler.sendEmptyMessage(currentMode);
    }

    /**
     * The image tab lists folders that contain images. Tapping one in the grid switches to
     * folderMode.
     */
    private void loadImages() {
        this.currentMode = imageMode;
        this.currentFiles.clear();
        this.currentFiles.addAll(this.mediaManager.getImageFolders());
        uiHandler.sendEmptyMessage(currentMode);
    }

    /**
     * Shows the images inside one folder. A back press in this mode goes back to the folder list
     * rather than exiting.
     */
    private void loadFolderContents(File folder) {
        this.currentMode = folderMode;
        this.currentFiles.clear();
        this.currentFiles.addAll(this.mediaManager.getImagesInFolder(folder));
        uiHandler.sendEmptyMessage(currentMode);
    }

    private void loadAudios() {
        this.currentMode = audioMode;
        this.currentFiles.clear();
        this.currentFiles.addAll(this.mediaManager.getAudioFiles());
        uiHandler.sendEmptyMessage(currentMode);
        Logger.error("show audios " + this.currentFiles.size());
    }

    private void loadVideos() {
        this.currentMode = videoMode;
        this.currentFiles.clear();
        this.currentFiles.addAll(this.mediaManager.getVideoFiles());
        uiHandler.sendEmptyMessage(currentMode);
    }

    private void loadDocuments() {
        this.currentMode = documentMode;
        this.currentFiles.clear();
        this.currentFiles.addAll(this.mediaManager.getDocumentFiles());
        uiHandler.sendEmptyMessage(currentMode);
    }

    private void loadApks() {
        this.currentMode = apkMode;
        this.currentFiles.clear();
        this.currentFiles.addAll(this.mediaManager.getApkFiles());
        uiHandler.sendEmptyMessage(currentMode);
    }

    /**
     * Devices above API 8 (FROYO) get EMyLiveActivity9; older ones get EMyLiveActivity. Both open
     * with the zoom transition.
     */
    public void openEmyLive() {
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            startActivity(new Intent(MainActivity.this, EMyLiveActivity9.class));
        } else {
            startActivity(new Intent(MainActivity.this, EMyLiveActivity.class));
        }
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Does nothing below Lollipop. If the MirrorManager singleton reports it is running, a start
     * broadcast resumes mirroring. Otherwise the system capture-consent screen opens with code
     * 100, and onActivityResult finishes the setup. Any exception is only logged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScreenMirror() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mirrorManager = MirrorManager.getInstance();
                if (mirrorManager.isRunning()) {
                    Logger.error("service already start");
                    this.sendBroadcast(new Intent("com.belnenex.mirror.startmirror"));
                } else {
                    // this is startActivityForResult
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), mirrorRequestCode);
                }
            }
        } catch (Exception e) {
            Log.d("miao", "start screen mirror error,msg=" + e.getMessage());
        }
    }

    /**
     * Sends the user to the launcher once capture has started, so the screen being mirrored is not
     * this app.
     */
    private void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    /**
     * PermissionHelper sees every result first. The branches are checked in order. Settings (11)
     * with RESULT_FIRST_USER reopens the finder. RESULT_OK from 10 or 11 connects with the
     * returned extras. Cancelling the finder (10) finishes the app. Code 100 handles capture
     * consent. Any other combination, such as settings returning RESULT_CANCELED, does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        PermissionHelper.onActivityResult(this, requestCode);
        // Settings returning RESULT_FIRST_USER means the user asked to pick a device again.
        if (resultCode == RESULT_FIRST_USER && requestCode == 11) {
            openDeviceFinder();
        } else if (resultCode == RESULT_OK
                && (requestCode == 10 || requestCode == 11)) {
            new ConnectTask().execute(intent);
        } else if (resultCode == RESULT_CANCELED && requestCode == 10) {
            finish();
        } else if (requestCode == mirrorRequestCode) {
            if (resultCode != RESULT_OK) {
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getMediaProjection gets the same resultCode and data the consent screen
                // returned. MirrorManager holds the projection for the capture service started
                // next.
                mirrorManager.setMediaProjection(projectionManager
                        .getMediaProjection(resultCode, intent));
            }

            startService(new Intent(getApplicationContext(),
                    AndroidMirrorScreenCaptureService.class));
            goHome();
        }
    }

    /**
     * Opens the remote screen with startMirror set to true.
     */
    private void openMirrorRemote() {
        Intent mirror = new Intent(MainActivity.this, RemoteMainActivity.class);
        mirror.putExtra("startMirror", true);
        startActivity(mirror);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    private void openKeyMouse() {
        Intent remote = new Intent(MainActivity.this,
                com.zalletia.belnenex.tvremote.NewRemoteMainActivity.class);
        startActivity(remote);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * ClickGuard drops rapid repeat clicks before anything runs, including the tab refresh. Once
     * filesLoaded is true, the category tabs load directly. Before that, they re-run the
     * permission-checked media init, which lists the roots in directory mode, so the directory tab
     * ends up highlighted.
     */
    @Override
    public void onClick(View view) {
        if (ClickGuard.isRapidClick()) return;
        switch (view.getId()) {
            case R.id.ll_devicelist:
                openDeviceFinder();
                break;
            case R.id.ll_file_share:
                openUpload();
                break;
            case R.id.layout_directory:
                if (filesLoaded)
                    loadRootFiles();
                else
                    PermissionHelper.initMediaBrowserWithPermissionCheck(this);
                break;
            case R.id.layout_image:
                if (filesLoaded)
                    loadImages();
                else
                    PermissionHelper.initMediaBrowserWithPermissionCheck(this);
                break;
            case R.id.layout_audio:
                if (filesLoaded)
                    loadAudios();
                else
                    PermissionHelper.initMediaBrowserWithPermissionCheck(this);
                break;
            case R.id.layout_video:
                if (filesLoaded)
                    loadVideos();
                else
                    PermissionHelper.initMediaBrowserWithPermissionCheck(this);
                break;
            case R.id.layout_document:
                if (filesLoaded)
                    loadDocuments();
                else
                    PermissionHelper.initMediaBrowserWithPermissionCheck(this);
                break;
            case R.id.layout_apk:
                if (filesLoaded)
                    loadApks();
                else
                    PermissionHelper.initMediaBrowserWithPermissionCheck(this);
                break;
            case R.id.ll_setting:
                openSettings();
                break;
            case R.id.layout_key_mouse:
                openKeyMouse();
                break;
            case R.id.layout_mirror_tv:
                openMirrorRemote();
                break;
            case R.id.layout_emylive:
                PermissionHelper.openEmyLiveWithPermissionCheck(this);
                break;
            case R.id.layout_escreen:
                PermissionHelper.startScreenMirrorWithPermissionCheck(this);
                break;
        }

        updateTabSelection();
    }

    /**
     * Handles a tap on a list row. The go-up row moves to the parent, and a directory is opened in
     * place. An existing file is stored in ContextApp, and its type comes from MimeTypes. Every
     * non-image file is sent to the TV with sendOpenFile. A path that is neither a directory nor
     * an existing file is ignored.
     */
    public void openItem(int pos) {
        if (ClickGuard.isRapidClick()) return;
        File file = currentFiles.get(pos);
        Logger.error("onclick " + file.getAbsolutePath() + " " + pos);
        if (isParentEntry(file)) {
            openParentDirectory(file);
        } else {
            if (file.isDirectory()) {
                loadDirectory(file);
            } else if (file.exists()) {
                app.setFile(file);
                Intent openIntent;
                String mimeType = MimeTypes.getMimeType(file.getAbsolutePath());
                if (!mimeType.contains("image")) {
                    tvRemoteManager.sendOpenFile(file);
                }
                sharedFiles.clear();
                // Audio opens RemotePlayer. Only from the audio tab does it get the whole list as
                // a playlist plus the tapped position, which indexes currentFiles, the same list
                // the adapter was given.
                if (mimeType.contains("audio")) {
                    openIntent = new Intent(this, RemotePlayer.class);
                    if (currentMode == audioMode) {
                        sharedFiles.addAll(listAdapter.getFiles());
                        openIntent.putExtra("hasmedia", true);
                        openIntent.putExtra("musicPosition", pos);
                    }
                } else if (mimeType.contains("video")) {
                    openIntent = new Intent(this, VideoPlayerActivity.class);
                    if (currentMode == videoMode) {
                        sharedFiles.addAll(listAdapter.getFiles());
                        openIntent.putExtra("hasmedia", true);
                    }
                } else if (mimeType.contains("image")) {
                    openIntent = new Intent(this, ImageControl.class);
                } else {
                    openIntent = new Intent(this,
                            com.zalletia.belnenex.tvremote.NewRemoteMainActivity.class);
                }

                startActivity(openIntent);
                overridePendingTransition(R.anim.left_to_rigth,
                        R.anim.rigth_to_left);
            }
        }
    }

    /**
     * The StrictMode policy permits all disk and network calls on the main thread without a
     * penalty. initServices runs before initViews and the PermissionHelper calls because they rely
     * on its fields. bindWebServer comes before auto-connect, but the binding may still be pending
     * when ConnectTask runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        initServices();
        initViews();
        PermissionHelper.initMediaBrowserWithPermissionCheck(this);
        bindWebServer();
        PermissionHelper.autoConnectDeviceWithPermissionCheck(this);
        PermissionHelper.startCacheServiceWithPermissionCheck(this);
    }

    /**
     * Inflates edit_menu; its rescancontrol item reopens the device finder in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Grid taps depend on the mode. A directory is an image folder: its images are shown and the
     * cache service is started on its full path, which is not lowercased here. A file opens
     * ImageControl with the whole grid as the playlist, and the tapped file marked only through
     * app.setFile.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        switch (parent.getId()) {
            case R.id.file_list:
                openItem(position);
                break;
            case R.id.gridview:
                File gridFile = (File) gridAdapter.getItem(position);
                if (gridFile.isDirectory()) {
                    loadFolderContents(gridFile);
                    Intent startCacheIntent = new Intent(
                            "com.zalletia.belnenex.intent.CACHE_480X320");
                    startCacheIntent.setPackage(this.getPackageName());
                    startCacheIntent.putExtra("dir", gridFile.getAbsolutePath());
                    this.startService(startCacheIntent);
                } else {
                    app.setFile(gridFile);
                    sharedFiles.clear();
                    sharedFiles.addAll(gridAdapter.getFiles());
                    Intent imageIntent = new Intent(MainActivity.this,
                            ImageControl.class);
                    imageIntent.putExtra("hasmedia", true);
                    startActivity(imageIntent);
                    Logger.error("open it " + gridFile.getAbsolutePath());
                }
                break;
        }
    }

    /**
     * Lets PermissionHelper match the grant results to the action that asked for them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * A long press on a list row or a grid cell offers to save that entry. Returning true consumes
     * the press so the item click does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        File file = currentFiles.get(position);
        showSaveDialog(file);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Back is always consumed. In folderMode it returns to the image folder list. In directory
     * mode, a go-up row at position 0 moves to the parent; for example, inside a subfolder back
     * goes up, while on the root list it falls through to the exit check. Every other mode goes
     * straight to the exit check.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentMode == folderMode) {
                // exit from a folder
                this.currentMode = imageMode;
                this.currentFiles.clear();
                this.currentFiles.addAll(this.mediaManager.getImageFolders());
                uiHandler.sendEmptyMessage(currentMode);
            } else {
                if (currentMode == directoryMode) {
                    if (this.currentFiles.size() < 1) {
                        handleBackPress();
                        return true;
                    }
                    File file = this.currentFiles.get(0);
                    if (file != null && isParentEntry(file)) {
                        openParentDirectory(file);
                        return true;
                    }
                }

                handleBackPress();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.rescancontrol) {
            openDeviceFinder();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the SSID exactly as WifiInfo reports it. Both the saved and the compared values come
     * from here, so they share the same format.
     */
    private String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * Runs every time the screen comes back to the foreground, including after goHome, and asks
     * the mirror side to stop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopMirrorBroadcast();
    }

    /**
     * Request code 10. If this result comes back cancelled, onActivityResult finishes the whole
     * activity; if it comes back OK, a ConnectTask starts with its extras.
     */
    public void openDeviceFinder() {
        Intent intent = new Intent(MainActivity.this, FindDeviceActivity.class);
        intent.putExtra("isResancontrol", true);
        intent.setAction("com.zalletia.IP_VIEW");
        this.startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Reconnects from the saved settings only when the stored SSID matches the current one,
     * ignoring case, and device_config is true. Missing ports default to 2012 and 25123, and a
     * missing address to 0.0.0.0. Otherwise it opens FindDeviceActivity with code 10, without the
     * extra, action or transition that openDeviceFinder adds.
     */
    public void autoConnectDevice() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String ssid = preferences.getString("device_network_ssid", "");

        // if the same network, set from the last configuration
        if (ssid.equalsIgnoreCase(getWifiSsid())) {
            if (preferences.getBoolean("device_config", false)) {
                int devicePort = preferences.getInt("device_port", 2012);
                int speakerPort = preferences.getInt("device_speaker_port", 25123);
                String deviceName = preferences.getString("device_name", "");
                String deviceIp = preferences.getString("device_ip", "0.0.0.0");

                Intent deviceIntent = new Intent();
                deviceIntent.putExtra("devicePort", devicePort);
                deviceIntent.putExtra("deviceName", deviceName);
                deviceIntent.putExtra("deviceIp", deviceIp);
                deviceIntent.putExtra("speakerPort", speakerPort);
                new ConnectTask().execute(deviceIntent);
                return;
            }
        }
        Intent deviceIntent = new Intent(MainActivity.this, FindDeviceActivity.class);
        startActivityForResult(deviceIntent, 10);
    }

    /**
     * Recreates the searcher and the storage roots only if they are null, then starts a search
     * that reports back through onProgress. The roots are shown straight away, before the search
     * has returned any results.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void initMediaBrowser() {
        if (this.mediaManager == null) {
            this.mediaManager = FileSearcher.getInstance(this);
        }
        if (this.rootFiles == null) {
            this.rootFiles = this.mediaManager.getStorageRoots();
        }
        this.mediaManager.startSearch(this);

        loadRootFiles();
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap. Yes first tells the TV to save
     * the file, then opens CopyFileActivity with its path; cancel only closes the dialog.
     */
    private void showSaveDialog(final File saveFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips)
                .setMessage(getString(R.string.save_file) + " " + saveFile.getName() + "?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tvRemoteManager.sendSaveFile(saveFile);
                                Intent intent = new Intent(MainActivity.this, CopyFileActivity.class);
                                intent.putExtra("saveFile", saveFile.getPath());
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

}
