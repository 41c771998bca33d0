/*
 * Shows each folder as a grid row, with a thumbnail loaded by Glide from the entry's img file and
 * the entry's name, and lets the user pick several folders through the drag-select base adapter. A
 * long press turns on selection mode and passes the position to the constructor callback. Later
 * taps go to the listener set with setClickListener, which receives the folder's name, img path
 * and id together with the current mode. The selection flag and the two theme flags are fields
 * shared by every view holder. The theme flags are read from the "preferences" store each time a
 * holder is created, so they are set before any bind uses them.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FolderAdapter extends DragSelectRecyclerViewAdapter<FolderAdapter.FolderVH> {
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list by plain assignment, so the
     * adapter reads the caller's list directly.
     */
    List<FolderValues> data = Collections.emptyList();
    private ClickListener clickListener;
    private Context ctx;
    /**
     * True while selection mode is on. A long press or setSelection sets it, and it is cleared
     * after a tap that leaves no item selected.
     */
    private boolean selection;
    /**
     * Receives long presses. Taps are reported only when both this and clickListener are non-null.
     */
    private final ClickListener mCallback;
    private boolean theme;
    private boolean is_amoled;

    public interface ClickListener {
        void itemClicked(View v, String name, String path, String number, int pos, boolean sel);
        void onLongClick(int position);
    }

    class FolderVH extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView folder_name;
        ImageView folder_img;
        LinearLayout container;
        ImageView check_img;

        public FolderVH(View itemView) {
            super(itemView);
            container = (LinearLayout)itemView.findViewById(R.id.folder_container);
            folder_img = (ImageView)itemView.findViewById(R.id.folder_img);
            folder_name = (TextView)itemView.findViewById(R.id.folder_name);
            check_img = (ImageView)itemView.findViewById(R.id.check_sel);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tap is reported with the mode that was in force before it. After that, a tap
            // that leaves getSelectedCount at zero ends selection mode.
            if (mCallback != null && clickListener != null) {
                FolderValues current = data.get(getAdapterPosition());
                clickListener.itemClicked(v, current.name, current.img, current.id, getAdapterPosition(), selection);
                if(getSelectedCount() == 0)
                    selection = false;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The mode is set before the callback runs, so the callback and any later tap see
            // selection as true.
            if(mCallback != null) {
                selection = true;
                mCallback.onLongClick(getAdapterPosition());
            }
            // Returning true consumes the long press, so Android does not also deliver a click for
            // it.
            return true;
        }
    }

    public FolderAdapter(Context ctx, List<FolderValues> folder_data, final ClickListener callback) {
        inflater = LayoutInflater.from(ctx);
        data = folder_data;
        this.ctx = ctx;
        mCallback = callback;
    }

    @Override
    public FolderVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_folder, parent, false);
        // The theme flags are read again for each new holder. "theme" defaults to true (light) and
        // "theme_amoled" defaults to false.
        SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        theme = prefs.getBoolean("theme", true);
        is_amoled = prefs.getBoolean("theme_amoled", false);
        FolderVH holder = new FolderVH(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(FolderVH holder, int position) {
        super.onBindViewHolder(holder, position);
        FolderValues current = data.get(position);
        Glide.with(ctx).load(new File(current.img)).asBitmap().into(holder.folder_img);
        holder.folder_name.setText(current.name);

        // Selected rows get the accent background and a visible check mark raised above the
        // thumbnail. Other rows get white and no check mark, which also resets recycled holders.
        if (isIndexSelected(position)) { 
          holder.container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorAccent));
          holder.check_img.setVisibility(View.VISIBLE);
          holder.check_img.bringToFront(); 
        } else {
          holder.container.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.white));
          holder.check_img.setVisibility(View.GONE); 
        }
        
        // With the light theme off, the background chosen above is replaced by dark_content, or by
        // default_dark_background when AMOLED is on. In that theme only the check mark shows
        // selection.
        if(!theme) {
            if(!is_amoled) {
                holder.container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.dark_content));
                holder.folder_name.setBackgroundColor(ContextCompat.getColor(ctx, R.color.dark_content));
            }
            else {
                holder.container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.default_dark_background));
                holder.folder_name.setBackgroundColor(ContextCompat.getColor(ctx, R.color.default_dark_background));
            }
            holder.folder_name.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
            
        }
    }

    public FolderValues getItemAtPosition(int pos) {
        return data.get(pos);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setSelection(boolean sel) {
        selection = sel;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
