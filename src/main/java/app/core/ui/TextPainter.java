package app.core.ui;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/** Draws a UIText's text in its style, wrapped to the width inside the padding. */
public class TextPainter {
  public void draw(Canvas canvas, int width, int height, CharSequence text, TextPaint style, int padding) {
    if (text == null || style == null || width <= 0 || height <= 0)
      return;
    StaticLayout layout = new StaticLayout(text, style, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    canvas.save();
    canvas.translate(padding, padding);
    canvas.clipRect(0, 0, width, height);
    layout.draw(canvas);
    canvas.restore();
  }
}
