/*
 * Page transformer for the notification pager. Pages at or left of center show at full size, and
 * pages up to one width to the right fade and shrink while sliding back under the current page.
 * Pages further away are hidden.
 */
package com.torvalin.notifypro.presenter_wear;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static float minScale = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) { // [-Infinity,-1)
            view.setAlpha(0);

        } else if (position <= 0) {// [-1,0]
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position <= 1) { // (0,1]
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);
            // Scale runs from 1 at position 0 down to minScale at 1. At position 0.5: scale 0.75 +
            // 0.25 × 0.5 = 0.875, alpha 0.5, shifted left by half the width.
            float scaleFactor = minScale
                    + (1 - minScale) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1,+Infinity]
            view.setAlpha(0);
        }
    }

}
