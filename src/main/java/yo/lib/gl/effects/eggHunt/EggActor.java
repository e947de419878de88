package yo.lib.gl.effects.eggHunt;

import kit.core.widget.IconSprite;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * An egg shown in the landscape: the "egg" texture in the egg's colour.
 */
public class EggActor extends IconSprite {
    /**
     * Metres from the viewer.
     */
    public float distance;

    public EggActor(Egg egg, LandscapeView view) {
        super(view.getYoStage().getTextureController().getAtlas().getTexture("egg"));
        name = "egg";
        setColor(egg.color);
    }
}
