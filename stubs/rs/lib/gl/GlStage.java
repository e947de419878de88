package rs.lib.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.stage.input.EventStage;
import app.stage.input.Renderer;
import common.base.AppRuntime;
import engine.core.system.event.Event;
import lib.core.Logger;
import lib.core.ui.StageContainer;

/**
 * Stand-in for the GL stage: the renderer of its own GlView. On the GL thread it makes the
 * EventStage when the surface is first created, sizes it with the surface and lets the stage's
 * renderer run each frame (drawing nothing).
 */
public class GlStage extends StageContainer implements GLSurfaceView.Renderer {
    public boolean verbose;
    private final String name;

    /**
     * owner: the screen or wallpaper engine that shows it.
     */
    public GlStage(Object owner, String name) {
        this.name = name;
        view = new GlView(AppRuntime.getInstance().getContext(), this);
    }

    public void setFps(int fps) {
        ((GlView) view).setFps(fps);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (stage == null) {
            stage = new EventStage(new Renderer());
        }
        if (verbose) {
            Logger.log(name + ": surface created");
        }
        surfaceCreatedSignal.dispatch(new Event("surfaceCreated"));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        stage.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        stage.getRenderer().render(stage);
    }
}
