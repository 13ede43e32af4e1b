/*
 * Gives every RecyclerView item the same fixed margins, given in pixels when the decoration is
 * built.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The one item decoration of the app: the same space, in pixels, around every item.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    public final int left, top, right, bottom;

    public SpaceItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // RecyclerView adds these offsets around each item's bounds. Neighbouring items therefore
        // add up: right 8 plus left 8 makes a 16-pixel gap between two items in a row.
        outRect.set(left, top, right, bottom);
    }
}
