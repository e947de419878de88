package rs.lib.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import engine.core.system.thread.ThreadController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Stand-in for the GL surface view: a view that draws nothing. Its own thread (with a
 * ThreadController) runs the queued events and calls the renderer: surface created and changed
 * when the view (or the wallpaper surface) gets a size, then a frame every 1000 / fps ms while
 * rendering continuously, not paused, and not releasing; a destroyed surface is created again.
 */
public class GlView extends View {
    private final HandlerThread thread = new HandlerThread("GLThread");
    private final Handler glHandler;
    private final GLSurfaceView.Renderer renderer;
    private volatile long frameMs = 1000 / 60;
    private volatile boolean releasing;
    private boolean surfaceCreated;
    private boolean paused;
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (releasing || paused || !surfaceCreated) {
                return;
            }
            renderer.onDrawFrame(null);
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                glHandler.postDelayed(this, frameMs);
            }
        }
    };

    public GlView(Context context, GLSurfaceView.Renderer renderer) {
        super(context);
        this.renderer = renderer;
        thread.start();
        new ThreadController(thread.getLooper());
        glHandler = new Handler(thread.getLooper());
    }

    public void setFps(int fps) {
        frameMs = 1000 / fps;
    }

    public void queueEvent(Function0<Unit> event) {
        glHandler.post(event::invoke);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        surfaceChanged(width, height);
    }

    public void surfaceChanged(int width, int height) {
        glHandler.post(() -> {
            boolean first = !surfaceCreated;
            if (first) {
                surfaceCreated = true;
                renderer.onSurfaceCreated(null, null);
            }
            renderer.onSurfaceChanged(null, width, height);
            if (first) {
                glHandler.removeCallbacks(frame);
                frame.run();
            }
        });
    }

    /**
     * No frame is drawn once releasing.
     */
    public void setReleasing(boolean releasing) {
        this.releasing = releasing;
    }

    /**
     * Ends the GL thread after the events queued so far.
     */
    public void release() {
        thread.quitSafely();
    }

    /**
     * Frames stop; the next surfaceChanged() creates the surface again.
     */
    public void surfaceDestroyed() {
        glHandler.post(() -> surfaceCreated = false);
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    /**
     * One frame, when the surface is there and the view is not paused.
     */
    public void requestRender() {
        glHandler.post(() -> {
            if (!releasing && !paused && surfaceCreated) {
                renderer.onDrawFrame(null);
            }
        });
    }

    public void onPause() {
        glHandler.post(() -> paused = true);
    }

    public void onResume() {
        glHandler.post(() -> {
            paused = false;
            glHandler.removeCallbacks(frame);
            frame.run();
        });
    }

    /**
     * Ends the GL thread after the events queued so far and waits until it has ended.
     */
    public void requestExitAndWait() {
        release();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
