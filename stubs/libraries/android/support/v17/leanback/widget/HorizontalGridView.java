/*
 * Stand-in for the leanback library's HorizontalGridView (com.android.support:leanback-v17), which
 * no registry serves: a RecyclerView laid out in rows that scroll sideways.
 */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class HorizontalGridView extends RecyclerView {
    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
    }

    public void setNumRows(int numRows) {
        ((GridLayoutManager) getLayoutManager()).setSpanCount(numRows);
    }

    /** Row height in pixels, or ViewGroup.LayoutParams.WRAP_CONTENT. */
    public void setRowHeight(int height) {
        if (height != ViewGroup.LayoutParams.WRAP_CONTENT && getLayoutParams() != null) {
            getLayoutParams().height = height * ((GridLayoutManager) getLayoutManager()).getSpanCount();
            requestLayout();
        }
    }
}
