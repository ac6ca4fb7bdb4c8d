package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.zalletia.wiselink.R;

/**
 * Types on the receiver: what the user types goes over when it fades, the keys go at once.
 */
public class KeyboardActivity extends Activity implements FadingTextView.InterceptorListener,
		View.OnClickListener {
	/** The screen while it is shown, so the receiver's close packet can finish it. */
	public static KeyboardActivity instance;

	/**
	 * Each screen makes its own client, so this screen's keys and text go out through it alone.
	 */
	private RemoteClient controller;
	private FadingTextView input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);
		controller = new RemoteClient((ContextApp) getApplication());
		input = (FadingTextView) findViewById(R.id.input);
		input.setInterceptor(this);
		findViewById(R.id.key_delete).setOnClickListener(this);
		findViewById(R.id.key_enter).setOnClickListener(this);
		findViewById(R.id.key_back).setOnClickListener(this);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, because a newer keyboard screen may already have
		// taken the field before this one is destroyed.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.key_delete:
			controller.sendKey(KeyEvent.KEYCODE_DEL);
			break;
		case R.id.key_enter:
			controller.sendKey(KeyEvent.KEYCODE_ENTER);
			break;
		case R.id.key_back:
			controller.sendKey(KeyEvent.KEYCODE_BACK);
			break;
		}
	}

	@Override
	public boolean onTextFaded(CharSequence text) {
		// An empty fade sends nothing, yet it still returns true like any other fade.
		if (text.length() > 0) {
			controller.sendContent(text.toString(), text.length());
		}
		return true;
	}

	/** Enter, and delete on an empty field, go to the receiver as keys. */
	@Override
	public boolean onPreImeKey(int keyCode, KeyEvent event) {
		// Acts only on ACTION_UP so one press sends one key. Delete on a non-empty field returns
		// false, which leaves it to the field to edit its own text.
		if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER
				|| (keyCode == KeyEvent.KEYCODE_DEL && input.getText().length() == 0))) {
			controller.sendKey(keyCode);
			return true;
		}
		return false;
	}
}
