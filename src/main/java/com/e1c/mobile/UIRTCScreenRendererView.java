/*
 * Shows a screen-sharing track: setScreenTrack finds the track's FrameState in TrackRegistry,
 * makes this view its frame source and, if a bitmap is already there, draws it on the UI thread
 * through DrawFrameTask.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import app.webrtc.stream.DrawFrameTask;
import app.webrtc.stream.FrameState;
import app.webrtc.stream.Source;
import app.webrtc.stream.core.TrackRegistry;

public class UIRTCScreenRendererView extends UIView implements Source {
	public static final int DEFAULT = 0;

	@Keep
	public static IView create(long nativePtr) {
		return new UIRTCScreenRendererView(nativePtr);
	}

	@Keep
	public void setScreenTrack(long trackId) {
		FrameState screen = TrackRegistry.getInstance().trackSinks.get((int) trackId);
		screen.source = this;

		Bitmap frame = screen.bitmap;
		if (frame != null)
			App.sActivity.runOnUiThread(new DrawFrameTask(this, frame));
	}

	public UIRTCScreenRendererView(long nativePtr) {
		super(App.sActivity.getApplicationContext());
		this.nativeHandle = nativePtr;
		// Turns on onDraw, which views that hold children skip by default.
		this.setWillNotDraw(false);
	}
}
