package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image fitted to the view that can be zoomed, panned and rotated. A scale of 1 is the fitted
 * size; getImageWidth and getImageHeight give that fitted size.
 */
public class ZoomImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	/**
	 * The fitted scale. getScale divides by it so that the fitted size reads as 1.
	 */
	private float baseScale = 1f;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private int drawableWidth() {
		return getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
	}

	private int drawableHeight() {
		return getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
	}

	/** Fits the whole image into the view, centred. */
	private void fit() {
		int dw = drawableWidth(), dh = drawableHeight();
		matrix.reset();
		// With no drawable or an unmeasured view the matrix stays identity, and baseScale keeps
		// its last value.
		if (dw > 0 && dh > 0 && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio makes the whole image fit. A 2000x1000 image in a 1080x1920 view
			// gets 0.54, which makes it 1080x540 with 690 px above it.
			baseScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
			matrix.setScale(baseScale, baseScale);
			matrix.postTranslate((getWidth() - dw * baseScale) / 2, (getHeight() - dh * baseScale) / 2);
		}
		setImageMatrix(matrix);
	}

	public float getScale() {
		float[] v = new float[9];
		matrix.getValues(v);
		// Using the skew term keeps the scale right after rotating. At 90 degrees the scale moves
		// from MSCALE_X into MSKEW_Y.
		return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]) / baseScale;
	}

	public float getImageWidth() {
		return drawableWidth() * baseScale;
	}

	public float getImageHeight() {
		return drawableHeight() * baseScale;
	}

	public void scale(float scale, float focusX, float focusY) {
		// scale is absolute against the fitted size; factor turns it into a step from the current
		// scale. At 2, scale(3) multiplies by 1.5.
		float factor = scale / getScale();
		matrix.postScale(factor, factor, focusX, focusY);
		setImageMatrix(matrix);
	}

	public void translate(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	public void rotate(int degrees) {
		// Rotates about the view's centre, not the image's.
		matrix.postRotate(degrees, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, else pulls back an edge
	 * that left a gap.
	 */
	public void settle(boolean horizontal, boolean vertical) {
		RectF rect = new RectF(0, 0, drawableWidth(), drawableHeight());
		matrix.mapRect(rect);
		float dx = 0, dy = 0;
		if (horizontal) {
			dx = offset(rect.left, rect.right, getWidth());
		}
		if (vertical) {
			dy = offset(rect.top, rect.bottom, getHeight());
		}
		translate(dx, dy);
	}

	private static float offset(float start, float end, int size) {
		// Narrower than the view, the image is centred. With size 1000 and the image at 0..600, it
		// moves by 200.
		if (end - start < size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	/**
	 * The image point under the view's centre, as fractions of the image's width and height.
	 */
	public float[] getCenterPoint() {
		float[] point = { getWidth() / 2f, getHeight() / 2f };
		Matrix inverse = new Matrix();
		// The matrix cannot be inverted when it has been scaled to zero.
		if (drawableWidth() == 0 || drawableHeight() == 0 || !matrix.invert(inverse)) {
			return new float[] { 0.5f, 0.5f };
		}
		inverse.mapPoints(point);
		return new float[] { point[0] / drawableWidth(), point[1] / drawableHeight() };
	}
}
