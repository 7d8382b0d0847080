/*
 * Draws the slide control on a SurfaceView: a dismiss icon at the left limit, a view icon at the
 * right limit, and a lock icon or handle at the current x position. Drawing locks the holder's
 * canvas directly and does nothing when no canvas is available. computeLayout and loadBitmaps must
 * both run before drawSlider or distance checks, because they set the limits, the centre and the
 * icon half sizes. The surface callbacks only record whether the surface exists.
 */
package com.torvalin.notifypro.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torvalin.notifyfree.R;

public class SliderSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
   
    protected SurfaceHolder surfaceHolder;
    protected float leftLimit;
    protected float rightLimit;
    protected float centerX;
    protected float centerY;
    protected float iconHalfWidth;
    protected float iconHalfHeight;
    protected float currentX;
    protected boolean surfaceReady = false;

    private int backgroundColor;
    private Canvas canvas;
    private Bitmap lockBitmap, handleBitmap, viewBitmap, viewActiveBitmap, dismissBitmap, dismissActiveBitmap;

    public SliderSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The background follows the page colour the pager adapter uses for the same API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backgroundColor = Color.rgb(238, 238, 238);
        } else {
            backgroundColor = Color.rgb(17, 17, 17);
        }

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    protected void computeLayout(float width, float height, int padding) {
        centerX = width / 2;
        centerY = height / 2;
        // Limits sit three eighths of the width from the centre, moved inwards by the padding:
        // width 800 and padding 20 give centre 400, left 120 and right 680.
        leftLimit = centerX - width * 3 / 8 + padding;
        rightLimit = centerX + width * 3 / 8 - padding;
    }

    protected void loadBitmaps() {
        Resources resources = getResources();
        lockBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_lock_lock);
        handleBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_lock_handle);
        viewBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_lock_view);
        viewActiveBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_lock_view0);
        dismissBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_lock_dismiss);
        dismissActiveBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_lock_dismiss0);

        // The lock icon's size is used to place every icon; integer division rounds down, so a 97
        // px icon gives a half width of 48.
        iconHalfWidth = lockBitmap.getWidth() / 2;
        iconHalfHeight = lockBitmap.getHeight() / 2;
    }

    protected double distance(float[] a, float[] b) {
        // Straight-line distance between two (x, y) points.
        return Math.sqrt(
            Math.pow((a[0] - b[0]), 2) +
            Math.pow((a[1] - b[1]), 2));
    }

    protected void drawSlider(float x, boolean touching) {
        
        canvas = surfaceHolder.lockCanvas();
        if (canvas == null) return;
        
        // x is clamped to the limits: with limits 120 and 680, an x of 50 draws at 120. Exact
        // equality with a limit below then means the handle is pinned at that end.
        if (x < centerX) {
            currentX = (x < leftLimit) ? leftLimit : x;
        } else {
            currentX = (x > rightLimit) ? rightLimit : x;
        }

        canvas.drawColor(backgroundColor);

        if (currentX == leftLimit) {
            canvas.drawBitmap(dismissActiveBitmap, leftLimit - iconHalfWidth, centerY - iconHalfHeight, null);
        } else {
            canvas.drawBitmap(dismissBitmap, leftLimit - iconHalfWidth, centerY - iconHalfHeight, null);
        }

        if (currentX == rightLimit) {
            canvas.drawBitmap(viewActiveBitmap, rightLimit - iconHalfWidth, centerY - iconHalfHeight, null);
        } else {
            canvas.drawBitmap(viewBitmap, rightLimit - iconHalfWidth, centerY - iconHalfHeight, null);
        }

        // Released, the lock icon is drawn; held at either end, no handle is drawn, so only the
        // active end icon shows; otherwise the handle follows the finger.
        if (!touching) {
            canvas.drawBitmap(lockBitmap, currentX - iconHalfWidth, centerY - iconHalfHeight, null);
        } else if (currentX == leftLimit || currentX == rightLimit){
            //don't draw anything
        } else {
            canvas.drawBitmap(handleBitmap, currentX - iconHalfWidth, centerY - iconHalfHeight, null);
        }

        // Posting the canvas also releases the lock taken at the start.
        surfaceHolder.unlockCanvasAndPost(canvas);

    }
}
