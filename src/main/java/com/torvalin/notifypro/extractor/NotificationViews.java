/*
 * Helps read the views of another app's notification. It provides a context for the posting
 * package, a recursive search of a view tree for views of one type, and two filters over the text
 * views found. The only state is the result list inside each ViewFinder.
 */
package com.torvalin.notifypro.extractor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public final class NotificationViews {
    public static Context createNotificationContext(Context context, StatusBarNotification statusBarNotification) {
        try {
            // CONTEXT_RESTRICTED gives a context for the posting package without enabling its
            // code. Null is returned when the package cannot be found, so callers must check for
            // it.
            return context.createPackageContext(statusBarNotification.getPackageName(), Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Extractor", "Failed to create notification's context");
        }
        return null;
    }


    public static class ViewFinder<T extends View> {
        private final Class<T> tClass;
        /**
         * Filled by findViews and never cleared, so a second findViews on the same finder returns
         * the earlier matches plus the new ones.
         */
        private final ArrayList<T> views = new ArrayList<>();

        public ViewFinder(Class<T> tClass) {
            this.tClass = tClass;
        }

        public ArrayList<T> findViews(ViewGroup viewGroup) {
            int count = viewGroup.getChildCount();
            View view;
            for (int i = 0; i < count; i++) {
                view = viewGroup.getChildAt(i);
                if (view != null) {
                    // A matching view is collected and not searched further, so a matching
                    // ViewGroup's children are skipped; only non-matching groups are searched
                    // recursively.
                    if (tClass.isAssignableFrom(view.getClass())) {
                        views.add((T) view);
                    } else if (view instanceof ViewGroup) {
                        findViews((ViewGroup) view);
                    }
                }
            }

            return views;
        }
    }

    /**
     * Walks from the end and removes only the first clickable or non-visible view it meets, then
     * stops; for example, [a, hidden b, clickable c] loses only c.
     */
    public static void removeLastUnwanted(ArrayList<TextView> views) {
        for (int i = views.size() - 1; i >= 0; i--) {
            TextView textView = views.get(i);
            if (textView.isClickable() || textView.getVisibility() != View.VISIBLE) {
                views.remove(i);
                return;
            }
        }
    }

    public static TextView largestTextView(ArrayList<TextView> textViews) {
        TextView largest = null;
        for (TextView textView : textViews) {
            // Strict greater-than keeps the earliest of several equal sizes.
            if (largest == null || textView.getTextSize() > largest.getTextSize()) {
                largest = textView;
            }
        }
        // An empty list leaves largest null, and with assertions disabled null is returned.
        assert largest != null;
        return largest;
    }
}
