package com.galnovel.pagewerkz.model;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing in pixels around the rows of a vertical list: at the sides and below each row, and
 * above the first one only, so rows are one space apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;
        if (parent.getChildAdapterPosition(view) == 0) {
            // Only the first row gets a top gap, and each row's bottom gives the rest. For
            // example, space 10 gives 10px above the first row and 10px between rows.
            outRect.top = space;
        }
    }
}
