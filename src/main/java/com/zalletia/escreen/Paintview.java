/*
 * Finger-drawing surface: touch events build a smoothed Path, each finished stroke is baked into
 * an off-screen bitmap, and onDraw paints that bitmap and then the stroke still in progress. The
 * color comes from setColor, and clearCanvas, which also runs on every size change, replaces the
 * bitmap with a blank one the size of the view.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Paintview extends View {
    /**
     * Holds every finished stroke. It starts at 1x1 and onSizeChanged recreates it at view size,
     * so any earlier drawing is discarded on a resize.
     */
    private Bitmap bitmap;
    
    private Canvas canvas;
    
    private Paint bitmapPaint;
    
    private Path path;
    
    private Paint paint;
    
    private int width = 1;
    
    private int height = 1;
    
    /**
     * Last point actually added to the path; moveStroke measures its distance threshold from here
     * and endStroke ends the stroke here.
     */
    private float lastX;
    
    private float lastY;
    
    public Paintview(Context context) {
        super(context);
        init(context);
    }
    
    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public Paintview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }
    
    public void setColor(int color) {
        paint.setColor(color);
        
    }
    
    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }
    
    public void clearCanvas() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        path.reset();
        invalidate();
    }
    
    /**
     * Points closer than 4 px on both axes are dropped. Otherwise the curve runs to the midpoint,
     * using the previous point as control: last (10,10) and new (20,14) give quadTo(10,10,15,12),
     * while a new point of (12,13) is ignored because dx=2 and dy=3.
     */
    public void moveStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }
    
    public void endStroke() {
        // quadTo only reached the midpoint, so the line first extends the curve to the last kept
        // point; the path is then committed to the bitmap and emptied so onDraw does not draw it
        // twice.
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, paint);
        path.reset();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        clearCanvas();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // ACTION_DOWN returns before invalidate because a lone moveTo draws nothing; other
        // actions, such as cancel, are consumed without a redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }
}
