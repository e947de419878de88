/*
 * Builds a landscape whose view draws a classic sky above a land part holding a LanternRow and a
 * NewYearPart. The view builds the whole land tree for the key "land" and a single atlas sprite
 * for any other key. The land tree is made in code from atlas textures: a ground strip, four
 * lanterns (each a post and a lamp container) and a newYear group. A DynamicWindModel on the stage
 * model is created here and disposed with the landscape.
 */
package app.landscape.lantern;

import kit.core.widget.IconSprite;
import rs.lib.gl.texture.Texture;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * The native landscape: sky over a village land (1200 x 960 land pixels, the sky meeting it at the
 * manifest's horizon) with a row of four lanterns and the New Year objects, all moved by one wind.
 * Its pictures are the stage's landscape textures.
 */
public class WindyLandscape extends Landscape {
    private final DynamicWindModel myWindModel;

    public WindyLandscape(YoStage yoStage, LandscapeInfo info) {
        super(yoStage, info);
        myWindModel = new DynamicWindModel(getStageModel());
        LandscapeView view = new LandscapeView(this) {
            @Override
            public DisplayObject buildDobForKey(String key) {
                // Other keys get the texture at its own size at the origin, because negative width
                // and height skip scaling.
                return "land".equals(key) ? buildLand() : sprite(key, key, 0, 0, -1, -1);
            }
        };
        view.addSkyPart(new ClassicSkyPart());
        LandPart land = new LandPart("land");
        view.addLandPart(land);
        land.add(new LanternRow());
        land.add(new NewYearPart("newYear"));
        setView(view);
    }

    public DynamicWindModel getWindModel() {
        return myWindModel;
    }

    private DisplayContainer buildLand() {
        DisplayContainer land = new DisplayContainer();
        // The ground spans the full 1200 width from y 600 down to 960.
        land.addChild(sprite("ground", "ground", 0, 600, 1200, 360));
        for (int i = 0; i < 4; i++) {
            // Lanterns are named lantern1 to lantern4 and stand at x 200, 450, 700 and 950, with
            // the post's top at y 380; the -4 offset and 8 width centre the post on that x.
            DisplayContainer lantern = container("lantern" + (i + 1), 200 + 250 * i, 380, sprite("post", "body", -4, 0, 8, 240));
            // The container must be named "lamp" because Lantern finds it by that name; light_on
            // and light_off share one position.
            lantern.addChild(container("lamp", 0, 0,
                sprite("lamp", "body", -12, 0, 24, 32),
                sprite("glow", "glow", -32, -16, 64, 64),
                sprite("light_on", "light_on", -8, 8, 16, 16),
                sprite("light_off", "light_off", -8, 8, 16, 16)));
            land.addChild(lantern);
        }
        // The newYear group sits at (900, 520); each of its sprites has a 10-pixel snow strip
        // along its top edge.
        land.addChild(container("newYear", 900, 520,
            container("sweeper", 0, 0, sprite("sweeper", "body", 0, 10, 30, 80), sprite("snow", "snow", 0, 0, 30, 10)),
            container("base", 60, 40, sprite("base", "body", 0, 10, 120, 50), sprite("snow", "snow", 0, 0, 120, 10))));
        return land;
    }

    private static DisplayContainer container(String name, float x, float y, DisplayObject... children) {
        DisplayContainer container = new DisplayContainer();
        container.name = name;
        container.setX(x);
        container.setY(y);
        for (DisplayObject child : children) {
            container.addChild(child);
        }
        return container;
    }

    /**
     * The texture at (x, y), stretched to width x height unless they are negative; null without
     * the texture.
     */
    private IconSprite sprite(String texture, String name, float x, float y, float width, float height) {
        Texture t = getYoStage().getTextureController().getAtlas().getTexture(texture);
        if (t == null) return null;
        IconSprite sprite = new IconSprite(t);
        sprite.name = name;
        sprite.setX(x);
        sprite.setY(y);
        if (width >= 0) {
            // The uniform scale comes from the width, then the vertical scale is overridden from
            // the height: a 16 by 16 texture drawn 8 wide and 240 high gets 0.5 across and 15
            // down.
            sprite.setScale(width / sprite.getWidth());
            sprite.setScaleY(height / sprite.getHeight());
        }
        return sprite;
    }

    @Override
    protected void doDispose() {
        // The wind model is disposed before the base class tears down the landscape.
        myWindModel.dispose();
        super.doDispose();
    }
}
