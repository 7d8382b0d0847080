/*
 * Lists installed apps as rows that each show a label, an icon and a corner marker, and lets a tap
 * flip an app's mark. A tap saves the new mark through the owning fragment, changes the shared
 * entry in place and then redraws every row. The corner a marked row gets depends on blackMode,
 * which the fragment sets from the saved mode and changes after the user confirms a new one.
 */
package com.torvalin.notifypro.appui.blacklist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppHelper.AppEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base Adapter is used without a type argument, so the holder methods below take the plain
 * ViewHolder type and cast it to AppViewHolder.
 */
public class BlacklistAdapter extends RecyclerView.Adapter {

    /**
     * This is the same list object the fragment holds, so changes made by toggleItem are seen
     * there too.
     */
    private List<AppEntry> apps;
    private LayoutInflater inflater;
    private final Drawable defaultIcon;
    private final Drawable blockedCorner;
    private final Drawable allowedCorner;
    private ConcurrentHashMap<String, Drawable> iconCache;
    private final PackageManager packageManager;
    /**
     * Stays false until setBlackMode is called, which showList does right after building the
     * adapter.
     */
    private boolean blackMode;
    private final BlacklistFragment marks;

    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;
        ImageView icon, corner;
        View root;

        public AppViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.textView);
            icon = (ImageView) itemView.findViewById(R.id.sideIconView);
            corner = (ImageView) itemView.findViewById(R.id.cornerImage);
            root = itemView.findViewById(R.id.rootLayout);
            itemView.setOnClickListener(this);
        }

        /**
         * Setting the default icon first means a recycled holder never keeps the previous app's
         * icon when the lookup below fails. The icon is looked up from PackageManager on each
         * bind, on the calling thread.
         */
        public void bind(AppEntry app) {
            label.setText(app.label);
            icon.setImageDrawable(defaultIcon);
            try {
                // A missing package or an OutOfMemoryError leaves the default icon in place.
                icon.setImageDrawable(packageManager.getApplicationIcon(app.packageName));
            } catch (PackageManager.NameNotFoundException e) {
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // Marked with blackMode true gives blockedCorner, marked with blackMode false gives
            // allowedCorner, and unmarked gives null, which also clears a corner left over from a
            // recycled row.
            if (app.marked) {
                if (blackMode) {
                    corner.setImageDrawable(blockedCorner);
                } else {
                    corner.setImageDrawable(allowedCorner);
                }
            } else {
                corner.setImageDrawable(null);
            }
        }

        @Override
        public void onClick(View v) {
            toggleItem(getAdapterPosition());
            // Redraws all rows rather than only the tapped one.
            BlacklistAdapter.this.notifyDataSetChanged();
        }
    }

    public BlacklistAdapter(Context context, List<AppEntry> apps, BlacklistFragment marks) {
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
        iconCache = new ConcurrentHashMap<>();
        this.apps = apps;
        this.marks = marks;
        // The three drawables are loaded once here and shared by every row.
        defaultIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        blockedCorner = context.getResources().getDrawable(R.drawable.red_corner);
        allowedCorner = context.getResources().getDrawable(R.drawable.green_corner);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public AppViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because RecyclerView attaches the row itself.
        View v = inflater.inflate(R.layout.blacklist_list_item, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AppViewHolder) holder, position);
    }

    public void bindViewHolder(AppViewHolder holder, int position) {
        AppEntry app = apps.get(position);
        holder.bind(app);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Visible rows only change after a later notifyDataSetChanged, as confirmModeChange does.
     */
    public void setBlackMode(Boolean blackMode) {
        this.blackMode = blackMode;
    }

    /**
     * The inverted mark is saved before the entry changes, so the stored and shown states move
     * together. Removing and re-adding at the same index keeps the order: an entry at index 3
     * marked false is saved as true and is still at index 3.
     */
    public void toggleItem(int position) {
        AppEntry app = apps.get(position);
        marks.setMarked(app.packageName, !app.marked);
        app.marked = !app.marked;
        apps.remove(position);
        apps.add(position, app);
    }

}
