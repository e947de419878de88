/*
 * Samples a gradient at a position from 0 to 255 by finding the two stops around it and blending
 * their color and alpha into outColor, or into a new AlphaColor when outColor is null.
 */
package ui.gradient;

import java.util.ArrayList;

import base.lib.color.AlphaColor;
import base.lib.color.ColorUtils;
import lib.core.Logger;

public class GradientUtil {
	public static AlphaColor getLinearAlphaColor(ArrayList<GradientPoint> points, float ratio, AlphaColor outColor) {
		if (points == null) {
			Logger.warn("GradientUtil.getLinearAlphaColor(), points==null");
			Logger.trace();
			return null;
		} else {
			if (ratio < 0.0F || ratio > 255.0F) {
				Logger.warn("GradientUtil.getLinearValue(), ratio is out of range, ratio=" + ratio);
				// Out-of-range input is clamped after the warning; for example, 300 becomes 255.
				if (ratio < 0.0F) ratio = 0.0F;
				if (ratio > 255.0F) ratio = 255.0F;
			}

			if (points.size() == 0) {
				Logger.warn("GradientUtil.getLinearAlphaColor(), points.size=0");
				Logger.trace();
				return null;
			} else {
				if (outColor == null) outColor = new AlphaColor();
				GradientPoint p1 = points.get(0);
				// A position before the first stop, or a gradient with a single stop, takes the
				// first stop's values unchanged.
				if (ratio < p1.ratio) {
					outColor.color = points.get(0).color;
					outColor.alpha = points.get(0).alpha;
					return outColor;
				} else if (points.size() == 1) {
					outColor.color = points.get(0).color;
					outColor.alpha = points.get(0).alpha;
					return outColor;
				} else {
					GradientPoint p2 = null;

					// Find the first point at or past the ratio, p1 stays the one before it
					for(int i = 1; i < points.size(); ++i) {
						p2 = points.get(i);
						if (p2.ratio >= ratio) break;

						p1 = p2;
						p2 = null;
					}

					// p2 stays null when every later stop lies below the ratio, so a position past
					// the last stop returns null.
					if (p2 == null) {
						Logger.warn("GradientUtil.getLinearAlphaColor(), p2=0");
						Logger.trace();
						return null;
					} else {
						// q is the position within the segment; for example, stops at 0 and 100
						// with ratio 25 give q = 0.25.
						float q = (ratio - p1.ratio) / (p2.ratio - p1.ratio);
						outColor.color = ColorUtils.mix(p1.color, p2.color, q);
						outColor.alpha = p1.alpha + (p2.alpha - p1.alpha) * q;
						return outColor;
					}
				}
			}
		}
	}
}
