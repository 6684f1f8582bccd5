package engine.base.anim.effects;

import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.anim.AnimationSet;

public class BorderColorAnimation extends ExtendedAnimation {
	public final int from, to;
	public final IView view;
	public int color;

	public BorderColorAnimation(int from, int to, IView view) {
		this.from = from;
		this.to = to;
		this.view = view;
		color = from;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		color = (Integer) BackgroundColorAnimation.evaluator.evaluate(interpolatedTime, from, to);
		view.setBorderColor(color);
	}

	@Override
	public int getTypeFlag() {
		return 0x4;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
		set.savedBorderColor = to;
	}

	@Override
	protected void applySetValue(AnimationSet set) {
		view.setBorderColor(set.savedBorderColor);
	}
}
