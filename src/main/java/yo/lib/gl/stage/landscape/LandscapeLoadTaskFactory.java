package yo.lib.gl.stage.landscape;

import app.landscape.lantern.WindyLandscape;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

public class LandscapeLoadTaskFactory {
    /**
     * A native id loads its native landscape; any other id is the Uri of a landscape file.
     */
    public static LandscapeLoadTask build(YoStage stage, String id) {
        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        if (info == null) info = new LandscapeInfo(id);
        Landscape landscape = LandscapeInfo.isNative(id) ? new WindyLandscape(stage, info) : new PhotoLandscape(stage, info);
        return new LandscapeLoadTask(landscape);
    }
}
