package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.wiselink.R;

/**
 * Shows the URL at which other devices can upload to this phone. It needs the device's Wi-Fi IP
 * and a "port" extra.
 */
public class UploadActivity extends Activity
{
	private TextView ipText;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload);
		
		ipText = (TextView)this.findViewById(R.id.textip);
		
		backButton = (Button)this.findViewById(R.id.re_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				UploadActivity.this.finish();
			}
		});
		
		String ip = getLocalIp();
		String port = getIntent().getStringExtra("port");
		if(ip.equals("0.0.0.0") || port == null){
			Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			ipText.setText(this.getString(R.string.wifi_tip)+"\n\nhttp://"+ip+":"+port);
		}
		// super.onCreate is called only after the window feature and content view have been set.
		super.onCreate(savedInstanceState);
	}
	
	public String getLocalIp() 
	{  
		WifiManager wifi;
		
		wifi = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		try
		{
			int ip= wifi.getConnectionInfo().getIpAddress();  
			return intToIp(ip);
		}catch(Exception e)
		{
			e.printStackTrace();
			return "0.0.0.0";
		}
	}  
	
    private static String intToIp(int i) 
    {       
        return (i & 0xFF)+ "." +  
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }  
    
    @Override
    public void finish()
    {
    	super.finish();
    }
}
