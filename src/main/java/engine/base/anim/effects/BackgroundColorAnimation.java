package engine.base.anim.effects;

import android.animation.ArgbEvaluator;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.anim.AnimationSet;

public class BackgroundColorAnimation extends ExtendedAnimation {
	public static final ArgbEvaluator evaluator = new ArgbEvaluator();

	public final int from, to;
	public final IView view;
	public int color;

	public BackgroundColorAnimation(int from, int to, IView view) {
		this.from = from;
		this.to = to;
		this.view = view;
		color = from;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		color = (Integer) evaluator.evaluate(interpolatedTime, from, to);
		apply(color);
	}

	/** Gives the view the color. */
	public void apply(int color) {
		view.setBackgroundColor(color);
	}

	@Override
	public int getTypeFlag() {
		return AnimationSet.BACKGROUND_COLOR;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
		set.savedBackgroundColor = to;
	}

	@Override
	protected void applySetValue(AnimationSet set) {
		apply(set.savedBackgroundColor);
	}
}
