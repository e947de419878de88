/*
 * Draws the sky as one textured sprite inside a container view. The view's SkyModel sets the
 * sprite's place and size, and the stage model's ambient light tints a fixed day-sky colour. The
 * sprite is made on the first attach from the stage's texture atlas. Model changes reach the view
 * through its onChange listener, and light changes arrive through doStageModelChange.
 */
package yo.lib.gl.stage.sky;

import base.lib.color.ColorUtils;
import kit.core.widget.IconSprite;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * The sky behind the land: a "sky" sprite that its model sizes and places, coloured by the light.
 */
public class ClassicSkyPart extends LandscapePart {
    private static final int DAY_SKY_COLOR = 0x6ea6e0;
    private final SkyView myView = new SkyView();

    public ClassicSkyPart() {
        super("sky");
    }

    public SkyView getView() {
        return myView;
    }

    @Override
    protected DisplayObject doCreateDob() {
        return myView;
    }

    @Override
    protected void doAttach() {
        // The sprite is built once, so a later attach keeps it and only recolours it.
        if (myView.mySprite == null) {
            myView.mySprite = new IconSprite(getYoStage().getTextureController().getAtlas().getTexture("sky"));
            myView.mySprite.name = "sky";
            myView.addChild(myView.mySprite);
            // Places the sprite at once, because the model may have been applied before the sprite
            // existed.
            myView.update();
        }
        updateLight();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) updateLight();
    }

    private void updateLight() {
        // Tints the fixed day colour by the current ambient light, so the sky follows the light.
        myView.mySprite.setColor(ColorUtils.multiply(DAY_SKY_COLOR, stageModel.light.getAmbientLightColor()));
    }

    public static class SkyView extends DisplayContainer {
        private final SkyModel myModel = new SkyModel();
        private IconSprite mySprite;

        SkyView() {
            myModel.onChange.add(e -> update());
        }

        public SkyModel getModel() {
            return myModel;
        }

        private void update() {
            // Does nothing before the sprite exists, and also skips while the texture width is
            // zero, because the scale below divides by it.
            if (mySprite == null || mySprite.getWidth() == 0) return;
            float scale = myModel.getScale();
            mySprite.setX(myModel.getX());
            mySprite.setY(myModel.getY());
            // Width and height get separate factors. For example, a model width of 200, a scale of
            // 2 and a texture width of 100 give a factor of 4.
            mySprite.setScale(myModel.getWidth() * scale / mySprite.getWidth());
            mySprite.setScaleY(myModel.getHeight() * scale / mySprite.getHeight());
        }
    }
}
