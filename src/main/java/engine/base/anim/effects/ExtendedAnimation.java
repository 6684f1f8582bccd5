package engine.base.anim.effects;

import android.view.animation.Animation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * An animation of one property of a native view, kept by com.e1c.mobile.anim.AnimationSet, which
 * holds at most one animation of each type flag.
 */
public abstract class ExtendedAnimation extends Animation {
	public long tag;

	public void setTag(long tag) {
		this.tag = tag;
	}

	/** The set's type bit of the animated property. */
	public abstract int getTypeFlag();

	public boolean changesAlpha() {
		return false;
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	/**
	 * Called once the animation has left its set. When it ran to its end, the set's value for
	 * the property is applied to the view: the end value, or the one set while it ran.
	 */
	public void onFinished(AnimationSet set, boolean finished) {
		if (finished)
			applySetValue(set);
	}

	/**
	 * Keeps the end value in the set, as the value the view gets when the animation ends. The set
	 * sets itself as the listener once it has added the animation.
	 */
	protected abstract void keepEndValue(AnimationSet set);

	protected abstract void applySetValue(AnimationSet set);

	@Override
	public void setAnimationListener(AnimationListener listener) {
		super.setAnimationListener(listener);
		if (listener instanceof AnimationSet)
			keepEndValue((AnimationSet) listener);
	}

	public static float between(float from, float to, float fraction) {
		return from + (to - from) * fraction;
	}
}
