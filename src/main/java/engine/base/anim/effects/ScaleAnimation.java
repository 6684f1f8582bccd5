package engine.base.anim.effects;

import android.view.View;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.anim.AnimationSet;

/** Scales the view about its centre. */
public class ScaleAnimation extends ExtendedAnimation {
	public final View view;
	public final float x0, x1, y0, y1;
	public float scaleX, scaleY;

	public ScaleAnimation(IView view, float x0, float x1, float y0, float y1) {
		this.view = (View) view;
		this.x0 = scaleX = x0;
		this.x1 = x1;
		this.y0 = scaleY = y0;
		this.y1 = y1;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		scaleX = between(x0, x1, interpolatedTime);
		scaleY = between(y0, y1, interpolatedTime);
		t.getMatrix().setScale(scaleX, scaleY, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	@Override
	public int getTypeFlag() {
		return AnimationSet.SCALE;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return true;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
		set.savedScaleX = x1;
		set.savedScaleY = y1;
	}

	@Override
	protected void applySetValue(AnimationSet set) {
		view.setScaleX(set.savedScaleX);
		view.setScaleY(set.savedScaleY);
	}
}
