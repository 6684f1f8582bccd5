package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;

import com.e1c.mobile.anim.AnimationSet;

import java.util.Arrays;

/**
 * Base of the views that native code creates. Native code syncs bounds, position, visibility,
 * colours and transforms through doSync, which holds a value back while an animation of it runs
 * (see AnimationSet), and the children through doSyncChildren; touches go back
 * through NativeOnTouchEvent. Bounds are (scroll x, scroll y, width, height); the position is the
 * view's centre in its parent.
 */
public class UIView extends ViewGroup implements IView {
  public static Paint borderPaint;

  public long nativeHandle;
  public boolean enabled = true;
  public int backgroundColor;
  public int borderColor;
  public int borderWidth;
  public float left;
  public float top;
  public float width;
  public float height;
  public float posX;
  public float posY;
  public int viewWidth;
  public int viewHeight;

  public static native void NativeOnTouchEvent(long handle, int action, long time, int pointerId, int pointerCount,
      int[] pointerIds, float[] xs, float[] ys, boolean fromWebView);

  public UIView() {
    this(App.sActivity);
  }

  public UIView(Context context) {
    super(context);
    setWillNotDraw(false);
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child instanceof IView)
        ((IView) child).applyLayout();
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    viewHeight = h;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (nativeHandle == 0 || !isEnabledRecursive())
      return false;
    int count = event.getPointerCount();
    int[] ids = new int[count];
    float[] xs = new float[count];
    float[] ys = new float[count];
    float offsetX = event.getRawX() - event.getX();
    float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
    for (int i = 0; i < count; i++) {
      ids[i] = event.getPointerId(i);
      xs[i] = offsetX + event.getX(i);
      ys[i] = offsetY + event.getY(i);
    }
    NativeOnTouchEvent(nativeHandle, event.getActionMasked(), event.getEventTime(), ids[event.getActionIndex()], count,
        ids, xs, ys, false);
    return true;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
      if (borderPaint == null) {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
      }
      borderPaint.setStrokeWidth(borderWidth);
      borderPaint.setColor(borderColor);
      float half = borderWidth / 2f;
      canvas.drawRect(getScrollX() + half, getScrollY() + half, getScrollX() + getWidth() - half,
          getScrollY() + getHeight() - half, borderPaint);
    }
  }

  @Override
  public void removeFromParent() {
    ViewParent parent = getParent();
    if (parent != null)
      ((ViewGroup) parent).removeView(this);
  }

  @Override
  public void traceViews(int step) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child instanceof IView)
        ((IView) child).traceViews(step + 1);
    }
  }

  @Override
  public long getNativeView() {
    return nativeHandle;
  }

  @Override
  public void detachNative() {
    nativeHandle = 0;
    removeFromParent();
  }

  /**
   * Makes the native children of this view exactly the given ones, in the given order.
   */
  @Override
  public void doSyncChildren(IView[] children) {
    for (int i = getChildCount() - 1; i >= 0; i--) {
      View child = getChildAt(i);
      if (child instanceof IView && !Arrays.asList(children).contains(child))
        removeViewAt(i);
    }
    for (int i = 0; i < children.length; i++) {
      View child = (View) children[i];
      if (child.getParent() == this && indexOfChild(child) == i)
        continue;
      if (child.getParent() != null)
        ((ViewGroup) child.getParent()).removeView(child);
      addView(child, Math.min(i, getChildCount()));
    }
  }

  @Override
  public void doSync(boolean syncEnabled, boolean enabled, boolean syncVisible, boolean visible,
      boolean syncBorderData, int borderColor, int borderWidth,
      boolean syncCornerRadiusData, float cornerRadius,
      boolean syncBackgroundColor, int backgroundColor,
      boolean syncBounds, float boundsLeft, float boundsTop, float boundsRight, float boundsBottom,
      boolean syncPosition, float posX, float posY,
      boolean syncRotation, float rotation,
      boolean syncScale, float scaleX, float scaleY,
      boolean syncAlpha, float alpha,
      boolean syncAnimations,
      boolean syncTransforms,
      float mapRegionLatitude, float mapRegionLongitude,
      float mapRegionSpanSouth, float mapRegionSpanEast,
      boolean syncMapFollowLocation,
      Object mapData,
      int[] transforms,
      boolean syncBarMode,
      int attachedViewEdge, int verticalOffset, int horizontalOffset,
      int automaticCorrection, int keyboardAppearance,
      boolean keyboardSyncAnimations, int keyboardAnimationCurve, int keyboardAnimationDuration,
      int animationCurve, int animationDuration,
      boolean syncScrollEnabled, int scrollMode,
      boolean syncClipEnabled, boolean clipEnabled,
      boolean syncEffect, float effectRadiusBru, int effectColorBru,
      boolean syncBorderColorEnabled, boolean syncBackgroundColorEnabled) {
    if (syncEnabled)
      this.enabled = enabled;
    if (syncVisible)
      setVisible(visible);
    if (syncClipEnabled)
      setClipChildren(clipEnabled);
    if (syncBorderData) {
      this.borderWidth = borderWidth;
      AnimationSet.setBorderColor(this, borderColor);
    }
    if (syncBackgroundColor)
      AnimationSet.setBackgroundColor(this, backgroundColor);
    if (syncBounds)
      AnimationSet.setBounds(this, boundsLeft, boundsTop, boundsRight, boundsBottom);
    if (syncPosition)
      AnimationSet.setPosition(this, posX, posY);
    if (syncRotation)
      AnimationSet.setRotation(this, rotation);
    if (syncScale)
      AnimationSet.setScale(this, scaleX, scaleY);
    if (syncAlpha)
      AnimationSet.setAlpha(this, alpha);
    Animation animation = getAnimation();
    if (animation != null) {
      if (!animation.hasStarted())
        startAnimation(animation);
      else if (((AnimationSet) animation).isIdle())
        clearAnimation();
    }
    invalidate();
  }

  @Override
  public void getPosition(PointF point) {
    point.set(posX, posY);
  }

  @Override
  public void getPivot(PointF point) {
    point.set(posX, posY);
  }

  @Override
  public void getBounds(RectF rect) {
    rect.set(left, top, width, height);
  }

  @Override
  public int getBorderColor() {
    return borderColor;
  }

  @Override
  public int getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public void applyLayout() {
    layout(0, 0, Math.round(width), Math.round(height));
    setTranslationX(posX - width / 2);
    setTranslationY(posY - height / 2);
  }

  @Override
  public void setPosition(float posX, float posY) {
    this.posX = posX;
    this.posY = posY;
    requestLayout();
  }

  @Override
  public boolean isEnabledRecursive() {
    if (!enabled || getVisibility() != View.VISIBLE || getAlpha() < 0.1f)
      return false;
    ViewParent parent = getParent();
    return !(parent instanceof IView) || ((IView) parent).isEnabledRecursive();
  }

  @Override
  public void setBorderColor(int borderColor) {
    this.borderColor = borderColor;
    invalidate();
  }

  @Override
  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
    super.setBackgroundColor(backgroundColor);
  }

  @Override
  public void setBounds(float left, float top, float width, float height) {
    if (this.width != width || this.height != height) {
      this.width = width;
      this.height = height;
      requestLayout();
    }
    this.left = left;
    this.top = top;
    scrollTo(Math.round(left), Math.round(top));
  }

  @Override
  public void setVisible(boolean visible) {
    setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }
}
