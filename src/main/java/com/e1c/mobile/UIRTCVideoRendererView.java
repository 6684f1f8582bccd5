/*
 * Shows a WebRTC video track inside a view that native code drives through a handle. The first
 * addVideoTrack call creates a single StreamRenderer child; later calls only swap which
 * TrackRegistry track feeds it as a sink. currentTrack keeps the attached index, or -1 when none,
 * so setVisible can unhook and re-hook the sink as the renderer leaves and rejoins the view.
 * setBounds and setVideoMode re-place the renderer through updateLayout. detachNative unhooks the
 * sink and releases the renderer before the native link is dropped.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import app.webrtc.stream.core.TrackRegistry;
import app.core.ui.webrtc.StreamRenderer;

import org.webrtc.Size;
import org.webrtc.VideoTrack;

public class UIRTCVideoRendererView extends UIView {

  public StreamRenderer renderer;
  public int videoMode = 1;
  public int currentTrack = -1;
  public boolean mirror = false;

  @Keep
  public static IView create(long handle) {
    return new UIRTCVideoRendererView(handle);
  }

  public UIRTCVideoRendererView(long handle) {
    super(App.sActivity.getApplicationContext());
    nativeHandle = handle;
  }

  @Override
  public void doSyncChildren(IView[] activeChildren) {
  }

  @Override
  public void detachNative() {
    if (renderer != null) {
      // A hidden view has already removed the renderer in setVisible, so it is removed here only
      // while it is still the child.
      if (getChildCount() == 1)
        removeView(renderer);

      detachTrack();
      renderer.release();
      renderer = null;
    }
    super.detachNative();
  }

  @Keep
  public void addVideoTrack(long trackHandle, boolean behind) {
    if (renderer == null) {
      renderer = new StreamRenderer(App.sActivity.getApplicationContext());
      renderer.init(TrackRegistry.getInstance().eglBase.getEglBaseContext(), null);
      renderer.setZOrderMediaOverlay(!behind);
      renderer.setMirror(mirror);
      addView(renderer);
    } else {
      // Resetting currentTrack means that if the new handle is not in the registry, the view holds
      // no track instead of a stale one.
      detachTrack();
      currentTrack = -1;
    }
    attachTrack((int) trackHandle);
    renderer.requestLayout();
  }

  public final void attachTrack(int trackHandle) {
    VideoTrack track = TrackRegistry.getInstance().videoTracks.get(trackHandle);
    if (track != null) {
      // Clears the renderer's recorded frame size before frames from the newly attached track
      // arrive.
      renderer.frameSize.width = 0;
      renderer.frameSize.height = 0;
      track.addSink(renderer);
      currentTrack = trackHandle;
    }
  }

  public final void detachTrack() {
    // This does not reset currentTrack, so setVisible can later reattach the same track.
    if (currentTrack != -1) {
      VideoTrack v = TrackRegistry.getInstance().videoTracks.get(currentTrack);
      if (v != null)
        v.removeSink(renderer);
    }
  }

  @Keep
  public void setVideoMode(int mode) {
    videoMode = mode;
    updateLayout();
  }

  @Keep
  public void setMirror(boolean m) {
    mirror = m;
    if (renderer != null)
      renderer.setMirror(m);
  }

  // Mode 1 stretches the renderer over the whole view; other modes keep the video's aspect ratio and center it.
  public void updateLayout() {
    if (renderer == null) return;

    if (videoMode == 1) {
      renderer.layout(0, 0, Math.round(width), Math.round(height));
    } else {
      Size size = renderer.getSize();
      float viewAspectRatio = width / height;
      float videoAspectRatio = (float) size.width / size.height;
      int y, x;
      float w, h;
      // For example, a 400x300 view (ratio 1.33) showing 1920x1080 video (ratio 1.78) takes this
      // branch: w=400, h=225, y=round(37.5)=38, so the renderer spans 0,38 to 400,263.
      if (videoAspectRatio > viewAspectRatio) {
        x = 0;
        w = width;
        h = w / videoAspectRatio;
        y = Math.round((height - h) / 2.0f);
      } else {
        y = 0;
        h = height;
        w = h * videoAspectRatio;
        x = Math.round((width - w) / 2.0f);
      }

      renderer.layout(x, y, x + Math.round(w), y + Math.round(h));
    }
  }

  @Override
  public void setBounds(float l, float t, float w, float h) {
    // Layout is redone only when the size changes, and only while the renderer is a child.
    if (width != w || height != h) {
      width = w;
      height = h;
      if (getChildCount() > 0) {
        updateLayout();
        renderer.requestLayout();
      }
    }
    left = l;
    // The position is applied by scrolling the content rather than moving the view, and top is
    // assigned inline.
    scrollTo(Math.round(left), Math.round(top = t));
  }

  @Override
  public void traceViews(int depth) {
  }

  @Override
  public void setVisible(boolean v) {
    super.setVisible(v);
    if (renderer == null) return;
    // The renderer is shown again only if a track was attached before and it is not already a
    // child.
    if (v && currentTrack != -1 && getChildCount() == 0) {
      addView(renderer);
      attachTrack(currentTrack);
    } else if (!v && getChildCount() == 1) {
      removeView(renderer);
      detachTrack();
    }
  }
}
