package yo.host;

import java.io.IOException;

import common.base.AppRuntime;
import lib.core.ui.StageContainer;
import rs.lib.gl.texture.TextureAtlas;
import task.core.Task;
import yo.lib.model.location.database.IOExecutorTask;

/**
 * Loads the UI textures (assets/ui) of one GL stage. It finishes when the load has, also when the
 * load failed: then the atlas is null and the load task holds the error.
 */
public class UiAtlas extends Task {
    private final TextureAtlas myAtlas = new TextureAtlas("ui");
    private IOExecutorTask<Void> myLoadTask;

    public UiAtlas(StageContainer stageContainer) {
        setName("UiAtlas");
    }

    public TextureAtlas getAtlas() {
        return myLoadTask != null && myLoadTask.isSuccess() ? myAtlas : null;
    }

    public Task getLoadTask() {
        return myLoadTask;
    }

    @Override
    protected void doStart() {
        myLoadTask = new IOExecutorTask<Void>() {
            @Override
            protected void doRun() {
                try {
                    for (String file : AppRuntime.getInstance().getContext().getAssets().list("ui")) {
                        if (file.endsWith(".png")) myAtlas.getTexture(file.substring(0, file.length() - 4));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        myLoadTask.setOnFinishCallback(e -> done());
        myLoadTask.start();
    }

    @Override
    protected void doCancel() {
        myLoadTask.setOnFinishCallback(null);
        myLoadTask.cancel();
    }
}
