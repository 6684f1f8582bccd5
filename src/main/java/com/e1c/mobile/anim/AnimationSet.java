/*
 * Groups every property animation of one view into a single Android AnimationSet attached to that
 * view, with at most one child of each animation class at a time. The static create methods build
 * animations, optionally starting from the value a running child of the same kind holds. The
 * static addAnimation sets their timing and interpolator, then adopts them, and the set becomes
 * each child's listener. While a matching child runs, the static setters store the requested value
 * in saved fields instead of the view, and the remove methods write those values back. One bit
 * field records which kinds are present and caches whether any child changes bounds,
 * transformation matrix or alpha, recomputing that cache lazily.
 */
package com.e1c.mobile.anim;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;

import engine.base.anim.effects.AlphaAnimation;
import engine.base.anim.effects.BackgroundColorAnimation;
import engine.base.anim.effects.BorderColorAnimation;
import engine.base.anim.effects.BoundsAnimation;
import engine.base.anim.effects.FrameAnimation;
import engine.base.anim.effects.ExtendedAnimation;
import engine.base.anim.effects.PositionAnimation;
import engine.base.anim.effects.RotateAnimation;
import engine.base.anim.effects.ScaleAnimation;

import java.util.List;

public class AnimationSet extends android.view.animation.AnimationSet implements Animation.AnimationListener {

	// Ease-out curve sampled at 21 points, linearly interpolated between them
	public static class LookupTableInterpolator implements Interpolator {
		/**
		 * Entry k is the curve value at input k/20, so the 21 entries cover inputs 0 through 1 in
		 * steps of 0.05.
		 */
		public static float[] lookupTable = new float[] { 0f, 0.0329f, 0.0947f, 0.1854f, 0.2952f, 0.4084f, 0.5132f, 0.6047f, 0.6824f, 0.7478f, 0.8023f, 0.8477f, 0.8852f, 0.9159f, 0.9407f, 0.9604f, 0.9756f, 0.9867f, 0.9943f, 0.9986f, 1f };
		@Override public float getInterpolation(float input) {
			// Input 1 has to return here: scaling it gives index 20, and reading index+1 would go
			// past the end of the table.
			if (input >= 1.0f)
				return lookupTable[20];
			if (input < 0.0f)
				return lookupTable[0];
			// Example: input 0.525 gives i = 10.5, index 10 and fraction 0.5, so the result is
			// 0.5*0.8023 + 0.5*0.8477 = 0.825.
			float i = input * 20f;
			int index = (int)Math.floor(i);
			float fraction = i - index;
			return (1f-fraction) * lookupTable[index] + fraction * lookupTable[index+1];
		}
	}

	/**
	 * One bit per animation kind. Each child's getTypeFlag is OR-ed into flags when it is added
	 * and cleared when it is removed, so a set bit means a child of that kind is present.
	 */
	public static final int ALPHA = 0x1;
	public static final int BACKGROUND_COLOR = 0x2;
	public static final int BORDER_COLOR = 0x4;
	public static final int BOUNDS = 0x8;
	public static final int POSITION = 0x10;
	public static final int ROTATE = 0x20;
	public static final int SCALE = 0x40;
	// The cached HAS_* result has to be recomputed from the child animations
	private static final int RECHECK_MATRIX = 0x80;
	private static final int RECHECK_ALPHA = 0x100;
	private static final int RECHECK_BOUNDS = 0x200;
	// Cached results: some child animation changes this property
	private static final int HAS_MATRIX = 0x400;
	private static final int HAS_ALPHA = 0x800;
	private static final int HAS_BOUNDS = 0x1000;

	public IView view;
	/**
	 * Holds the type bits, the RECHECK_* marks and the cached HAS_* results in one int.
	 */
	public int flags;

	/**
	 * The child installed by setFrames, kept so that a later call with null bitmaps can find and
	 * remove it.
	 */
	public FrameAnimation frameAnimation;

