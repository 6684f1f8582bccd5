package engine.base.anim.effects;

import android.view.View;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class AlphaAnimation extends ExtendedAnimation {
	public final float from, to;
	public float alpha;

	public AlphaAnimation(float from, float to) {
		this.from = from;
		this.to = to;
		alpha = from;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		alpha = between(from, to, interpolatedTime);
		t.setAlpha(alpha);
	}

	@Override
	public int getTypeFlag() {
		return AnimationSet.ALPHA;
	}

	@Override
	public boolean changesAlpha() {
		return true;
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
		set.savedAlpha = to;
	}

	@Override
	protected void applySetValue(AnimationSet set) {
		((View) set.view).setAlpha(set.savedAlpha);
	}
}
