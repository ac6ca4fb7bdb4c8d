/*
 * Floating system-alert overlay with a pen button, a color picker, a save button and a Paintview
 * for drawing over other apps. The constructor inflates the layout and calls collapse, which
 * already adds the window, so a new instance is on screen at once and must be taken down with
 * detach. The pen button switches between a small toolbar window and a full-screen drawing window
 * by rewriting one shared LayoutParams, and the color buttons push the chosen color into the
 * Paintview. The save flag is only set here; ScreenCapService's capture thread reads and resets
 * it.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.zalletia.wiselink.R;

public class PenToolbar implements OnClickListener {
    
    private Context context;
    
    private WindowManager windowManager;
    
    private View view;
    
    /**
     * True once the view is in the WindowManager. A second addView of the same view fails, so
     * collapse and expandPanel switch to updateViewLayout, and detach removes the view only when
     * this is set.
     */
    private boolean attached;
    
    /**
     * collapse sets this true and expandPanel sets it false; togglePen reads it with that meaning
     * and clears and collapses when it is false.
     */
    private boolean expanded;
    
    private Paintview paintView;
    
    private int penColor;
    
    /**
     * The save button sets it; the capture thread reads and clears it, then writes its next
     * captured frame to storage.
     */
    private boolean saveRequested;
    
    private WindowManager.LayoutParams layoutParams;
    
    private View colorButton;
    
    private View saveButton;
    
    private View penButton;
    
    public PenToolbar(Context context) {
        this.context = context;
        init();
    }
    
    private void init() {
        windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        view = LayoutInflater.from(context).inflate(R.layout.pen, null);
        penButton = view.findViewById(R.id.pen);
        penButton.setOnClickListener(this);
        colorButton = view.findViewById(R.id.change_color);
        colorButton.setOnClickListener(this);
        saveButton = view.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.GONE);
        view.findViewById(R.id.red).setOnClickListener(this);
        view.findViewById(R.id.white).setOnClickListener(this);
        view.findViewById(R.id.black).setOnClickListener(this);
        view.findViewById(R.id.yello).setOnClickListener(this);
        view.findViewById(R.id.blue).setOnClickListener(this);
        paintView = (Paintview)view.findViewById(R.id.paint_view);
        // collapse and expandPanel share this one params object, and each rewrites type, flags,
        // size and gravity before applying it.
        layoutParams = new LayoutParams();
        collapse();
    }
    
    private void showColors() {
        view.findViewById(R.id.red).setVisibility(View.VISIBLE);
        view.findViewById(R.id.white).setVisibility(View.VISIBLE);
        view.findViewById(R.id.black).setVisibility(View.VISIBLE);
        view.findViewById(R.id.yello).setVisibility(View.VISIBLE);
        view.findViewById(R.id.blue).setVisibility(View.VISIBLE);
    }
    
    private void hideColors() {
        view.findViewById(R.id.red).setVisibility(View.GONE);
        view.findViewById(R.id.white).setVisibility(View.GONE);
        view.findViewById(R.id.black).setVisibility(View.GONE);
        view.findViewById(R.id.yello).setVisibility(View.GONE);
        view.findViewById(R.id.blue).setVisibility(View.GONE);
    }
    
    private void expandPanel() {
        expanded = false;
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind, and
        // FLAG_NOT_FOCUSABLE leaves key input with them. At MATCH_PARENT size, almost every touch
        // lands in this window.
        layoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        paintView.setVisibility(View.VISIBLE);
        if (!attached) {
            windowManager.addView(view, layoutParams);
        } else {
            windowManager.updateViewLayout(view, layoutParams);
        }
        attached = true;
    }
    
    private void togglePen() {
        // From the full-screen state this wipes the drawing and shrinks back. Otherwise it opens
        // the drawing window with red preset, so every opening starts red whatever color was
        // chosen last.
        if (!expanded) {
            paintView.clearCanvas();
            collapse();
            penButton.setBackgroundResource(R.drawable.open);
            colorButton.setVisibility(View.GONE);
            hideColors();
        } else {
            penColor = 0xffff0000;
            paintView.setColor(penColor);
            expandPanel();
            penButton.setBackgroundResource(R.drawable.close);
            colorButton.setVisibility(View.VISIBLE);
        }
    }
    
    public void collapse() {
        expanded = true;
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        // Places the collapsed toolbar 80 px below the top-right corner. expandPanel never resets
        // y, so it stays 80 there too.
        layoutParams.y = 80;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        paintView.setVisibility(View.GONE);
        if (!attached) {
            windowManager.addView(view, layoutParams);
        } else {
            windowManager.updateViewLayout(view, layoutParams);
        }
        attached = true;
    }
    
    public void setSaveRequested(boolean saveRequested) {
        this.saveRequested = saveRequested;
    }
    
    public void detach() {
        // a stop and then the service's end both detach it; only an attached view can be removed
        if (attached) {
            windowManager.removeView(view);
            attached = false;
        }
    }
    
    public boolean isSaveRequested() {
        return saveRequested;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Stays true only for the five color buttons. Every other case clears it, so the shared
        // tail below applies the color and closes the picker only after a color is picked.
        boolean colorChaned = true;
        switch (id) {
            case R.id.pen:
                togglePen();
                colorChaned = false;
                break;
            case R.id.change_color:
                showColors();
                // Hides the change_color button itself while the picker is open; the color tail
                // makes it visible again.
                v.setVisibility(View.GONE);
                colorChaned = false;
                break;
            case R.id.red:
                penColor = 0xffff0000;
                break;
            case R.id.white:
                penColor = 0xffffffff;
                break;
            case R.id.black:
                penColor = 0xff000000;
                break;
            case R.id.yello:
                penColor = 0xfffff100;
                break;
            case R.id.blue:
                penColor = 0xff00c2ff;
                break;
            case R.id.save:
                saveRequested = true;
                colorChaned = false;
                break;
            default:
                colorChaned = false;
                break;
        }
        if (colorChaned) {
            paintView.setColor(penColor);
            penButton.setBackgroundResource(R.drawable.close);
            hideColors();
            ((View)colorButton).setVisibility(View.VISIBLE);
        }
    }
    
}