	// Values applied to the view once the corresponding animation is removed
	public float savedAlpha;
	public float savedRotation, savedScaleX, savedScaleY;
	public int savedBackgroundColor, savedBorderColor;
	public float positionX, positionY;
	public float boundsLeft, boundsTop, boundsRight, boundsBottom;

	public AnimationSet(final IView view) {
		// Passing false lets each child keep its own interpolator instead of sharing the set's.
		super(false);
		this.view = view;
	}

	@Override
	public void cancel() {
		// With no bit set in the low byte, the view's animation is cleared at once. Otherwise the
		// children are walked from last to first, so index-based reads stay valid while
		// removeAnimation shrinks the list.
		boolean hasNull = (flags & 0xFF) != 0;
		if (hasNull) {
			boolean alpha = false, transform = false, scroll = false;
			List<Animation> animations = getAnimations();
			for (int i = animations.size() - 1; i >= 0; --i) {
				Animation s = animations.get(i);
				if (s == null)
					alpha = true;
				else if (s == null)
					transform = true;
				else if (s == null)
					scroll = true;
				else {
					// Each removed child gets onFinished with false, the same call used when a
					// child is replaced.
					removeAnimation(s);
					((ExtendedAnimation)s).onFinished(this, false);
				}
			}
			if (!alpha)
				addAnimation(null);
			if (!transform)
				addAnimation(null);
			if (!scroll)
				addAnimation(null);
			// The view keeps this set attached unless the child list ended up empty.
			if (animations.size() == 0)
				hasNull = false;
		}
		if (!hasNull)
			((View)view).clearAnimation();
	}

	/**
	 * Clears the listener first, so a removed child can no longer reach onAnimationEnd on this
	 * set. It clears the child's type bit and marks a cached HAS_* result for recomputation only
	 * when that result is true and this child contributed to it, because another child may still
	 * keep it true. Null is ignored, and onFinished is left to the caller.
	 */
	public void removeAnimation(Animation animation) {
		if (animation != null) {
			animation.setAnimationListener(null);			
			getAnimations().remove(animation);
			final ExtendedAnimation ea = (ExtendedAnimation) animation;
			flags &=~ ea.getTypeFlag();
			if ((flags & HAS_BOUNDS) == HAS_BOUNDS && animation.willChangeBounds())
				flags |= RECHECK_BOUNDS;
			if ((flags & HAS_ALPHA) == HAS_ALPHA && ea.changesAlpha())
				flags |= RECHECK_ALPHA;
			if ((flags & HAS_MATRIX) == HAS_MATRIX && animation.willChangeTransformationMatrix())
				flags |= RECHECK_MATRIX;
		}
	}

	public boolean isIdle() {
		// Idle means no bit in the low byte is set, and the low byte includes every type bit.
		return (flags & 0xFF) == 0;
	}

	@Override
	public void addAnimation(Animation animation) {
		if (animation == null) return;
		final ExtendedAnimation ea = (ExtendedAnimation) animation;
		final int af = ea.getTypeFlag();
		final Class at = animation.getClass();
		// Replace an animation of the same kind that is already running
		if ((flags & af) != 0) {
			List<Animation> animations = getAnimations();
			for (final Animation s: animations) {
				if (at.equals(s.getClass())) {
					removeAnimation(s);
					((ExtendedAnimation)s).onFinished(this, false);
					// Stopping right after the removal means the for-each never advances over the
					// list it has just modified.
					break;
				}
			}
		}
		// The view's own alpha, rotation or scale is saved and reset to identity, so that value
		// does not combine with what the animation applies. The remove methods restore it from the
		// saved field. It is saved only when it differs from identity, and only the first matching
		// kind in this chain is handled.
		if ((af & ALPHA) != 0) {
			final float alpha = ((View)view).getAlpha();
			if (alpha != 1f) {
				savedAlpha = alpha;
				((View)view).setAlpha(1f);
			}
		} else if ((af & ROTATE) != 0) {
			final float r = ((View)view).getRotation();
			if (r != 0f) {
				savedRotation = r;
				((View)view).setRotation(0f);
			}
		} else if ((af & SCALE) != 0) {
			final float x = ((View)view).getScaleX();
			final float y = ((View)view).getScaleY();
			if (x != 1f || y != 1f) {
				savedScaleX = x;
				savedScaleY = y;
				((View)view).setScaleX(1f);
				((View)view).setScaleY(1f);
			}
		}
		flags |= af;
		super.addAnimation(animation);
		// A new child can only turn a cached false into true, so a recheck is marked only while
		// the HAS_* bit is clear.
		if ((flags & HAS_MATRIX) == 0 &&	animation.willChangeTransformationMatrix())
			flags |= RECHECK_MATRIX;
		if ((flags & HAS_BOUNDS) == 0 && animation.willChangeBounds())
			flags |= RECHECK_BOUNDS;
		if ((flags & HAS_ALPHA) == 0 && ea.changesAlpha())
			flags |= RECHECK_ALPHA;
		// The set is attached to the view on its first child. Each child is then started
		// individually.
		if (view.getAnimation() != this) view.setAnimation(this);
		animation.start();
	}

