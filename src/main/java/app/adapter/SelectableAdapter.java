/*
 * Keeps one selected position for a RecyclerView driven by a D-pad, and redraws items as it moves.
 * The list and every bound item share the same key and focus listeners, so keys reach the
 * subclass's keyListener whether the list or an item has focus. moveFocus steps the selection,
 * onItemSelected records the old and new positions and rebinds both, and onBindViewHolder sets
 * each item's selected state from selectedPosition. keyListener must be set before the adapter is
 * attached, because attaching hands the list the value it has at that moment.
 */
package app.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A D-pad list adapter with one selected position. Subclasses set keyListener (and may replace
 * focusChangeListener); both are attached to the list and to every bound item view.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public int selectedPosition = 0;
    /** The position selected before the current one; NO_POSITION when there is none to redraw. */
    public int previousPosition = RecyclerView.NO_POSITION;
    public RecyclerView recyclerView;
    public View.OnKeyListener keyListener;
    public View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            onFocusChanged(view, hasFocus);
        }
    };

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The list gets the current value. A listener assigned after attachment reaches only the
        // items bound after that.
        recyclerView.setOnKeyListener(keyListener);
        recyclerView.setOnFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The list may already show another adapter, whose listeners stay.
        if (this.recyclerView == recyclerView)
            this.recyclerView = null;
    }

    /**
     * Attaches the listeners and marks the selected item; subclasses call it before binding
     * their data.
     */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.itemView.setOnKeyListener(keyListener);
        holder.itemView.setOnFocusChangeListener(focusChangeListener);
        // The selected state is set on every bind because item views are recycled.
        holder.itemView.setSelected(position == selectedPosition);
    }

    /**
     * Makes position the selected one and redraws the old and the new item.
     */
    public void onItemSelected(int position) {
        previousPosition = selectedPosition;
        selectedPosition = position;
        // The old item is skipped when it is the new one, so it is not rebound twice.
        if (previousPosition != RecyclerView.NO_POSITION && previousPosition != position)
            notifyItemChanged(previousPosition);
        notifyItemChanged(position);
    }

    /**
     * Redraws the selected item when the list gains or loses focus.
     */
    public void onFocusChanged(View view, boolean hasFocus) {
        // The selected item is rebound so its look can follow the list's focus. A selection
        // outside the list is ignored.
        if (selectedPosition >= 0 && selectedPosition < getItemCount())
            notifyItemChanged(selectedPosition);
    }

    /**
     * Steps the selection by direction and scrolls it into view. Returns false, changing nothing,
     * when the step would leave the list.
     */
    public boolean moveFocus(RecyclerView.LayoutManager layoutManager, int direction) {
        // Example: with 5 items, selected 4 and direction +1 give 5, which is out of range, so
        // false is returned and the caller can pass the key on.
        int next = selectedPosition + direction;
        if (next < 0 || next >= getItemCount())
            return false;
        onItemSelected(next);
        if (layoutManager != null)
            layoutManager.scrollToPosition(next);
        return true;
    }
}
