/*
 * Bridge web view that offers every touch to an outside gesture detector first and can tell
 * whether its content is scaled past the fit-to-height scale.
 */
package com.galnovel.library;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gzsll.jsbridge.WVJBWebView;

public class WerkzWebView extends WVJBWebView {
  private GestureDetector gestureDetector;
  public WerkzWebView(Context context) {
    super(context);
  }

  public WerkzWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
  }

  /**
   * setGestureDetector must be called before the first touch. The view's own handling runs only
   * when the detector does not consume the event.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
  }

  public void setGestureDetector(GestureDetector gestureDetector) {
    this.gestureDetector = gestureDetector;
  }

  /**
   * Compares the fit-to-height percent with the current scale: a window of 800 and content of 1600
   * give 50, and scale 1.0 gives 100, so the result is true. Content height 0 gives an infinite
   * ratio, cast to Integer.MAX_VALUE, so the result is false.
   */
  public boolean isZoomed() {
    int contentHeight = getContentHeight();
    int windowHeight = getHeight();
    int webViewScaleInPercent;
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
      webViewScaleInPercent = (int) ((float)windowHeight/contentHeight * 100);
      return webViewScaleInPercent < (int)(getScale() * 100);
    } else {  // Code for Jelly Bean MR1 and later goes here
      webViewScaleInPercent = (int) ((float)windowHeight/contentHeight * 100);
      return webViewScaleInPercent < (int)(getScale() * 100);
    }

  }
}
