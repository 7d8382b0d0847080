/*
 * Hides the floating action button while content scrolls toward its end and shows it again when
 * content scrolls back, by hooking CoordinatorLayout's nested scroll callbacks. The two overrides
 * only delegate to public methods that hold the logic.
 */
package com.torvalin.notifypro.appui;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    /**
     * CoordinatorLayout needs this two-argument constructor to create a behavior declared in
     * layout XML; the context and attrs are not used.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        // default implementation
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        return shouldStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        handleNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    public boolean shouldStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                           View directTargetChild, View target, int nestedScrollAxes) {
        // Only a value exactly equal to the vertical axis is accepted here; any other value,
        // combined axes included, is left to the default behavior.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    public void handleNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                   View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // dyConsumed is positive when content moved toward its end and negative when it moved
        // back. The visibility checks keep hide or show from being called again on every scroll
        // step.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
}
