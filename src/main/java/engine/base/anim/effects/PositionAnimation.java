package engine.base.anim.effects;

import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.anim.AnimationSet;

public class PositionAnimation extends ExtendedAnimation {
	public final float x0, x1, y0, y1;
	public final IView view;
	public float x, y;

	public PositionAnimation(float x0, float x1, float y0, float y1, IView view) {
		this.x0 = x = x0;
		this.x1 = x1;
		this.y0 = y = y0;
		this.y1 = y1;
		this.view = view;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		x = between(x0, x1, interpolatedTime);
		y = between(y0, y1, interpolatedTime);
		view.setPosition(x, y);
	}

	@Override
	public int getTypeFlag() {
		return AnimationSet.POSITION;
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
		set.positionX = x1;
		set.positionY = y1;
	}

	@Override
	protected void applySetValue(AnimationSet set) {
		view.setPosition(set.positionX, set.positionY);
	}
}
