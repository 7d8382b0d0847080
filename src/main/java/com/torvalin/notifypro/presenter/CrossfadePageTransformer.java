package com.torvalin.notifypro.presenter;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Keeps every page in place and fades it by its distance from the centre, so one page crossfades
 * into the next.
 */
public class CrossfadePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        if (position <= -1 || position >= 1) { // [-Infinity,-1] or [1,+Infinity]
            view.setAlpha(0);
        } else { // (-1,1)
            // Translating by -position * width cancels the pager's own slide.
            view.setTranslationX(view.getWidth() * -position);
            // Alpha falls linearly with distance: at position 0.25 the page shows at 0.75.
            view.setAlpha(1 - Math.abs(position));
        }
    }
}
