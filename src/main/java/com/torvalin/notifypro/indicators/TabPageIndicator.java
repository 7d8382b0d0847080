package com.torvalin.notifypro.indicators;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The legacy presenter's page indicator; it shows the page icons as IconIndicator does.
 */
public class TabPageIndicator extends IconIndicator {

    /**
     * Built from layout attributes; it adds nothing to IconIndicator's behaviour.
     */
    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
