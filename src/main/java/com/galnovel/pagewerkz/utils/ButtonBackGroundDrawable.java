package com.galnovel.pagewerkz.utils;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Rounded button background whose fill is given as a colour string such as "#3878de".
 */
public class ButtonBackGroundDrawable extends GradientDrawable {

    public ButtonBackGroundDrawable() {
        setShape(RECTANGLE);
        // 4 dp in pixels from the system density, so 12 px at density 3.0.
        setCornerRadius(4 * Resources.getSystem().getDisplayMetrics().density);
    }

    public void setColor(String color) {
        // Throws IllegalArgumentException on a string Color.parseColor cannot read.
        setColor(Color.parseColor(color));
    }
}
