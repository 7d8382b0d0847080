package com.torvalin.notifypro.indicators;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page icons, taken from the pager's adapter as an IconPagerSource. The current page's
 * icon is shown in full and the others faded; a tap on an icon moves the pager to its page.
 */
public class IconIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager pager;

    public IconIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        // Removing first keeps a single listener when the same pager is set again.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        pager = viewPager;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        // The adapter must implement IconPagerSource or this cast throws. setViewPager must run
        // first, since pager is null until then.
        IconPagerSource source = (IconPagerSource) pager.getAdapter();
        // 32 dp per icon: at a density of 2 this is 64 pixels square.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < source.getCount(); i++) {
            // Copied to a final local so each click listener keeps its own page index.
            final int page = i;
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(source.getIcon(i));
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            addView(icon, new LayoutParams(size, size));
        }
        // Fades the new icons at once instead of waiting for the next page change.
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
