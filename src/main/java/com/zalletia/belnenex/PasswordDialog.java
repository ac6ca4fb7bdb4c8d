/*
 * Password prompt for a remote device. show sets the title, stops HeartBeatServer and opens the
 * dialog. The connect button calls verifyPassword, which closes the dialogs and runs
 * remote.checkPassword on a background thread. That thread sends messages to a Handler on the main
 * looper, so all dialog and toast work runs on the UI thread. On success the handler sends a hello
 * and starts HeartBeatServer; on failure it reopens the prompt. Cancelling the prompt opens the
 * device finder.
 */
package com.zalletia.belnenex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.wiselink.R;
import com.belnenex.util.ToastHelper;

public class PasswordDialog
{
	private MainActivity activity;
	
	private com.zalletia.belnenex.tvremote.RemoteClient remote;
	
	/**passwordInput 密码输入框*/
	private EditText passwordInput;
	private TextView titleView;
	
	private Dialog dialog;
	private ProgressDialog progressDialog;
	
	/**
	 * Message codes the background thread sends to handler.
	 */
	private final int msgSuccess = 1;
	private final int msgFailed = 2;
	private final int msgShowProgress = 3;
	private final int msgHideProgress = 4;
	
	/**connectThread 登录线程 */
	private Thread connectThread;
	
	/**
	 * Bound to the main looper, so messages sent from connectThread are handled on the UI thread
	 * in the order they were sent.
	 */
	public Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// The braced block is not part of the if, so hello, the heartbeat start and the toast
			// run on every success, whether or not the dialog was showing.
			case msgSuccess:
				if (dialog.isShowing())
					dialog.dismiss();
				{
				    
					remote.sendHello();
	                activity.startService(new Intent(activity, HeartBeatServer.class));
					ToastHelper.makeText(activity.getApplicationContext(), activity.getString(R.string.str_password_success), Toast.LENGTH_SHORT).show();
				}
				break;
			// Reopens the prompt so the user can enter the password again.
			case msgFailed:
				if (!dialog.isShowing())
					dialog.show();
				ToastHelper.makeText(activity.getApplicationContext(), activity.getString(R.string.str_password_failed), Toast.LENGTH_SHORT).show();
				break;
			case msgShowProgress:
				if (!progressDialog.isShowing())
					progressDialog.show();
				break;
			case msgHideProgress:
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public PasswordDialog(MainActivity activity,com.zalletia.belnenex.tvremote.RemoteClient remote)
	{
		this.activity = activity;
		this.remote = remote;
		Display display = ((WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// 自定义布局
        // 填写密码
		View view = LayoutInflater.from(this.activity).inflate(R.layout.view_alertdialog, null);

        // 获取自定义Dialog布局中的控件
		LinearLayout background = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		passwordInput = (EditText) view.findViewById(R.id.txt_password);
		titleView = (TextView) view.findViewById(R.id.txt_title);
		Button connectBtn = (Button) view.findViewById(R.id.btn_connect);
		connectBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String password = passwordInput.getText().toString();
				verifyPassword(password);
			}
		});

        // 定义Dialog布局和参数
		dialog = new Dialog(this.activity, R.style.AlertDialogStyle);
		dialog.setContentView(view);
        // Cancelling the prompt, for example with back, hands control back to the device finder.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	PasswordDialog.this.activity.openDeviceFinder();
            }
        });
       
		// The dialog is 85% of the display width, so a 1080 px wide display gives (int)(1080 *
		// 0.85) = 918 px; the height wraps its content.
		background.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));

        // 验证密码的进度对话框
		progressDialog=new ProgressDialog(this.activity);
		progressDialog.setTitle(this.activity.getString(R.string.str_password_checking));
	}
	
	/**
	 * Interrupts any earlier verification thread and drops the reference. If that thread is in its
	 * one-second sleep, the interrupt ends it through the catch branch, which posts failed and
	 * hide-progress messages.
	 */
	private void dismissDialogs()
	{
		if (connectThread != null)
		{
			connectThread.interrupt();
			connectThread = null;
		}
		if (dialog.isShowing())
			dialog.dismiss();
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}
	/**
	 * 验证密码,启动线程，验证密码
	 */
	private void verifyPassword(final String password)
	{
		// The prompt is closed before the thread starts, so only the progress dialog shows while
		// checking.
		dismissDialogs();
		
		connectThread = new Thread(new Runnable() {		
			@Override
			public void run()
			{
				try
				{
					// Progress is requested before checkPassword, which blocks this thread until
					// it returns.
					handler.sendEmptyMessage(msgShowProgress);
					String response = remote.checkPassword(password);
					// Progress stays up for the check plus one more second before any result is
					// reported.
					Thread.sleep(1000);
					// Only a non-null response containing "success" counts as a pass; anything
					// else, null included, is a failure.
					if (response != null && response.contains("success")){
					    Log.e("belnenex","success");
						handler.sendEmptyMessage(msgSuccess);
					}
					else{
					    Log.e("belnenex","failed");
						handler.sendEmptyMessage(msgFailed);
					}
					// Sent after the result message, so the handler processes the result first.
					handler.sendEmptyMessage(msgHideProgress);
				}
				catch (Exception e)
				{
					// Any exception, interruption included, is reported as a failed attempt.
					e.printStackTrace();
					handler.sendEmptyMessage(msgFailed);
					handler.sendEmptyMessage(msgHideProgress);
				}
			}
		});
		connectThread.start();
	}

    /**
     * 显示密码界面
     */
	public void show(String deviceName)
	{
		// With a null name the title from the previous call is kept.
		if (deviceName != null)
		{
		    String title = String.format(activity.getString(R.string.str_input_password), deviceName);
			titleView.setText(title);
		}
		// 关闭心跳线程
		activity.stopService(new Intent(activity, HeartBeatServer.class));
		// Shown only if it is not already visible, so repeated calls do not stack.
		if (!dialog.isShowing())
			dialog.show();
	}
}
