package yo.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import scene.stage.Stage;

/**
 * The system's side of the live wallpaper under Robolectric: starts the service, attaches an engine
 * (a preview or not) and gives it a surface of a size through a hand-made SurfaceHolder, then
 * shows it. The main looper is run while waiting.
 */
public class WallpaperHost {
    public final Wallpaper service = Robolectric.setupService(Wallpaper.class);
    public final Wallpaper.WallpaperEngine engine = service.onCreateEngine();
    public final Holder holder;

    public WallpaperHost(boolean preview, int width, int height) throws Exception {
        // The system's engine wrapper tells the engine whether it is a preview. It is made without
        // its constructor, which attaches a window and asks for the WallpaperManager, a service
        // this Robolectric cannot load for SDK 35.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object wrapper = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
        holder = new Holder(width, height);
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    /**
     * Runs on the GL thread, with the stage, and waits for the answer.
     */
    public <T> T onGl(Function<Stage, T> f) {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        engine.getGlView().queueEvent(() -> {
            result.set(f.apply(engine.getViewContainer().getStage()));
            done.countDown();
            return null;
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return result.get();
    }

    public static void waitFor(BooleanSupplier condition) {
        try {
            for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Holder implements SurfaceHolder {
        private final Rect frame;

        Holder(int width, int height) {
            frame = new Rect(0, 0, width, height);
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
