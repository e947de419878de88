package yo.lib.gl.stage.model;

/**
 * What changed in the stage model since the landscape parts last heard of it.
 */
public final class YoStageModelDelta {
    public boolean all;
    public boolean day;
    public boolean light;
    public boolean air;
}
