/*
 * Binds a list of PhotoValues to a grid of thumbnails in a drag-select RecyclerView, loading each
 * file with Glide and adding a play or GIF badge chosen from the file extension. Selection state
 * comes from the base adapter: selected cells animate to a 12dp inset and show a check mark, and
 * unselected ones animate back to no inset. A long click turns the selection flag on and reports
 * the position to the callback given to the constructor. A plain click goes to the listener set
 * through setClickListener together with that flag, which the adapter clears once nothing is
 * selected.
 */
package com.sollatia.picnic;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Collections;
import java.util.List;

//Adapter class for the grid of photos and videos
public class PhotoAdapter extends DragSelectRecyclerViewAdapter<PhotoAdapter.PhotoVH> {

    /**
     * Replaced by the list passed to the constructor, which the adapter keeps and reads directly.
     */
    List<PhotoValues> data = Collections.emptyList(); //List of the data when loading the data
    private Context ctx; //Context needed by Glide image loading library

    private LayoutInflater inflater;
    /**
     * Long-click target, fixed at construction; plain clicks also require it to be non-null.
     */
    private final ClickListener mCallback;
    /**
     * Plain-click target; null until setClickListener is called, and clicks are ignored while it
     * is null.
     */
    private ClickListener clickListener;
    /**
     * Turned on by a long click and passed to each itemClicked call; a click that leaves no item
     * selected turns it off, and setSelection can change it from outside.
     */
    private boolean selection;

    //Constructor
    public PhotoAdapter(Context ctx, List<PhotoValues> photo_data, ClickListener callback) {
        inflater = LayoutInflater.from(ctx);
        this.data = photo_data;
        this.ctx = ctx;
        mCallback = callback;
    }

    @Override
    public PhotoVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_photo, parent, false);
        return new PhotoVH(view);
    }

    @Override
    public void onBindViewHolder(final PhotoVH holder, int position) {
        super.onBindViewHolder(holder, position);
        final PhotoValues current = data.get(position);
        // Glide loads every item from its file path whatever its type; the checks below only
        // choose the badge.
        Glide.with(ctx).load(new File(current.img)).crossFade().centerCrop().into(holder.photo_img);
        // The extension tests are case-sensitive: ".JPG" and ".PNG" are listed, but ".JPEG" or
        // ".MP4", for example, fall through to the last branch and get no badge.
        if (current.img.endsWith(".jpg") || current.img.endsWith(".jpeg") || current.img.endsWith(".png") ||
                current.img.endsWith(".bmp") || current.img.endsWith(".JPG") || current.img.endsWith(".PNG") ||
                current.img.endsWith(".webp")) {
            holder.type_img.setVisibility(View.GONE);
        } else if (current.img.endsWith(".mp4") || current.img.endsWith(".mpeg4") || current.img.endsWith(".m4a")
                || current.img.endsWith(".3gp") || current.img.endsWith(".mkv") || current.img.endsWith(".avi") ||
                current.img.endsWith(".webm")) {
            holder.type_img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_play_arrow_white_48dp));
            holder.type_img.setVisibility(View.VISIBLE);
        } else if (current.img.endsWith(".gif")) {
            holder.type_img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_gif));
            holder.type_img.setVisibility(View.VISIBLE);
        } else
            holder.type_img.setVisibility(View.GONE);
        // isIndexSelected comes from the drag-select base adapter. Each bind animates the padding
        // from its current value, so re-binding a cell already at the target animates to the same
        // value.
        if (isIndexSelected(position)) {
            //Animating selection
            final ValueAnimator animator = ValueAnimator.ofInt(holder.photo_img.getPaddingRight(),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, ctx.getResources().getDisplayMetrics()));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    holder.photo_img.setPadding((Integer) valueAnimator.getAnimatedValue(), (Integer) valueAnimator.getAnimatedValue(),
                            (Integer) valueAnimator.getAnimatedValue(), (Integer) valueAnimator.getAnimatedValue());
                    // The check mark is shown and brought above the image on every frame, so it
                    // appears as soon as the animation starts.
                    holder.check_img.setVisibility(View.VISIBLE);
                    holder.check_img.bringToFront();
                }
            });
            animator.setDuration(250);
            animator.start();
        } else {
            //Animating deselection
            final ValueAnimator animator = ValueAnimator.ofInt(holder.photo_img.getPaddingRight(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    holder.photo_img.setPadding((Integer) valueAnimator.getAnimatedValue(), (Integer) valueAnimator.getAnimatedValue(),
                            (Integer) valueAnimator.getAnimatedValue(), (Integer) valueAnimator.getAnimatedValue());
                    // The check mark is hidden from the first frame of the deselect animation.
                    holder.check_img.setVisibility(View.GONE);
                }
            });
            animator.setDuration(250);
            animator.start();
        }
    }

    //ViewHolder of a single grid item
    class PhotoVH extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView photo_img;
        ImageView check_img;
        ImageView type_img;

        //Constructor
        public PhotoVH(View itemView) {
            super(itemView);
            photo_img = (ImageView) itemView.findViewById(R.id.photo_img);
            check_img = (ImageView) itemView.findViewById(R.id.check_sel);
            type_img = (ImageView) itemView.findViewById(R.id.type_icon);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing unless both the long-click callback and the click listener are
            // set.
            if (mCallback != null && clickListener != null) {
                PhotoValues current = data.get(getAdapterPosition());
                // The item's own pos field is passed, not the adapter position.
                clickListener.itemClicked(v, current.img, current.pos, selection);
                // Runs after the handler has reacted to the click; if nothing is selected any
                // more, selection mode ends.
                if (getSelectedCount() == 0) {
                    selection = false;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mCallback != null) {
                // Setting the flag before the callback means the next plain click reports true.
                selection = true;
                mCallback.onLongClick(getAdapterPosition());
            }
            // Returning true consumes the long press, so no plain click fires for the same touch.
            return true;
        }
    }

    public PhotoValues getItemAtPosition(int pos) {
        return data.get(pos);
    }

    public int getItemCount() {
        return data.size();
    }

    public void setSelection(boolean sel) {
        selection = sel;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        /**
         * path is the item's img value and pos its pos field; selection is the adapter's flag at
         * the time of the click.
         */
        void itemClicked(View v, String path, int pos, boolean selection);

        /**
         * Receives the adapter position of the long-pressed cell.
         */
        void onLongClick(int pos);
    }
}
