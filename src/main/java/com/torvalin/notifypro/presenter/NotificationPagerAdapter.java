/*
 * Holds the pager pages as two parallel lists, views and icons, kept at the same indexes so that
 * getIcon(i) gives the tab icon for page i. Each page object is the view itself. Removals and
 * clears detach the adapter from the pager and attach it again, so the pager rebuilds its pages
 * from the lists instead of keeping cached ones. Each time a page becomes primary, the pager
 * container is resized to that page's measured height.
 */
package com.torvalin.notifypro.presenter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torvalin.notifypro.indicators.IconPagerSource;

import java.util.ArrayList;

class NotificationPagerAdapter extends PagerAdapter implements IconPagerSource {

    private ArrayList<View> views;
    private ArrayList<Drawable> icons;

    public NotificationPagerAdapter() {
        views = new ArrayList<View>();
        icons = new ArrayList<Drawable>();
    }

    @Override
    public int getItemPosition(Object object) {
        // Views still in the list report their current index, and removed ones report
        // POSITION_NONE so the pager destroys them on the next data change.
        int index = views.indexOf(object);
        if (index == -1) return POSITION_NONE;
        else return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);

        // light background for API 21+, dark background below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The colours match the slider background chosen by API level in SliderSurfaceView.
            v.setBackground(new ColorDrawable(0xFFEEEEEE));
        } else {
            v.setBackground(new ColorDrawable(0xFF111111));
        }

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        if (views != null) {
            return views.size();
        } else {
            return 0;
        }
    }

    public int addView(View v, Drawable icon) {
        return insertView(v, icon, views.size());
    }

    public int insertView(View v, Drawable icon, int position) {
        // Both lists grow together; a position outside 0..size throws before either list changes.
        views.add(position, v);
        icons.add(position, icon);
        return position;
    }

    public int removeViewAt(ViewPager pager, int position) {
        // A bad position, such as -1, is caught and printed, and the unchanged size is returned,
        // so the caller sees the count it had before.
        pager.setAdapter(null);
        try {
            // remove the views, so that pager doesn't cache the views to be removed
            views.remove(position);
            icons.remove(position);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pager.setAdapter(this);

        return views.size();
    }

    /**
     * Clearing uses the same detach and reattach cycle as removal, leaving the pager with no
     * pages.
     */
    public void clearViews(ViewPager pager) {
        pager.setAdapter(null);
        try {
            // remove the views, so that pager doesn't cache the views to be removed
            views.clear();
            icons.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pager.setAdapter(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the page
        // object.
        return (view == object);
    }

    @Override
    public Drawable getIcon(int position) {
        return icons.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Empty titles, since the indicator shows icons only.
        return "";
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        resizePage(container, position);
    }

    public void resizePage(ViewGroup container, int position) {
        try {
            View view = views.get(position);
            // Measures at the container's exact width with unbounded height, which gives the
            // page's natural content height.
            view.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            /*
             * Fix for unexpected measure height
			*/
            if (view.getMeasuredHeight() < 10000) {
                // A measured height of 10000 px or more is ignored and the old size kept; a
                // position with no page is skipped by the catch below.
                container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, view.getMeasuredHeight()));
            }
        } catch (IndexOutOfBoundsException ibe) {
            // ignored: there is no page at this position
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
