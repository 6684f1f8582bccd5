package engine.base.anim.effects;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

/** Shows the frames in turn as the view's background, each for its duration in ms, repeating. */
public class FrameAnimation extends ExtendedAnimation {
	public final UIView view;
	public final BitmapDrawable[] frames;
	public final int[] durations;
	public int frame = -1;

	public FrameAnimation(UIView view, Bitmap[] bitmaps, int[] durations) {
		this.view = view;
		this.durations = durations;
		frames = new BitmapDrawable[bitmaps.length];
		long total = 0;
		for (int i = 0; i < bitmaps.length; i++) {
			frames[i] = new BitmapDrawable(view.getResources(), bitmaps[i]);
			total += durations[i];
		}
		setDuration(total);
		setRepeatCount(INFINITE);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		long time = (long) (interpolatedTime * getDuration());
		int i = 0;
		while (i < durations.length - 1 && time >= durations[i])
			time -= durations[i++];
		if (i != frame) {
			frame = i;
			view.setBackground(frames[i]);
		}
	}

	/** Frames have no type bit: they never replace or hold back another animation. */
	@Override
	public int getTypeFlag() {
		return 0;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
	}

	@Override
	protected void applySetValue(AnimationSet set) {
	}
}
