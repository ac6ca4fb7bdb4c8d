/*
 * An image button bound to a remote key named in its RemoteButton style attribute. A touch down
 * reports a press, and an up or cancel reports a release, to the hosting context when that context
 * implements KeyCodeListener. A text label in a private layout, outside the view tree, is drawn
 * over the image on each draw.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.widget.RemoteKeyCodes.KeyCodeEvent;

public class KeyCodeButton extends ImageButton {
    private TextView label;
    /**
     * Null when the attribute is absent, and such buttons get no touch listener.
     */
    private final KeyCodeEvent keyCode;
    private LinearLayout layout;

    public interface KeyCodeListener {
        void onKeyPress(KeyCodeEvent event);
        void onKeyRelease(KeyCodeEvent event);
    }

    public KeyCodeButton(Context context) {
        // the attribute constructor builds the label and layout that onDraw and setText use
        this(context, null);
    }

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, com.zalletia.resources.R.styleable.RemoteButton);
        try {
            CharSequence event = ta.getString(0);
            if (event != null) {
                // The attribute must name a KeyCodeEvent constant exactly; any other string makes
                // valueOf throw, and the button fails to inflate.
                keyCode = KeyCodeEvent.valueOf(event.toString());
                setupTouchListener();
            } else {
                keyCode = null;
            }
        } finally {
            // Recycled in finally, so the typed array is returned even when valueOf throws.
            ta.recycle();
        }
        configureScale();
        layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);

        label = new TextView(context);
        label.setSingleLine();
        label.setVisibility(VISIBLE);
        // The button's word is its content description, light with a dark edge over any image.
        label.setText(getContentDescription());
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(3, 0, 0, Color.BLACK);
        label.setTextSize(12);
        layout.setPadding(30, 0, 30, 0);
        layout.setClipToPadding(false);
        layout.addView(label);

    }

    private void configureScale() {
        // Shrinks the image to fit inside the button without cropping and never scales it up.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    private void setupTouchListener() {
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Context context = getContext();
                // The view's context itself must implement the interface; a context that wraps an
                // activity does not match, and no key is reported.
                if (context instanceof KeyCodeListener) {
                    KeyCodeListener listener = (KeyCodeListener) context;
                    // A cancelled touch releases the key too.
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.onKeyPress(keyCode);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        listener.onKeyRelease(keyCode);
                        break;
                    }
                }
                // Returning false leaves the event to ImageButton, so pressed state and click
                // listeners still work.
                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean showLabel = getContext() instanceof RemoteMainActivity;
        // The label layout is not in the view tree. It is sized to the button (a software canvas
        // can be the whole window) and drawn over the image on every draw.
        layout.measure(getWidth(), getHeight());
        layout.layout(0, 0, getWidth(), getHeight());
        layout.draw(canvas);
    }

    public void setText(int resID) {
        label.setText(resID);
        // The label is not in the view tree, so the button must redraw itself to show the new
        // text.
        invalidate();
    }

    public void setText(String text) {
        label.setText(text);
        invalidate();
    }
}
