/*
 * An edit field whose text fades out after each non-empty change. When the fade ends, the text
 * goes to the interceptor and the field is cleared. Key events reach the interceptor before the
 * input method sees them, and touches are ignored.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;

import com.zalletia.wiselink.R;

public final class FadingTextView extends EditText {
    private final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
    private InterceptorListener interceptor;
    public FadingTextView(Context context) {
        super(context);
        setupAnimation();
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAnimation();
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAnimation();
    }

    private void setupAnimation() {
        // The fade length comes from an integer resource. fillAfter keeps the view transparent
        // once the fade ends, until the next fade restarts it at full opacity.
        fadeAnimation.setDuration(getContext().getResources().getInteger(R.integer.fading_text_timeout));
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (interceptor != null) interceptor.onTextFaded(getText());
                // Clearing fires onTextChanged with empty text, which the empty check skips, so no
                // new fade starts.
                setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        setAnimation(fadeAnimation);
    }

    private void startFade() {
        // Resetting first lets each new character restart a running fade from the beginning.
        fadeAnimation.reset();
        fadeAnimation.start();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (interceptor != null) interceptor.onPreImeKey(keyCode, event);
        // The key always reaches the superclass, whatever the interceptor returns.
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView's constructor sets a layout's text before this class's fields exist.
        if (!TextUtils.isEmpty(text) && fadeAnimation != null) startFade();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false drops taps, so they neither move the cursor nor focus the field.
        return false;
    }

    public void setInterceptor(InterceptorListener interceptor) {
        this.interceptor = interceptor;
    }

    public interface InterceptorListener {
        boolean onPreImeKey(int keyCode, KeyEvent event);
        boolean onTextFaded(CharSequence text);
    }
}