	@Override
	public boolean getFillAfter() {
		// While any child is present, the set reports fill-after, so its transformation stays
		// applied instead of being dropped when the set's own timing ends.
		return (flags & 0xFF) != 0;
	}

	/**
	 * The cheap bit test skips the scan when no child of that kind exists. Classes must match
	 * exactly, so a subclass is not found, and the first match is returned.
	 */
	public Animation findAnimation(final int af, final Class<? extends Animation> at) {
		if ((flags & af) != 0) {
			for (final Animation s: getAnimations()) {
				if (at.equals(s.getClass())) {
					return s;
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean willChangeBounds() {
		// Lazy recomputation: the cache is cleared and rebuilt from the children only after an add
		// or remove has marked it. Example: with two bounds-changing children, removing one marks
		// a recheck, and the next call finds the other and sets HAS_BOUNDS again.
		if ((flags & RECHECK_BOUNDS) != 0) {
			flags &=~ RECHECK_BOUNDS;
			flags &=~ HAS_BOUNDS;
			for (Animation s: getAnimations()) {
				if (s.willChangeBounds()) {
					flags |= HAS_BOUNDS;
					break;
				}
			}
		}
		return (flags & HAS_BOUNDS) == HAS_BOUNDS;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		// Uses the same lazy scheme as willChangeBounds, applied to the transformation matrix.
		if ((flags & RECHECK_MATRIX) != 0) {
			flags &=~ RECHECK_MATRIX;
			flags &=~ HAS_MATRIX;
			for (Animation s: getAnimations()) {
				if (s.willChangeTransformationMatrix()) {
					flags |= HAS_MATRIX;
					break;
				}
			}
		}
		return (flags & HAS_MATRIX) == HAS_MATRIX;
	}

	@SuppressLint("NewApi")
	public static void setAlpha(final View view, final float alpha) {
		// The view's animation must be null or an AnimationSet; any other Animation makes this
		// cast throw ClassCastException.
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null && ((as.flags & ALPHA) != 0)) {
			// While an alpha child runs, the value is only stored, and removeAlphaAnimation
			// applies it later.
			as.savedAlpha = alpha;
		} else {
			final int ANDROID_VERSION = android.os.Build.VERSION.SDK_INT;
			// On Android 7.x a translucent child that is partly off screen needs a hardware layer on its parent
			if (ANDROID_VERSION >= 24 && ANDROID_VERSION <= android.os.Build.VERSION_CODES.N_MR1 && alpha < 1f) {
				final ViewGroup vg = (ViewGroup) view.getParent();
				if (vg != null && vg.getLayerType() == ViewGroup.LAYER_TYPE_NONE) {
					final int count = vg.getChildCount();
					final int[] location = new int[2];
					// Example: with a screen width of 1080, a child at x = 900 and width 200 ends
					// at 1100 >= 1080. That gives the parent a hardware layer, and the scan stops
					// at the first such child. A parent that already has a layer is left alone.
					final int screenWidth = Utils.getScreenSize().x;
					int i = count;
					while (--i >= 0) {
						final View v = vg.getChildAt(i);
						v.getLocationOnScreen(location);
						if (location[0] < 0 || (location[0] + v.getWidth()) >= screenWidth) {
							vg.setLayerType(ViewGroup.LAYER_TYPE_HARDWARE, null);
							break;
						}
					}
				}
			}
			view.setAlpha(alpha);
		}
	}

	public static void setPosition(final View view, float x, float y) {
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null && ((as.flags & POSITION) != 0)) {
			// With a position child running, a child with no start offset has its current x and y
			// written to the view. The requested position is stored for removePositionAnimation to
			// apply.
			final PositionAnimation pa = (PositionAnimation) as.findAnimation(POSITION, PositionAnimation.class);
			if (pa.getStartOffset() == 0) {
				((IView)view).setPosition(pa.x, pa.y);
			}
			as.positionX = x;
			as.positionY = y;
		} else {
			((IView)view).setPosition(x, y);
		}
	}

	public static void setBounds(final View view, float left, float top, float right, float bottom) {
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null && ((as.flags & BOUNDS) != 0)) {
			// Follows the same pattern as setPosition, using the bounds child and the four saved
			// bounds fields.
			final BoundsAnimation ba = (BoundsAnimation) as.findAnimation(BOUNDS, BoundsAnimation.class);
			if (ba.getStartOffset() == 0) {
				((IView)view).setBounds(ba.left, ba.top, ba.right, ba.bottom);
			}
			as.boundsLeft = left;
			as.boundsTop = top;
			as.boundsRight = right;
			as.boundsBottom = bottom;
		} else {
			((IView)view).setBounds(left, top, right, bottom);
		}
	}

	public static void setBackgroundColor(final View view, final int color) {
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null && ((as.flags & BACKGROUND_COLOR) != 0)) {
			// Follows the same pattern as setPosition, using the background color child and
			// savedBackgroundColor.
			final BackgroundColorAnimation bca = (BackgroundColorAnimation) as.findAnimation(BACKGROUND_COLOR, BackgroundColorAnimation.class);
			if (bca.getStartOffset() == 0) {
				((IView)view).setBackgroundColor(bca.color);
			}
			as.savedBackgroundColor = color;
		} else {
			view.setBackgroundColor(color);
		}
	}

