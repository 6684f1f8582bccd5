package engine.base.anim.effects;

import com.e1c.mobile.IView;
import com.e1c.mobile.anim.AnimationSet;

/** Animates the border color as BackgroundColorAnimation does the background. */
public class BorderColorAnimation extends BackgroundColorAnimation {
	public BorderColorAnimation(int from, int to, IView view) {
		super(from, to, view);
	}

	@Override
	public void apply(int color) {
		view.setBorderColor(color);
	}

	@Override
	public int getTypeFlag() {
		return AnimationSet.BORDER_COLOR;
	}

	@Override
	protected void keepEndValue(AnimationSet set) {
		set.savedBorderColor = to;
	}

	@Override
	protected void applySetValue(AnimationSet set) {
		apply(set.savedBorderColor);
	}
}
