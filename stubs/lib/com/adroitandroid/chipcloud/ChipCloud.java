// Stand-in for the unserved ChipCloud library (com.adroitandroid:chipcloud): a view group laying out
// text chips in wrapping rows; tapping a chip toggles its selection and tells the ChipListener.
package com.adroitandroid.chipcloud;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChipCloud extends ViewGroup {

    // MULTI: any number of chips can be selected at once.
    public enum Mode {
        /**
         * This stub has only MULTI, and Configure.mode ignores its argument, while the library
         * also offers the SINGLE, REQUIRED and NONE selection modes.
         */
        MULTI
    }

    private int selectedColor;
    private int selectedFontColor;
    private int deselectedColor;
    private int deselectedFontColor;
    private int selectTransitionMS;
    private int deselectTransitionMS;
    private int textSize;
    private ChipListener chipListener;
    private final int spacing;

    public ChipCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(4);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void addChip(String label) {
        final TextView chip = new TextView(getContext());
        chip.setText(label);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        chip.setTextColor(deselectedFontColor);
        chip.setPadding(dp(12), dp(6), dp(12), dp(6));
        final GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(16));
        background.setColor(deselectedColor);
        chip.setBackground(background);
        final int index = getChildCount();
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean select = !chip.isSelected();
                chip.setSelected(select);
                chip.setTextColor(select ? selectedFontColor : deselectedFontColor);
                ValueAnimator fade = ValueAnimator.ofArgb(select ? deselectedColor : selectedColor,
                        select ? selectedColor : deselectedColor);
                fade.setDuration(select ? selectTransitionMS : deselectTransitionMS);
                fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        background.setColor((Integer) animation.getAnimatedValue());
                    }
                });
                fade.start();
                if (chipListener != null) {
                    if (select) {
                        chipListener.chipSelected(index);
                    } else {
                        chipListener.chipDeselected(index);
                    }
                }
            }
        });
        addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            usedWidth = Math.max(usedWidth, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    /** Sets up a ChipCloud and adds one chip per label; chip indexes follow the label order. */
    public static class Configure {
        private ChipCloud chipCloud;
        private int selectedColor;
        private int selectedFontColor;
        private int deselectedColor;
        private int deselectedFontColor;
        private int selectTransitionMS;
        private int deselectTransitionMS;
        private String[] labels;
        private int textSize;
        private ChipListener chipListener;

        public Configure chipCloud(ChipCloud chipCloud) {
            this.chipCloud = chipCloud;
            return this;
        }

        public Configure selectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            return this;
        }

        public Configure selectedFontColor(int selectedFontColor) {
            this.selectedFontColor = selectedFontColor;
            return this;
        }

        public Configure deselectedColor(int deselectedColor) {
            this.deselectedColor = deselectedColor;
            return this;
        }

        public Configure deselectedFontColor(int deselectedFontColor) {
            this.deselectedFontColor = deselectedFontColor;
            return this;
        }

        public Configure selectTransitionMS(int selectTransitionMS) {
            this.selectTransitionMS = selectTransitionMS;
            return this;
        }

        public Configure deselectTransitionMS(int deselectTransitionMS) {
            this.deselectTransitionMS = deselectTransitionMS;
            return this;
        }

        public Configure labels(String[] labels) {
            this.labels = labels;
            return this;
        }

        // MULTI, the only mode, is how the chips behave.
        public Configure mode(Mode mode) {
            return this;
        }

        public Configure textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Configure chipListener(ChipListener chipListener) {
            this.chipListener = chipListener;
            return this;
        }

        public void build() {
            chipCloud.selectedColor = selectedColor;
            chipCloud.selectedFontColor = selectedFontColor;
            chipCloud.deselectedColor = deselectedColor;
            chipCloud.deselectedFontColor = deselectedFontColor;
            chipCloud.selectTransitionMS = selectTransitionMS;
            chipCloud.deselectTransitionMS = deselectTransitionMS;
            chipCloud.textSize = textSize;
            chipCloud.chipListener = chipListener;
            for (String label : labels) {
                chipCloud.addChip(label);
            }
        }
    }
}
