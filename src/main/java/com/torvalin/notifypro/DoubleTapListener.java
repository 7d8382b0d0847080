/*
 * Locks the screen on a double tap through AppHelper.lockScreen, which does nothing unless the
 * device admin is active; returning true consumes the event.
 */
package com.torvalin.notifypro;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    Context context;

    public DoubleTapListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        AppHelper.lockScreen(context);
        return true;
    }
}
