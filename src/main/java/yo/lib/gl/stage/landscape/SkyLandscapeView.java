/*
 * Lays out a sky-only view once the landscape has a host and a viewport size: the sky model is
 * sized in sky units and the view in pixels.
 */
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * A view of sky alone over the whole viewport, e.g. while the land is loading.
 */
public class SkyLandscapeView extends LandscapeView {
    public SkyLandscapeView(Landscape landscape) {
        super(landscape, null);
        addSkyPart(new ClassicSkyPart());
    }

    @Override
    protected void doLayout() {
        int width = myLandscape.getViewportWidth();
        int height = myLandscape.getViewportHeight();
        if (myLandscape.getHost() == null || width == -1 || height == -1) return;
        SkyModel sky = getSkyModel();
        // Sky sizes are divided by the sky scale; for example, 1080x1920 at scale 2 gives a
        // 540x960 sky and a sun azimuth width of 540.
        sky.setSize(width / sky.getScale(), height / sky.getScale());
        sky.setSunAzimuthWidth(Math.min(width, height) / sky.getScale());
        sky.apply();
        setSize(width, height);
    }
}
