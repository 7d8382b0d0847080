/*
 * Caps a ScrollView's height. Every measure pass replaces the parent's height constraint with an
 * AT_MOST limit of heightDp converted to pixels. The view therefore shrinks to fit short content
 * and scrolls once content is taller than the cap. The static dpToPx converts using the current
 * display density.
 */
package com.torvalin.notifypro.presenter_wear;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    //maximum height in dp
    public int heightDp = 120;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is discarded, so the cap holds whatever the parent offers; with
        // heightDp 120 on a density-2.0 display the limit is 240 px.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(dpToPx(getResources(), heightDp),
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static int dpToPx(Resources resources, int dp) {
        return (int)TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