	public static void setBorderColor(final View view, final int color) {
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null && ((as.flags & BORDER_COLOR) != 0)) {
			// Follows the same pattern as setPosition, using the border color child and
			// savedBorderColor.
			final BorderColorAnimation bca = (BorderColorAnimation) as.findAnimation(BORDER_COLOR, BorderColorAnimation.class);
			if (bca.getStartOffset() == 0) {
				((IView)view).setBorderColor(bca.color);
			}
			as.savedBorderColor = color;
		} else {
			((IView)view).setBorderColor(color);
		}
	}

	@SuppressLint("NewApi")
	public static void setRotation(final View view, final float rotation) {
		final AnimationSet as = (AnimationSet) view.getAnimation();
		// While a rotation child runs, the value is only stored in savedRotation, which
		// removeRotateAnimation applies.
		if (as != null && ((as.flags & ROTATE) != 0)) {
			as.savedRotation = rotation;
		} else {
			view.setRotation(rotation);
		}
	}

	@SuppressLint("NewApi")
	public static void setScale(final View view, final float x, final float y) {
		final AnimationSet as = (AnimationSet) view.getAnimation();
		// While a scale child runs, both factors are stored and later applied by
		// removeScaleAnimation.
		if (as != null && ((as.flags & SCALE) != 0)) {
			as.savedScaleX = x;
			as.savedScaleY = y;
		} else {
			view.setScaleX(x);
			view.setScaleY(y);
		}
	}

	/**
	 * Shared interpolator instances, handed to every animation that selects them.
	 */
	public static LinearInterpolator linearInterpolator = new LinearInterpolator();
	public static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	public static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	public static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	public static LookupTableInterpolator lookupInterpolator = new LookupTableInterpolator();
	/**
	 * Scratch objects reused by every relative create call. They are read into locals right after
	 * being filled.
	 */
	public static RectF tmpBounds = new RectF();
	public static PointF tmpPosition = new PointF();

	@Keep
	public static void addAnimation(IView view, Animation animation, long duration, long offset, int iterations, boolean autoreverse, int interpolator, long tag) {
		final Animation s = ((View)view).getAnimation();
		final boolean hasSet = s instanceof AnimationSet;
		((ExtendedAnimation)animation).setTag(tag);
		animation.setDuration(duration);
		animation.setStartOffset(offset);
		// A negative iteration count becomes -1, Animation.INFINITE. With autoreverse each repeat
		// plays backwards, otherwise it restarts.
		animation.setRepeatCount(iterations < 0 ? -1 : iterations);
		animation.setRepeatMode(autoreverse ? Animation.REVERSE : Animation.RESTART);
		Interpolator i;
		// Codes 0 to 3 pick the standard interpolators. Code 4, and any unknown code, pick the
		// lookup-table curve.
		switch (interpolator) {
		case 0: // LINEAR
			i = linearInterpolator;
			break;
		case 1: // ACCELERATE
			i = accelerateInterpolator;
			break;
		case 2: // DECELERATE
			i = decelerateInterpolator;
			break;
		case 3: // ACCELERATEDECELERATE
			i = accelerateDecelerateInterpolator;
			break;
		case 4: // LOOKUP
		default:
			i = lookupInterpolator;
			break;
		}
		animation.setInterpolator(i);
		final AnimationSet as = hasSet ? (AnimationSet) s : new AnimationSet(view);
		// The listener is set after adding, so the animation keeps its end value in the set over the
		// value the set kept on adding it; the end of the animation removes it from this set.
		as.addAnimation(animation);
		animation.setAnimationListener(as);
	}

	@Keep
	public static long removeAlphaAnimation(IView view) {
		// Returns the removed child's tag, or 0 when no alpha child exists. The child is removed
		// without onFinished, and the alpha saved by addAnimation or setAlpha is written back.
		long tag = 0;
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null) {
			final AlphaAnimation a = (AlphaAnimation) as.findAnimation(ALPHA, AlphaAnimation.class);
			if (a != null) {
				tag = a.tag;
				as.removeAnimation(a);
				((View)as.view).setAlpha(as.savedAlpha);
			}
		}
		return tag;
	}

	@Keep
	public static long removeScaleAnimation(IView view) {
		// Same as removeAlphaAnimation, restoring both saved scale factors.
		long tag = 0;
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null) {
			final ScaleAnimation a = (ScaleAnimation) as.findAnimation(SCALE, ScaleAnimation.class);
			if (a != null) {
				tag = a.tag;
				as.removeAnimation(a);
				((View)as.view).setScaleX(as.savedScaleX);
				((View)as.view).setScaleY(as.savedScaleY);
			}
		}
		return tag;
	}

	@Keep
	public static long removeRotateAnimation(IView view) {
		// Same as removeAlphaAnimation, restoring savedRotation.
		long tag = 0;
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null) {
			final RotateAnimation a = (RotateAnimation) as.findAnimation(ROTATE, RotateAnimation.class);
			if (a != null) {
				tag = a.tag;
				as.removeAnimation(a);
				((View)as.view).setRotation(as.savedRotation);
			}
		}
		return tag;
	}

	@Keep
	public static long removePositionAnimation(IView view) {
		// Same as removeAlphaAnimation, restoring the position stored by setPosition.
		long tag = 0;
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null) {
			final PositionAnimation a = (PositionAnimation) as.findAnimation(POSITION, PositionAnimation.class);
			if (a != null) {
				tag = a.tag;
				as.removeAnimation(a);
				as.view.setPosition(as.positionX, as.positionY);
			}
		}
		return tag;
	}

	@Keep
	public static long removeBoundsAnimation(IView view) {
		// Same as removeAlphaAnimation, restoring the bounds stored by setBounds.
		long tag = 0;
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null) {
			final BoundsAnimation a = (BoundsAnimation) as.findAnimation(BOUNDS, BoundsAnimation.class);
			if (a != null) {
				tag = a.tag;
				as.removeAnimation(a);
				as.view.setBounds(as.boundsLeft, as.boundsTop, as.boundsRight, as.boundsBottom);
			}
		}
		return tag;
	}

	@Keep
	public static long removeBorderColorAnimation(IView view) {
		// Same as removeAlphaAnimation, restoring savedBorderColor.
		long tag = 0;
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null) {
			final BorderColorAnimation a = (BorderColorAnimation) as.findAnimation(BORDER_COLOR, BorderColorAnimation.class);
			if (a != null) {
				tag = a.tag;
				as.removeAnimation(a);
				as.view.setBorderColor(as.savedBorderColor);
			}
		}
		return tag;
	}

	@Keep
	public static long removeBackgroundColorAnimation(IView view) {
		// Same as removeAlphaAnimation, restoring savedBackgroundColor.
		long tag = 0;
		final AnimationSet as = (AnimationSet) view.getAnimation();
		if (as != null) {
			final BackgroundColorAnimation a = (BackgroundColorAnimation) as.findAnimation(BACKGROUND_COLOR, BackgroundColorAnimation.class);
			if (a != null) {
				tag = a.tag;
				as.removeAnimation(a);
				as.view.setBackgroundColor(as.savedBackgroundColor);
			}
		}
		return tag;
	}

	@SuppressLint("NewApi")
	@Keep
	public static Animation createAlphaAnimation(boolean relative, float a, float b, View view) {
		// When relative, the passed start value is ignored. The start comes from a running alpha
		// child's alpha field, or else from the view's current alpha. Example: a running child
		// holding 0.4 makes the new animation run from 0.4 to b.
		if (relative) {
			final AnimationSet as = (AnimationSet) view.getAnimation();
			if (as != null) {
				final AlphaAnimation animation = (AlphaAnimation) as.findAnimation(ALPHA, AlphaAnimation.class);
				if (animation != null) {
					a = animation.alpha;
				} else {
					a = view.getAlpha();
				}
			} else {
				a = view.getAlpha();
			}
		}
		return new AlphaAnimation(a, b);
	}

	@Keep
	public static Animation createBackgroundColorAnimation(boolean relative, int a, int b, IView view) {
		// Relative start comes from the running background color child's color, falling back to
		// the view's background color.
		if (relative) {
			final AnimationSet as = (AnimationSet) view.getAnimation();
			if (as != null) {
				final BackgroundColorAnimation animation = (BackgroundColorAnimation) as.findAnimation(BACKGROUND_COLOR, BackgroundColorAnimation.class);
				if (animation != null) {
					a = animation.color;
				} else {
					a = view.getBackgroundColor();
				}
			} else {
				a = view.getBackgroundColor();
			}
		}
		return new BackgroundColorAnimation(a, b, view);
	}

	@Keep
	public static Animation createBorderColorAnimation(boolean relative, int a, int b, IView view) {
		// Relative start comes from the running border color child's color, falling back to the
		// view's border color.
		if (relative) {
			final AnimationSet as = (AnimationSet) view.getAnimation();
			if (as != null) {
				final BorderColorAnimation animation = (BorderColorAnimation) as.findAnimation(BORDER_COLOR, BorderColorAnimation.class);
				if (animation != null) {
					a = animation.color;
				} else {
					a = view.getBorderColor();
				}
			} else {
				a = view.getBorderColor();
			}
		}
		return new BorderColorAnimation(a, b, view);
	}

	@Keep
	public static Animation createBoundsAnimation(boolean relative, float al, float at, float ar, float ab, float bl, float bt, float br, float bb, IView view) {
		if (relative) {
			final AnimationSet as = (AnimationSet) view.getAnimation();
			BoundsAnimation animation;
			// The assignment inside the condition runs only when a set exists. Without a bounds
			// child, the view fills tmpBounds and its edges become the start.
			if (as != null && (animation = (BoundsAnimation) as.findAnimation(BOUNDS, BoundsAnimation.class)) != null) {
				al = animation.left;
				at = animation.top;
				ar = animation.right;
				ab = animation.bottom;
			} else {
				view.getBounds(tmpBounds);
				al = tmpBounds.left;
				at = tmpBounds.top;
				ar = tmpBounds.right;
				ab = tmpBounds.bottom;
			}
		}
		return new BoundsAnimation(al, at, ar, ab, bl, bt, br, bb, view);
	}

	@Keep
	public static Animation createPositionAnimation(boolean relative, float al, float bl, float at, float bt, IView view) {
		if (relative) {
			final AnimationSet as = (AnimationSet) view.getAnimation();
			PositionAnimation animation;
			// Only the start coordinates al and at are replaced, taken from the running child or
			// from tmpPosition. The targets bl and bt stay as passed.
			if (as != null && (animation = (PositionAnimation) as.findAnimation(POSITION, PositionAnimation.class)) != null) {
				al = animation.x;
				at = animation.y;
			} else {
				view.getPosition(tmpPosition);
				al = tmpPosition.x;
				at = tmpPosition.y;
			}
		}
		return new PositionAnimation(al, bl, at, bt, view);
	}

	@SuppressLint("NewApi")
	@Keep
	public static Animation createRotateAnimation(boolean relative, float a, float b, View view) {
		// Relative start comes from the running rotation child's rotation field, falling back to
		// the view's rotation.
		if (relative) {
			final AnimationSet as = (AnimationSet) view.getAnimation();
			if (as != null) {
				final RotateAnimation animation = (RotateAnimation) as.findAnimation(ROTATE, RotateAnimation.class);
				if (animation != null) {
					a = animation.rotation;
				} else {
					a = view.getRotation();
				}
			} else {
				a = view.getRotation();
			}
		}
		return new RotateAnimation((IView)view, a, b);
	}

	@SuppressLint("NewApi")
	@Keep
	public static Animation createScaleAnimation(boolean relative, float al, float bl, float at, float bt, View view) {
		// Relative start comes from both scale fields of a running scale child, falling back to
		// the view's scale factors.
		if (relative) {
			final AnimationSet as = (AnimationSet) view.getAnimation();
			if (as != null) {
				final ScaleAnimation animation = (ScaleAnimation) as.findAnimation(SCALE, ScaleAnimation.class);
				if (animation != null) {
					al = animation.scaleX;
					at = animation.scaleY;
				} else {
					al = view.getScaleX();
					at = view.getScaleY();
				}
			} else {
				al = view.getScaleX();
				at = view.getScaleY();
			}
		}
		return new ScaleAnimation((IView)view, al, bl, at, bt);
	}

	@Override public void onAnimationEnd(Animation animation) {
		// A child that runs to its end is removed and finished with true, unlike replacement or
		// cancel, which pass false.
		removeAnimation(animation);
		((ExtendedAnimation)animation).onFinished(this, true);
	}

	@Override public void onAnimationRepeat(Animation animation) {
	}

	@Override public void onAnimationStart(Animation animation) {
	}

	/**
	 * Makes sure the view carries a running AnimationSet, starting a new one or restarting one
	 * that has ended, before the frame child is handled.
	 */
	public static void setFrames(final UIView view, Bitmap[] bitmaps, int[] durations) {
		Animation animation = view.getAnimation();
		if (!(animation instanceof AnimationSet)) {
			animation = new AnimationSet(view);
			view.setAnimation(animation);
			animation.start();
		} else if (animation.hasEnded()) {
			animation.start();
		}
		AnimationSet animationSet = (AnimationSet) animation;
		if (bitmaps != null) {
			// Adding a new frame child replaces any existing FrameAnimation through addAnimation's
			// same-class replacement.
			animationSet.addAnimation(animationSet.frameAnimation = new FrameAnimation(view, bitmaps, durations));
		} else {
			final FrameAnimation fa = animationSet.frameAnimation;
			if (fa != null) {
				// Null bitmaps remove the current frame child without calling onFinished and
				// forget it.
				animationSet.removeAnimation(fa);
				animationSet.frameAnimation = null;
			}
		}
	}
}
