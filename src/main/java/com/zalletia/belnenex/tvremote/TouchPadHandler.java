/*
 * Forwards every touch on a view to a RemoteClient, and the constructor registers the handler as
 * the view's touch listener. Each event goes first to the optional touch-state callbacks and then
 * to a gesture detector, which turns a long press into sendTouchLongPress. It then goes to the
 * optional motion listener and finally to sendTouch.
 */
package com.zalletia.belnenex.tvremote;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public final class TouchPadHandler implements View.OnTouchListener {
    
    private TouchListener motionListener;
    private RemoteClient touchEventHandler;
    private TouchStateListener touchStateListener;

    private GestureDetectorCompat gestureDetector;
    /**
     * Only the long press reaches the remote; the other callbacks do nothing and return false.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.e("belnenex","this long press........");
            touchEventHandler.sendTouchLongPress(motionEvent);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    public TouchPadHandler(View touchBoard, RemoteClient touchEventHandler) {
        this.touchEventHandler = touchEventHandler;
        // With a null view nothing is registered, and events arrive only if onTouch is called
        // directly.
        if (touchBoard != null) touchBoard.setOnTouchListener(this);
    }

    public void setMotionListener(TouchListener motionListener) {
        this.motionListener = motionListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (touchStateListener != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStateListener.onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                    touchStateListener.onTouchUp();
                    break;
            }
        }

        // Built on the first event because its context comes from the touched view.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetectorCompat(view.getContext(), gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }

        gestureDetector.onTouchEvent(motionEvent);

        if (motionListener != null) motionListener.onMotionEvent(motionEvent);

        // Sent for every event, long press or not, so touchEventHandler must be non-null.
        touchEventHandler.sendTouch(motionEvent);

        // Consuming the down event keeps the rest of the gesture, moves and up included, coming to
        // this listener.
        return true;
    }

    public interface TouchListener {
        void onMotionEvent(MotionEvent motionEvent);
    }

    public interface TouchStateListener {
        void onTouchDown();
        void onTouchUp();
    }
}
