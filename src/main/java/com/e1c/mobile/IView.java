package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

/**
 * A view that native code creates and keeps in sync; implemented by UIView and UIWeb.
 */
public interface IView {
  void removeFromParent();
  void traceViews(int step);
  long getNativeView();
  void detachNative();
  void doSyncChildren(IView[] children);

  void doSync(boolean syncEnabled, boolean enabled, boolean syncVisible, boolean visible,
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
      boolean syncBorderColorEnabled, boolean syncBackgroundColorEnabled);

  void getPosition(PointF point);
  void getPivot(PointF point);
  void getBounds(RectF rect);
  int getBorderColor();
  int getBackgroundColor();
  void applyLayout();
  void setPosition(float posX, float posY);
  boolean isEnabledRecursive();
  void setBorderColor(int borderColor);
  void setBounds(float left, float top, float right, float bottom);
  void setVisible(boolean visible);

  Animation getAnimation();
  void setAnimation(Animation animation);
  void setBackgroundColor(int color);
}
