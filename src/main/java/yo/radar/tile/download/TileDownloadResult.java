/*
 * Base class for one tile download, which keeps its own outcome. Subclasses implement execute()
 * and record the data, success and finished flags through the setters. Listeners added to
 * onFinish, such as the one the download queue adds before it calls execute(), learn when the
 * download is done.
 */
package yo.radar.tile.download;

import java.util.concurrent.Executor;

import ui.event.Signal;
import yo.radar.model.RadarTile;

/**
 * One tile download that carries its own result. execute() fetches on the executor, then sets
 * data, success and finished and dispatches onFinish.
 */
public abstract class TileDownloadResult {
    protected RadarTile tile;
    public Signal<Object> onFinish = new Signal<>();
    /**
     * Set by the request factory before execute(); a subclass runs its fetch on it.
     */
    private Executor executor;
    /**
     * Stays null until a subclass stores the downloaded bytes.
     */
    private byte[] data;
    private boolean success;
    private boolean finished;

    public TileDownloadResult(RadarTile tile) {
        this.tile = tile;
    }

    public abstract void execute();

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getBytes() {
        return data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Reads the finished flag, which only the subclass sets.
     */
    public boolean isComplete() {
        return finished;
    }

    public RadarTile getTile() {
        return tile;
    }

    public String getRequestInfo() {
        return String.valueOf(tile);
    }

    @Override
    public String toString() {
        // A request with no data shows bytes=0.
        return getRequestInfo() + ", success=" + success + ", bytes=" + (data == null ? 0 : data.length);
    }
}
