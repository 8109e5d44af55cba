/*
 * Sizes a ListView to the sum of its row heights plus its dividers. It keeps the last height it
 * set in a static field, which getListViewTotalHeight returns.
 */
package io.elvador.flirgwapp.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ScrollViewDynamicHeight {
    static int height;
    public static void setDynamicHeight(ListView gridView) {
        ListAdapter gridViewAdapter = gridView.getAdapter();
        if (gridViewAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < gridViewAdapter.getCount(); i++) {
            View listItem = gridViewAdapter.getView(i, null, gridView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Example: three rows of 40 px with a 1 px divider give 120 + 1 * 2 = 122; an empty
        // adapter gives 0.
        params.height = totalHeight
                + (gridView.getDividerHeight() * Math.max(0, gridViewAdapter.getCount() - 1));
        height = params.height;
        gridView.setLayoutParams(params);
        gridView.requestLayout();
    }
    /**
     * Returns 0 until setDynamicHeight has run with a non-null adapter.
     */
    public static int getListViewTotalHeight(){
        return height;
    }
}
