package engine.base.anim.effects;

import android.view.View;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.anim.AnimationSet;

/** Rotates the view about its centre, in degrees. */
public class RotateAnimation extends ExtendedAnimation {
	public final View view;
	public final float from, to;
	public float rotation;

	public RotateAnimation(IView view, float from, float to) {
		this.view = (View) view;
		this.from = from;
		this.to = to;
		rotation = from;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		rotation = between(from, to, interpolatedTime);
		t.getMatrix().setRotate(rotation, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	@Override
	public int getTypeFlag() {
		return AnimationSet.ROTATE;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return true;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
		set.savedRotation = to;
	}

	@Override
	protected void applySetValue(AnimationSet set) {
		view.setRotation(set.savedRotation);
	}
}
