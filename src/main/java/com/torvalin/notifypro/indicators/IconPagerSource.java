package com.torvalin.notifypro.indicators;

import android.graphics.drawable.Drawable;

/**
 * A pager adapter whose pages each have an icon for the page indicator.
 */
public interface IconPagerSource {

    /**
     * Called for every position from 0 to getCount() minus one on each rebuild.
     */
    Drawable getIcon(int position);

    int getCount();
}
