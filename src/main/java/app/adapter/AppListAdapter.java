/*
 * Shows a list of AppInfo entries as a RecyclerView grid and starts the one that is tapped.
 * setItems copies the given list into items and redraws everything. onCreateViewHolder inflates a
 * row whose icon and label views AppViewHolder looks up once. onBindViewHolder fills those views
 * and sets a click handler that finds the row's current position before calling launch. items
 * belongs to the adapter, so later changes to the caller's list show only after setItems runs
 * again.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.newbraz.p2p.R;

import java.util.ArrayList;
import java.util.List;

import app.loader.AppInfo;

/**
 * The grid of installed apps (icon and label). A click starts the app's launcher activity in a
 * task of its own.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    public final Context context;
    public final List<AppInfo> items = new ArrayList<>();

    public AppListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the entries; null clears them.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<AppInfo> apps) {
        // The caller's list is copied, not kept, so the adapter's contents change only through
        // this method.
        items.clear();
        if (apps != null)
            items.addAll(apps);
        // The whole list is redrawn because the new entries have no identity in common with the
        // old ones.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.apps_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AppViewHolder holder, int position) {
        AppInfo app = items.get(position);
        holder.labelView.setText(app.label);
        holder.iconView.setImageDrawable(app.icon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the row is bound, because
                // rows can move after binding. A holder that has left the adapter reports a
                // negative position, and the click is then ignored.
                int pos = holder.getAdapterPosition();
                if (pos >= 0 && pos < items.size())
                    launch(items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void launch(AppInfo app) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The package and activity name give the exact component to start, so the system does not
        // need to resolve the intent against other apps.
        intent.setClassName(app.packageName, app.activityName);
        // NEW_TASK is required when context is not an Activity, and it also puts the started app
        // in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView labelView;

        public AppViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.apps_item_icon);
            labelView = view.findViewById(R.id.apps_item_label);
        }
    }
}
