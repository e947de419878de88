package rs.lib.gl;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Stand-in for the GL wallpaper service base (a GLSurfaceView driven inside a wallpaper engine):
 * the engine hosts the GL view of its GlStage, which gets the engine's surface size, is paused
 * while the wallpaper is not visible, ends with the engine and draws nothing.
 */
public abstract class GlWallpaperService extends WallpaperService {

    public class Engine extends WallpaperService.Engine {
        private GlView glView;

        /**
         * The stand-in makes no GL context and no GL calls: nothing to set.
         */
        public void setEglContextClientVersion(int version) {
        }

        /**
         * GLSurfaceView's checks and logs of GL calls; the stand-in makes none.
         */
        public void setDebugFlags(int flags) {
        }

        public void setRenderer(GlStage renderer) {
            glView = (GlView) renderer.getView();
        }

        /**
         * GLSurfaceView.RENDERMODE_CONTINUOUSLY (1) or RENDERMODE_WHEN_DIRTY (0).
         */
        public void setRenderMode(int renderMode) {
            glView.setRenderMode(renderMode);
        }

        public void requestRender() {
            glView.requestRender();
        }

        public void onPause() {
            if (glView != null) {
                glView.onPause();
            }
        }

        public void onResume() {
            if (glView != null) {
                glView.onResume();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                onResume();
            } else {
                onPause();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            glView.surfaceChanged(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            glView.surfaceDestroyed();
        }

        /**
         * The GL thread ends (after the events queued so far) before the engine lets go of what
         * it drew.
         */
        @Override
        public void onDestroy() {
            if (glView != null) {
                glView.requestExitAndWait();
            }
        }
    }
}
