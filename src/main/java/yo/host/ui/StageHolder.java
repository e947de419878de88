package yo.host.ui;

import yo.lib.gl.stage.YoStage;

/**
 * Holds the YoStage where landscapes show, panned by the home screen's offset.
 */
public interface StageHolder {
    YoStage getYoStage();

    /**
     * offset: 0 (left) to 1 (right).
     */
    void setOffset(float offset);
}
