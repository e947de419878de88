/*
 * Checks linear colour and alpha blending between gradient points, and the keyframe interpolation
 * of whole gradients point by point.
 */
package ui.gradient;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import base.lib.color.AlphaColor;
import engine.core.Keyframe;

public class GradientTest {
    @Test
    public void linearColorBlendsTheNeighbouringPoints() {
        ArrayList<GradientPoint> points = new ArrayList<>(List.of(
            new GradientPoint(0x000000, 0, 0), new GradientPoint(0x0000C8, 200, 100), new GradientPoint(0xFFFFFF, 255)));
        // 50 is a quarter of the way from ratio 0 to 200. Blue is 0xC8 · 0.25 = 200 · 0.25 = 50 =
        // 0x32, and alpha is 100 · 0.25 = 25.
        AlphaColor c = GradientUtil.getLinearAlphaColor(points, 50, null);
        assertEquals(0x000032, c.color);
        assertEquals(25f, c.alpha, 0.001f);
        assertEquals(0xFFFFFF, GradientUtil.getLinearAlphaColor(points, 255, c).color);
    }

    @Test
    public void interpolatorBlendsTwoGradientsPointByPoint() {
        ArrayList<GradientPoint> a = new ArrayList<>(List.of(new GradientPoint(0x000000, 0), new GradientPoint(0x000000, 100)));
        ArrayList<GradientPoint> b = new ArrayList<>(List.of(new GradientPoint(0x0000FF, 50), new GradientPoint(0xFF0000, 200)));
        // a sits at key 0 and b at key 10, so key 5 is half-way.
        GradientInterpolator interpolator = new GradientInterpolator(new Keyframe[]{new Keyframe(0, a), new Keyframe(10, b)});
        @SuppressWarnings("unchecked")
        List<GradientPoint> mid = (List<GradientPoint>) interpolator.getCopy(5);
        // Half of 0xFF comes out as 0x80, and half-way from ratio 0 to 50 is 25.
        assertEquals(0x000080, mid.get(0).color);
        assertEquals(25f, mid.get(0).ratio, 0.001f);
        assertEquals(0x800000, mid.get(1).color);
        @SuppressWarnings("unchecked")
        List<GradientPoint> end = (List<GradientPoint>) interpolator.getCopy(20);
        // Key 20 lies past the last keyframe and gives b's own points.
        assertEquals(0xFF0000, end.get(1).color);
        ArrayList<GradientPoint> repeats = new ArrayList<>(List.of(new GradientPoint(0x000000, 0),
            new GradientPoint(0x000000, 50), new GradientPoint(0xFF0000, 200)));
        @SuppressWarnings("unchecked")
        List<GradientPoint> longerSecond = (List<GradientPoint>) new GradientInterpolator(
            new Keyframe[]{new Keyframe(0, a), new Keyframe(10, repeats)}).getCopy(5);
        // Though the second gradient has three points, the mix's second point is half-way between
        // a's black at 100 and the red at 200: 0x800000 at 150.
        assertEquals(0x800000, longerSecond.get(1).color);
        assertEquals(150f, longerSecond.get(1).ratio, 0.001f);
    }
}
