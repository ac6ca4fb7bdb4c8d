package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A button whose text shrinks to fit its width, down to a minimum size.
 */
public class AutoResizeTextButton extends Button {
    /**
     * Held in pixels. It is 0 until setMinTextSize is called.
     */
    private float minTextSize;
    private final float maxTextSize;

    public AutoResizeTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from the layout becomes the ceiling, and fitting never goes above it.
        maxTextSize = getTextSize();
    }

    /** In scaled pixels, as the callers give it. */
    public void setMinTextSize(float minTextSize) {
        // The value is converted to pixels once, when it is set.
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize,
                getResources().getDisplayMetrics());
    }

    /** Back to the full size; the next layout shrinks it again as needed. */
    public void resetTextSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // During construction the width is still 0, so fitText returns at once.
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w);
    }

    private void fitText(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // With no width yet, as before the first layout, there is nothing to fit against.
        if (available <= 0 || getText() == null) {
            return;
        }
        // A copy is used so that measuring does not change the button's own paint.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Shrinks 1 px at a time from the maximum. For example, with max 48 and min 24, it tries
        // 47, 46 and so on, and stops at the first size that fits or at 24, where the text may
        // still overflow.
        while (size > minTextSize && paint.measureText(getText().toString()) > available) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        // Always set, so text that once shrank grows back when shorter text fits at the full size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
