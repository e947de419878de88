package yo.lib.gl.stage.landscape.photo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import common.base.AppRuntime;
import task.core.TaskEvent;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.model.location.database.IOExecutorTask;

/**
 * A landscape made from a photo: a zip (the info's Uri) holding the manifest landscape.ywlj, and
 * per view a photo and a mask (photo.jpg and mask.png for the default view, <id>_photo.jpg and
 * <id>_mask.png for the others). Its views controller shows the day and night views.
 */
public class PhotoLandscape extends Landscape {
    private final PhotoViewsController myViewsController = new PhotoViewsController();

    public PhotoLandscape(YoStage yoStage, LandscapeInfo info) {
        super(yoStage, info);
        getRootPart().add(myViewsController);
        myContentTask.add(new IOExecutorTask<LandscapeManifest>() {
            @Override
            protected void doRun() {
                try (InputStream in = openEntry("landscape.ywlj")) {
                    setResult(LandscapeManifest.readJson(in));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            protected void doFinish(TaskEvent e) {
                if (getError() != null) return;
                PhotoLandscape.this.info.setManifest(getResult());
                myViewsController.afterManifestLoad(myContentTask);
            }
        });
    }

    /**
     * The entry's data; the caller closes the stream.
     */
    InputStream openEntry(String name) throws IOException {
        ZipInputStream in = new ZipInputStream(AppRuntime.getInstance().getContext().getContentResolver().openInputStream(info.getUri()));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (entry.getName().equals(name)) return in;
        }
        in.close();
        throw new FileNotFoundException(name);
    }
}
