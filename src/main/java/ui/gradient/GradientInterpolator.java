/*
 * Blends two gradient keyframes point by point, mixing colors with ColorUtils.mix and linearly
 * blending each point's ratio and alpha. Every result is written into one shared list filled from
 * five pooled GradientPoint objects, so each call overwrites the points returned by the previous
 * one. getCopy goes through the base class's get and, when no blending happened, copies the
 * keyframe's points into that same shared list.
 */
package ui.gradient;

import java.util.ArrayList;

import engine.core.Interpolator;
import engine.core.Keyframe;
import base.lib.color.ColorUtils;

public class GradientInterpolator extends Interpolator {
	/**
	 * doInterpolate sets this flag and getCopy clears it before calling super.get, so getCopy can
	 * tell whether a blend ran.
	 */
	private boolean myIsInterpolated;
	private ArrayList<GradientPoint> myCopyGradient;
	private ArrayList<GradientPoint> myPointPool = new ArrayList<>(5);

	public GradientInterpolator(Keyframe[] keyframes) {
		super(keyframes);
		for (int i = 0; i < 5; i++) myPointPool.add(new GradientPoint(0, 0));
		myCopyGradient = new ArrayList<>();
	}

	/**
	 * Ratio is ignored, so two stops with equal color and alpha at different positions count as a
	 * repeat.
	 */
	private boolean arePointsContentEqual(GradientPoint a, GradientPoint b) {
		return a.color == b.color && a.alpha == b.alpha;
	}

	@Override
	protected Object doInterpolate(float ratio, Object a, Object b) {
		myIsInterpolated = true;
		ArrayList<GradientPoint> keyframe1 = (ArrayList<GradientPoint>) a;
		ArrayList<GradientPoint> keyframe2 = (ArrayList<GradientPoint>) b;

		ArrayList<GradientPoint> out = myCopyGradient;
		out.clear();
		int n1 = keyframe1.size();
		int n2 = keyframe2.size();
		int i1 = 0;
		int i2 = 0;
		int i = 0;

		// Pairs points by index until either list ends. Example: [A, A, B] against [A, B], or
		// [A, B] against [A, A, B], skips the second A and yields two points.
		while (i1 < n1 && i2 < n2) {
			GradientPoint p1 = keyframe1.get(i1);

			// Skip repeated points of the longer gradient
			if (i1 > 0 && n1 > n2 && arePointsContentEqual(p1, keyframe1.get(i1 - 1))) {
				i1++;
				continue;
			}

			GradientPoint p2 = keyframe2.get(i2);
			if (i2 > 0 && n2 > n1 && arePointsContentEqual(p2, keyframe2.get(i2 - 1))) {
				i2++;
				continue;
			}
			i1++;
			i2++;
			// Output points are taken from the pool in order, so the output can hold at most five
			// points.
			GradientPoint point = myPointPool.get(i++);
			point.color = ColorUtils.mix(p1.color, p2.color, ratio);
			// Example: stop ratios 0 and 100 blended at ratio 0.25 give 25.
			point.ratio = p1.ratio + (p2.ratio - p1.ratio) * ratio;
			point.alpha = p1.alpha + (p2.alpha - p1.alpha) * ratio;
			out.add(point);
		}

		return out;
	}

	public final Object getCopy(float ratio) {
		myIsInterpolated = false;
		Object object = super.get(ratio);
		if (!myIsInterpolated) {
			ArrayList<GradientPoint> gradient = (ArrayList<GradientPoint>)object;
			ArrayList<GradientPoint> out = myCopyGradient;
			out.clear();

			for (int i = 0; i < gradient.size(); i++) {
				GradientPoint point = gradient.get(i);
				GradientPoint pointCopy = myPointPool.get(i);
				pointCopy.color = point.color;
				pointCopy.ratio = point.ratio;
				pointCopy.alpha = point.alpha;
				out.add(pointCopy);
			}
			return out;
		} else return object;
	}
}
