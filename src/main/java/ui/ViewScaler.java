/*
 * Resizes an inflated view tree from design pixels to the current screen. of compares the screen
 * with the design size and returns null when there is nothing to scale, so callers must check for
 * null before calling apply. apply then walks the tree depth-first and scales each view's layout
 * size, margins, padding and text size by the factors that the axis flags select.
 */
package ui;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales a view tree laid out in px for the 1920x1080 design to the size of the screen. Widths and
 * horizontal spacing follow the screen width, heights, vertical spacing and text sizes follow the
 * screen height. Example: on a 1280x720 screen a 300px wide item becomes 200px.
 */
public class ViewScaler {
    public static final int DESIGN_WIDTH = 1920;
    public static final int DESIGN_HEIGHT = 1080;

    /** Axis flags of of(): X scales horizontal values, Y vertical ones (and text sizes). */
    public static final int X = 1;
    public static final int Y = 2;

    /**
     * Screen width over DESIGN_WIDTH, e.g. 1280 / 1920 = 0.667; scaleY is screen height over
     * DESIGN_HEIGHT in the same way.
     */
    public final float scaleX;
    public final float scaleY;
    /** Axes whose layout sizes (width, height, text size) are scaled. */
    public final int sizeAxes;
    /** Axes whose margins and paddings are scaled. */
    public final int spacingAxes;

    public ViewScaler(float scaleX, float scaleY, int sizeAxes, int spacingAxes) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.sizeAxes = sizeAxes;
        this.spacingAxes = spacingAxes;
    }

    /**
     * Returns a scaler for the screen that shows view, or null when there is nothing to scale: no
     * view, no axis asked for, or a screen of exactly the design size.
     */
    public static ViewScaler of(View view, int sizeAxes, int spacingAxes) {
        if (view == null || (sizeAxes | spacingAxes) == 0)
            return null;
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        float sx = (float) metrics.widthPixels / DESIGN_WIDTH;
        float sy = (float) metrics.heightPixels / DESIGN_HEIGHT;
        // The comparison is exact: a 1920x1200 screen gives sx 1 and sy 1.111, so it still gets a
        // scaler.
        if (sx == 1f && sy == 1f)
            return null;
        return new ViewScaler(sx, sy, sizeAxes, spacingAxes);
    }

    /**
     * Scales view and all its descendants once; call it on a freshly inflated tree only.
     */
    public void apply(View view) {
        boolean sizeX = (sizeAxes & X) != 0;
        boolean sizeY = (sizeAxes & Y) != 0;
        boolean spaceX = (spacingAxes & X) != 0;
        boolean spaceY = (spacingAxes & Y) != 0;
        // An axis that was not asked for gets factor 1, so the same setMargins and setPadding
        // calls leave those sides as they are.
        float fx = spaceX ? scaleX : 1f;
        float fy = spaceY ? scaleY : 1f;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
            if (sizeX && lp.width > 0)
                lp.width = scale(lp.width, scaleX);
            if (sizeY && lp.height > 0)
                lp.height = scale(lp.height, scaleY);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.setMargins(scale(mlp.leftMargin, fx), scale(mlp.topMargin, fy),
                        scale(mlp.rightMargin, fx), scale(mlp.bottomMargin, fy));
            }
            // Writing the params back makes the view request a new layout with the scaled values.
            view.setLayoutParams(lp);
        }
        // Padding is scaled whether or not the view has layout params. Values are read from the
        // view and written back scaled, which is why a second apply compounds: 300 becomes 200 and
        // then 133 at 0.667.
        view.setPadding(scale(view.getPaddingLeft(), fx), scale(view.getPaddingTop(), fy),
                scale(view.getPaddingRight(), fx), scale(view.getPaddingBottom(), fy));
        if (sizeY && view instanceof TextView) {
            TextView text = (TextView) view;
            // getTextSize is in px, so the size is set back in px units; at 0.667 a 36px font
            // becomes 24px.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scaleY);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                apply(group.getChildAt(i));
        }
    }

    public static int scale(int px, float factor) {
        // Rounds to the nearest whole pixel, so small values can vanish or survive: 1px at 0.4
        // gives 0, and 1px at 0.667 gives 1.
        return Math.round(px * factor);
    }
}
