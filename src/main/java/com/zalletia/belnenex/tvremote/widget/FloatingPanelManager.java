/*
 * Keeps one process-wide instance that places a small image in its own window through the
 * WindowManager. attach must run before the other methods, since it creates the icon and layout
 * parameters they use. detach removes the window and clears the icon, after which hide and show do
 * nothing until the next attach.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalletia.wiselink.R;

public class FloatingPanelManager {
	protected static FloatingPanelManager instance = null;
	private Context context;
	private ImageView icon ;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private int positionY;
	private int positionX;
	public static synchronized FloatingPanelManager getInstance() {
		if (instance == null) {
			instance = new FloatingPanelManager();
		}

		return instance;
	}

	private View createIcon() {
		ImageView img = new ImageView(context);
		img.setImageResource(R.drawable.out);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
		img.setLayoutParams(params);
		return img;
	}

	private void initPosition() {
		// Runs only while both coordinates are zero. On a display 1920 pixels high, y becomes 960
		// and x stays 0, so later attaches keep that position.
		if(positionX == 0 && positionY == 0) {
			DisplayMetrics metric = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels;
			int height = metric.heightPixels;
			positionX = 0;
			positionY = height/2;
		}
	}

	public void attach(Context context) {
		this.context = context;
		windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		this.layoutParams = new WindowManager.LayoutParams();
		this.icon = (ImageView) createIcon();
		initPosition(); 
		layoutParams.gravity  = Gravity.RIGHT|Gravity.BOTTOM;   //所显示的位置  
		layoutParams.format = PixelFormat.RGBA_8888;   //指定图片可以是透明的  
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;  
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  
		// With right-bottom gravity these are offsets in from the right and bottom edges, so a 960
		// start puts the icon on the right edge, 935 pixels above the bottom.
		layoutParams.x = positionX;   
		layoutParams.y = positionY-25; 
		// Touches outside the icon pass to the windows behind it, and the icon never takes key
		// focus.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ;
		layoutParams.alpha = 1.0f;  
		windowManager.addView(icon, layoutParams);
	}

	public void setClickListener(View.OnClickListener listener){
		icon.setOnClickListener(listener);
	}

	public WindowManager.LayoutParams getLayoutParams(){
		return layoutParams;
	}
	public void detach() {
		if (icon != null) {
			windowManager.removeViewImmediate(icon);
			icon = null;
		}
	}
	public void hide(){
		if(icon != null ){
			icon.setVisibility(View.INVISIBLE);
		}
	}

	public void show(){
		if(icon != null ){
			icon.setVisibility(View.VISIBLE);
			// Reapplies the stored parameters, so edits made through getLayoutParams take effect
			// here.
			windowManager.updateViewLayout(icon, layoutParams);
		}

	}	
}
