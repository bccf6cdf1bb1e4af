// Stand-in for the unserved image cropper (com.theartofdev.edmodo:android-image-cropper): shows an
// image with a crop box the user drags into place, and cuts out what the box covers.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    // ON: the crop box is drawn split into thirds.
    public enum Guidelines {
        /**
         * The library's Guidelines also has OFF and ON_TOUCH, but this stub has only ON.
         */
        ON
    }

    public enum CropShape {
        /**
         * The library also offers an OVAL shape, but this stub has only RECTANGLE.
         */
        RECTANGLE
    }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix imageMatrix = new Matrix();
    private Bitmap bitmap;
    private Guidelines guidelines;
    // The crop box, in the bitmap's pixels.
    private final RectF cropRect = new RectF();
    private float lastX;
    private float lastY;

    /**
     * The library's constructors are public and take a Context (and attributes), with the styling
     * set through XML attributes or setters; this one is package-private and takes the styling as
     * arguments.
     */
    CropImageView(Context context, Guidelines guidelines, int borderLineColor, int guidelinesColor,
                  float borderLineThickness) {
        super(context);
        this.guidelines = guidelines;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderLineColor);
        borderPaint.setStrokeWidth(borderLineThickness);
        guidelinesPaint.setStyle(Paint.Style.STROKE);
        guidelinesPaint.setColor(guidelinesColor);
        guidelinesPaint.setStrokeWidth(1);
        shadePaint.setColor(Color.argb(128, 0, 0, 0));
    }

    /** Shows the image with a box centred on it, covering 80% of each side. */
    void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        cropRect.set(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
        invalidate();
    }

    Bitmap getCroppedImage() {
        int left = Math.round(cropRect.left);
        int top = Math.round(cropRect.top);
        int width = Math.max(1, Math.min(Math.round(cropRect.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(cropRect.height()), bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    // Fits the whole bitmap in the view, centred.
    private void updateImageMatrix() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateImageMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, null);
        RectF box = new RectF();
        imageMatrix.mapRect(box, cropRect);
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addRect(box, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = box.left + box.width() * i / 3f;
                float y = box.top + box.height() * i / 3f;
                canvas.drawLine(x, box.top, x, box.bottom, guidelinesPaint);
                canvas.drawLine(box.left, y, box.right, y, guidelinesPaint);
            }
        }
        canvas.drawRect(box, borderPaint);
    }

    // Dragging moves the crop box over the image, keeping it inside the image.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Dragging here only moves the box, while in the library dragging a corner or edge also
        // resizes it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float scale = imageMatrix.mapRadius(1f);
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
                dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
                cropRect.offset(dx, dy);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
