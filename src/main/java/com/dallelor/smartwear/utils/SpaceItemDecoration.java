/*
 * Adds a fixed gap beneath each item in a RecyclerView.
 */
package com.dallelor.smartwear.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        //下面设置的是矩形的bottom值，top值,left值，right值我们暂时用不到，我们只需要设置下间距值就可以了
        super.getItemOffsets(outRect, view, parent, state);
        // The value is in raw pixels, not density-independent units, so the gap looks smaller on
        // denser screens. The last item also receives it.
        outRect.bottom = 50;//单位是像素
    }
}
