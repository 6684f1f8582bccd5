/*
 * Hosts one externally supplied ad view inside a UIView and relays the activity's lifecycle to
 * native code. The constructor adds it to App.sActivity.lifecycleListeners. Start, stop, rotate
 * and destroy are forwarded with nativeHandle, while resume and pause do nothing. detachNative
 * unregisters it and drops the ad view before the base detach runs.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

@SuppressLint("ViewConstructor")
public class UIAdView extends UIView implements App.LifecycleListener {
    public View adView = null;

    public static native void NativeOnAppDestroy(long id);
    public static native void NativeOnAppRotate(long id);
    public static native void NativeOnAppStart(long id);
    public static native void NativeOnAppStop(long id);

    public UIAdView(long nativePtr) {
        this.nativeHandle = nativePtr;
        // Keeps focus away from the ad view and its children.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        App.sActivity.lifecycleListeners.add(this);
    }

    @Keep
    public static IView create(long nativePtr) {
        return new UIAdView(nativePtr);
    }

    @Keep
    public void setAdView(View view) {
        // Replaces the child. Passing the current view does nothing, and passing null only removes
        // the old one.
        if (adView != view) {
            if (adView != null) {
                this.removeView(adView);
                adView = null;
            }

            adView = view;
            if (adView != null) {
                this.addView(adView);
            }
        }
    }

    @Keep
    private void layoutAdView(int width, int height) {
        if (adView == null)
            return;

        Display display = App.sActivity.getWindowManager().getDefaultDisplay();
        int dwidth = display.getWidth();
        int dheight = display.getHeight();
        adView.measure(MeasureSpec.makeMeasureSpec(dwidth, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(dheight, MeasureSpec.UNSPECIFIED));

        int awidth = adView.getMeasuredWidth();
        int aheight = adView.getMeasuredHeight();
        dwidth = Math.max(0, (width - awidth) / 2);
        dheight = Math.max(0, (height - aheight) / 2);
        adView.layout(dwidth, dheight, dwidth + awidth, dheight + aheight);
    }

    @Override
    public void onStart() {
        NativeOnAppStart(nativeHandle);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        NativeOnAppStop(nativeHandle);
    }

    @Override
    public void onDestroy() {
        NativeOnAppDestroy(nativeHandle);
        // Dropped here without removing it as a child.
        adView = null;
    }

    @Override
    public void onRotate() {
        NativeOnAppRotate(nativeHandle);
    }

    @Override
    public void detachNative() {
        App.sActivity.lifecycleListeners.remove(this);

        if (adView != null) {
            removeView(adView);
            adView = null;
        }

        super.detachNative();
    }
}
