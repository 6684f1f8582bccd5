package engine.base.anim.effects;

import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.anim.AnimationSet;

public class BoundsAnimation extends ExtendedAnimation {
	public final float left0, top0, right0, bottom0, left1, top1, right1, bottom1;
	public final IView view;
	public float left, top, right, bottom;

	public BoundsAnimation(float left0, float top0, float right0, float bottom0,
			float left1, float top1, float right1, float bottom1, IView view) {
		this.left0 = left = left0;
		this.top0 = top = top0;
		this.right0 = right = right0;
		this.bottom0 = bottom = bottom0;
		this.left1 = left1;
		this.top1 = top1;
		this.right1 = right1;
		this.bottom1 = bottom1;
		this.view = view;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		left = between(left0, left1, interpolatedTime);
		top = between(top0, top1, interpolatedTime);
		right = between(right0, right1, interpolatedTime);
		bottom = between(bottom0, bottom1, interpolatedTime);
		view.setBounds(left, top, right, bottom);
	}

	@Override
	public int getTypeFlag() {
		return AnimationSet.BOUNDS;
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
		set.boundsLeft = left1;
		set.boundsTop = top1;
		set.boundsRight = right1;
		set.boundsBottom = bottom1;
	}

	@Override
	protected void applySetValue(AnimationSet set) {
		view.setBounds(set.boundsLeft, set.boundsTop, set.boundsRight, set.boundsBottom);
	}
}
