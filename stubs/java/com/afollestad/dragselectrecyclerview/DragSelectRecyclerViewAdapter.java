/*
 * Stand-in for DragSelectRecyclerViewAdapter of the drag-select-recyclerview library (0.x), which
 * the served 1.0.0 aar no longer has. It keeps the selected indices and implements the aar's
 * IDragSelectAdapter, so the real DragSelectRecyclerView drives it on long press and drag.
 * Only the members the app calls are here.
 */
package com.afollestad.dragselectrecyclerview;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class DragSelectRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements IDragSelectAdapter {

    /**
     * Told the new count after every change of the number of selected items.
     */
    public interface SelectionListener {
        void onDragSelectionChanged(int count);
    }

    private final List<Integer> selectedIndices = new ArrayList<>();
    private SelectionListener selectionListener;

    protected DragSelectRecyclerViewAdapter() {
    }

    /**
     * Subclasses call this first and then draw the selected state themselves (isIndexSelected),
     * so there is nothing left to do here.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Also called by DragSelectRecyclerView for the first item and for every item the finger
     * drags over or back.
     */
    @Override
    public void setSelected(int index, boolean selected) {
        boolean changed;
        if (selected) {
            changed = !selectedIndices.contains(index) && selectedIndices.add(index);
        } else {
            changed = selectedIndices.remove(Integer.valueOf(index));
        }
        if (changed) {
            notifyItemChanged(index);
            fireSelectionChanged();
        }
    }

    public void toggleSelected(int index) {
        setSelected(index, !isIndexSelected(index));
    }

    /**
     * Unselects everything; the listener hears 0 if anything was selected.
     */
    public void clearSelected() {
        if (selectedIndices.isEmpty()) {
            return;
        }
        selectedIndices.clear();
        notifyDataSetChanged();
        fireSelectionChanged();
    }

    /**
     * Every item can be selected by dragging.
     */
    @Override
    public boolean isIndexSelectable(int index) {
        return true;
    }

    public boolean isIndexSelected(int index) {
        return selectedIndices.contains(index);
    }

    public int getSelectedCount() {
        return selectedIndices.size();
    }

    /**
     * The selected positions, in the order they were selected.
     */
    public Integer[] getSelectedIndices() {
        return selectedIndices.toArray(new Integer[selectedIndices.size()]);
    }

    private void fireSelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onDragSelectionChanged(selectedIndices.size());
        }
    }
}
