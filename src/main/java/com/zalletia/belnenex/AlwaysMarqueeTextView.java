package com.zalletia.belnenex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Scrolls a long title even when it does not have the focus.
 */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		// TextView animates a marquee only while it reports focus.
		return true;
	}
}
