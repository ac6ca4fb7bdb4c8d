/*
 * Shows the settings menu, where the Wi-Fi item is hidden once set up, so the about item and the
 * two back controls are what a user can tap. The about item opens AboutActivity with request code
 * 11, and onActivityResult only passes results to the superclass, so nothing returned is used. The
 * back button and its surrounding layout both close the screen.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalletia.wiselink.R;

public class SettingsActivity extends Activity implements OnClickListener 
{
	private LinearLayout wifiItem;
	private LinearLayout aboutItem;
	private ImageButton backButton;
	private LinearLayout backLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		wifiItem = (LinearLayout)findViewById(R.id.settings_wifi);
		wifiItem.setOnClickListener(this);
		// Hidden right after its listener is set, so its case in onClick cannot be reached by
		// tapping while it stays hidden.
		wifiItem.setVisibility(View.GONE);
		aboutItem = (LinearLayout)findViewById(R.id.settings_about);
		aboutItem.setOnClickListener(this);
		
		backLayout = (LinearLayout)findViewById(R.id.ll_settingsback);
		backLayout.setOnClickListener(this);
		
		backButton = (ImageButton)findViewById(R.id.settings_back);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
		case R.id.settings_wifi:
			startActivityForResult(new Intent(this, AutoConnectWifiActivity.class), 11);
			break;
		case R.id.settings_about:
			startActivityForResult(new Intent(this, AboutActivity.class), 11);
			break;
		case R.id.settings_back:
		case R.id.ll_settingsback:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}
