/*
 * Extends Gallery so that touches on the selected ZoomImageView zoom and pan it locally, and each
 * change is reported to a ScaleOrTranslateListener. Touch handling updates the image and posts
 * numbered messages to gestureHandler, which calls the listener on the main thread. A two-finger
 * move scales against the finger distance recorded at the first move. A one-finger drag pans a
 * zoomed image until its edge, then lets the gallery scroll. The public flags zooming and
 * scrolling are read and reset by ImageControl.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.zalletia.escreen.log.Logger;

public class MyGallery extends Gallery implements View.OnTouchListener {
	private ScaleOrTranslateListener scaleListener;
	private ZoomImageView currentImage;
	/**
	 * A baseDistance of 0 means no reference pinch distance yet; originalScale is the image scale
	 * captured at ACTION_DOWN.
	 */
	private float baseDistance, originalScale;
	public Boolean zooming = false, scrolling = false;

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public MyGallery(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	private boolean isRightward(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	public ScaleOrTranslateListener getScaleOrTranslateListener() {
		return scaleListener;
	}

	/**
	 * A rightward swipe becomes D-pad left (previous item) and any other becomes D-pad right, so
	 * each fling moves exactly one item.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int kCode = isRightward(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(kCode, null);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Message 3 reaches the listener as a desktop request.
		gestureHandler.sendEmptyMessage(3);
		super.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Tells the adapter's getView to render real positions while dragging.
		scrolling = true;
		View view = getSelectedView();
		if (view instanceof ZoomImageView) {
			currentImage = (ZoomImageView) view;
			float[] f = new float[9];
			currentImage.getImageMatrix().getValues(f);
			float scaledWidth = currentImage.getScale()
					* currentImage.getImageWidth();
			float scaledHeight = currentImage.getScale()
					* currentImage.getImageHeight();
			// A zoomed image pans inside itself until its edge is reached
			if ((int) scaledWidth > getWidth()
					|| (int) scaledHeight > getHeight()) {
				float tranX = f[Matrix.MTRANS_X];
				float imageWidth = tranX + scaledWidth;
				Rect r = new Rect();
				currentImage.getGlobalVisibleRect(r);
				// A positive distanceX is a drag toward the next item; if the image's right edge
				// is already inside the gallery, or the view starts right of the screen's left
				// edge, the gallery scrolls instead of panning.
				if (distanceX > 0) {
					if (r.left > 0 || imageWidth < getWidth()) {
						super.onScroll(e1, e2, distanceX, distanceY);
						return false;
					}
				} else if (distanceX < 0) {
					if (r.right < getWidth() || tranX > 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
						return false;
					}
				} else {
					return false;
				}
				// Panning moves by the negated distances and reports the new state through message
				// 1.
				currentImage.translate(-distanceX, -distanceY);
				gestureHandler.sendEmptyMessage(1);
				return false;
			}
		}
		super.onScroll(e1, e2, distanceX, distanceY);
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		View curView = getSelectedView();
		Message msg = new Message();
		if (curView instanceof ZoomImageView) {
			currentImage = (ZoomImageView) curView;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				baseDistance = 0;
				originalScale = currentImage.getScale();
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE
					&& event.getPointerCount() == 2) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				float value = (float) Math.sqrt(x * x + y * y);
				zooming = true;
				gestureHandler.sendEmptyMessage(2);
				// The first two-finger move only records the distance; e.g. 200 px at the start
				// and 300 px now gives 1.5, which with originalScale 2 scales to 3.
				if (baseDistance == 0) {
					baseDistance = value;
				} else {
					float scale = value / baseDistance;
					Logger.error("value== " + value + "  ,scale== " + scale
							+ " ,originalScale== " + originalScale + "value== "
							+ value);
					if (scale != 1) {
						// Adding the pointer difference back makes the focus equal to pointer 0's
						// position.
						float focusX = event.getX(1) + x;
						float focusY = event.getY(1) + y;
						currentImage
								.scale(originalScale * scale, focusX, focusY);
						msg.what = 0;
						msg.obj = originalScale * scale;
						gestureHandler.sendMessage(msg);
					}
				}
			}
		}
		// Returns false so Gallery still handles every touch.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On finger lift the selected image is settled before the normal Gallery handling.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			View view = getSelectedView();
			if (view instanceof ZoomImageView) {
				currentImage = (ZoomImageView) view;
				currentImage.settle(true, true);
			}
		}
		return super.onTouchEvent(event);
	}

	public void setScaleOrTranslateListener(ScaleOrTranslateListener listener) {
		this.scaleListener = listener;
	}

	private Handler gestureHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (scaleListener != null) {
					float[] focus = currentImage.getCenterPoint();
					float f = (Float) msg.obj;
					// Clamp the reported scale to 0.8..8
					if (f > 8) {
						f = 8;
					}
					if (f < 0.8f) {
						f = 0.8f;
					}
					scaleListener.onScale(f, focus[0], focus[1]);
				}
				break;
			case 1:
				if (scaleListener != null) {
					float[] focus = currentImage.getCenterPoint();
					scaleListener.onTranslate(currentImage.getScale(),
							focus[0], focus[1]);
				}
				break;
			case 2:
				if (scaleListener != null) {
					// Sent on every two-finger move, so the listener can stop playback while a
					// pinch is in progress.
					scaleListener.onStopRequest(zooming);
				}
				break;
			case 3:
				if (scaleListener != null) {
					scaleListener.onDesktopRequest();
				}
				break;

			default:
				break;
			}
		}
	};

	public interface ScaleOrTranslateListener {
		public void onScale(float scale, float focusX, float focusY);

		public void onTranslate(float scale, float focusX, float focusY);

		public void onDesktopRequest();

		public void onStopRequest(Boolean zooming);
	}

}
