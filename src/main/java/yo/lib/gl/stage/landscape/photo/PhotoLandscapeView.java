/*
 * Loads the land of one photo landscape view in its preload task and hands it to the view's land
 * part. The task reads the view's photo, plus its mask when sky is wanted, from the landscape zip,
 * and rotates both by the manifest rotation. It then cuts the sky out of the photo and sets the
 * skyline. On success it wraps the bitmap in a texture inside a container, and buildDobForKey
 * returns that container for the "land" key.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

import kit.core.widget.IconSprite;
import rs.lib.gl.texture.Texture;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import task.core.Task;
import task.core.TaskEvent;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.SkyLine;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.model.location.database.IOExecutorTask;

/**
 * A view of a photo landscape: the photo (turned by the manifest's rotation) as the land, one land
 * pixel per photo pixel. With sky, the mask cuts the sky out of the photo and the sky shows there.
 */
public class PhotoLandscapeView extends LandscapeView {
    /**
     * Set only in the preload task's doFinish; stays null before loading and after a failed load.
     */
    private DisplayContainer myLandContent;

    public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super(landscape, info);
        setVectorScale(1);
        setWantSky(info.getManifest().isWantSky());
        addSkyPart(new ClassicSkyPart());
        addLandPart(new LandPart("land"));
    }

    @Override
    public DisplayObject buildDobForKey(String key) {
        // The key must match the LandPart name given in the constructor; it yields null until the
        // preload finishes.
        return "land".equals(key) ? myLandContent : super.buildDobForKey(key);
    }

    @Override
    protected Task doCreatePreloadTask() {
        return new IOExecutorTask<Bitmap>() {
            @Override
            protected void doRun() {
                LandscapeViewManifest manifest = getInfo().getManifest();
                // The choice is by identity with the landscape manifest's first view; for example,
                // a view with id "night" reads night_photo.jpg.
                String prefix = manifest == getInfo().getLandscapeInfo().getManifest().getDefaultView() ? "" : manifest.getId() + "_";
                Bitmap photo = decode(prefix + "photo.jpg", manifest.getRotation());
                if (wantSky()) {
                    // The mask is rotated along with the photo so the two line up before cutSky
                    // scales the mask to the photo's size.
                    Bitmap mask = decode(prefix + "mask.png", manifest.getRotation());
                    photo = cutSky(photo, mask);
                    // the skyline is asked about in default vector units, 0.75 of a land pixel
                    setSkyLine(new SkyLine(mask, 4 / 3f));
                }
                setResult(photo);
            }

            @Override
            protected void doFinish(TaskEvent e) {
                // On error nothing is built, and myLandContent stays null.
                if (getError() != null) return;
                IconSprite photo = new IconSprite(new Texture(getResult()));
                photo.name = "photo";
                myLandContent = new DisplayContainer();
                myLandContent.addChild(photo);
            }
        };
    }

    private Bitmap decode(String entry, int rotation) {
        Bitmap bitmap;
        try (InputStream in = ((PhotoLandscape) getLandscape()).openEntry(entry)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // BitmapFactory returns null for data it cannot decode; throwing here makes the task fail
        // instead of passing on a null bitmap.
        if (bitmap == null) throw new IllegalStateException("not an image: " + entry);
        if (rotation == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // createBitmap sizes the result to the rotated bounds; for example, a 4000x3000 photo
        // turned 90 degrees becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap cutSky(Bitmap photo, Bitmap mask) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        int[] pixels = new int[width * height];
        int[] maskPixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        // The mask is scaled to the photo's size without filtering, so each photo pixel reads
        // exactly one mask pixel.
        Bitmap.createScaledBitmap(mask, width, height, false).getPixels(maskPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Keeps the photo's RGB and sets its alpha to 255 minus the mask's alpha; for example,
            // mask alpha 255 (sky) makes the pixel fully transparent, and mask alpha 200 gives 55.
            pixels[i] = pixels[i] & 0xffffff | (255 - (maskPixels[i] >>> 24)) << 24;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
