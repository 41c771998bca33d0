/*
 * Shows each ExclDirValues as a row with its name, full path and a delete button, and handles
 * deletion itself. Tapping delete removes the row from the list passed in, tells the RecyclerView,
 * then calls the registered ClickListener. getItem returns a row's path, which
 * ExclDirActivity.saveFolders reads to persist the remaining rows. Whether the dark theme is on is
 * read from preferences each time a row view is created.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class ExclDirAdapter extends RecyclerView.Adapter<ExclDirAdapter.ExclDirVH> {
    private LayoutInflater inflater;
    List<ExclDirValues> data = Collections.emptyList();
    private ClickListener clickListener;
    private Context ctx;
    /**
     * Refreshed on each onCreateViewHolder and read on every bind.
     */
    private boolean theme;

    public ExclDirAdapter(Context ctx, List<ExclDirValues> folder_data) {
        inflater = LayoutInflater.from(ctx);
        this.data = folder_data;
        this.ctx = ctx;
    }

    @Override
    public ExclDirVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.excl_dir_row, parent, false);
        SharedPreferences preferences = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        theme = preferences.getBoolean("theme", true);
        ExclDirVH folder = new ExclDirVH(view);

        return folder;
    }

    @Override
    public void onBindViewHolder(ExclDirVH holder, int position) {
        ExclDirValues current = data.get(position);
        holder.dir_name.setText(current.name);
        holder.dir_path.setText(current.path);

        // Only the dark theme recolours the name; the light theme keeps the layout's colour.
        if (!theme) {
            holder.dir_name.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Gives back the full path, not the display name.
     */
    public String getItem(int position) {
        return data.get(position).path;
    }

    class ExclDirVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView dir_name;
        TextView dir_path;
        ImageButton delete_btn;

        public ExclDirVH(View itemView) {
            super(itemView);
            this.dir_name = (TextView)itemView.findViewById(R.id.dir_name);
            this.dir_path = (TextView)itemView.findViewById(R.id.dir_path);
            this.delete_btn = (ImageButton)itemView.findViewById(R.id.delete_btn);

            delete_btn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The holder's current position, which already accounts for earlier removals.
            int position = getAdapterPosition();
            // A second tap while the row is leaving finds no position.
            if (position == RecyclerView.NO_POSITION) return;
            // Removes from the list given to the constructor, so that list must be mutable;
            // ExclDirActivity passes an ArrayList.
            data.remove(position);
            notifyItemRemoved(position);
            // Rows from the removed position onward are rebound.
            notifyItemRangeChanged(position, data.size());

            // Runs after the removal, so the listener sees the reduced item count.
            if (clickListener != null) clickListener.itemClicked(v);
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void itemClicked(View view);
    }
}
