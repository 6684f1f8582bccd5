/*
 * Draws text either through a TextPainter that native code sets or by passing a GraphicsImpl
 * wrapping the canvas to native drawing. On API 28 only, each view uses a software layer with one
 * shared Paint.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.os.Build;

import androidx.annotation.Keep;

import app.core.ui.TextPainter;

public class UIText extends UIView {
  /** Set by native code: the painter that draws text in style, or null when native code draws. */
  public TextPainter painter;
  public CharSequence text;
  public TextPaint style;
  public int padding;

  public static Paint paint = Build.VERSION.SDK_INT == Build.VERSION_CODES.P ? new Paint() : null;

  @Keep
  public static IView create(long handle) {
    UIText v = new UIText();
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
      v.setWillNotCacheDrawing(false);
      v.setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }
    v.nativeHandle = handle;
    return v;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Reading the field once means the null check and the draw use the same painter.
    TextPainter painter = this.painter;
    // The painter gets the area inside the padding on both sides, so a 200-pixel-wide view with
    // padding 8 gives a width of 184.
    if (painter != null)
      painter.draw(canvas, getWidth() - padding * 2, getHeight() - padding * 2, text, style, padding);
    else {
      GraphicsImpl g = GraphicsImpl.obtain(canvas);
      NativeOnDraw(nativeHandle, g, getWidth(), getHeight());
      // Each GraphicsImpl obtained for a draw is freed once the native call returns.
      g.free();
    }
  }

  public native static void NativeOnDraw(long handle, GraphicsImpl g, int width, int height);
}
