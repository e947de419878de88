/*
 * Downloads one Foreca radar tile through a ForecaWebClient on the request's executor, stores the
 * bytes and reports completion through onFinish. The client must be set with setWebClient before
 * execute runs. The frame index is passed to the client as the image id, which fills the last
 * segment of the tile path.
 */
package yo.radar.foreca;

import yo.radar.foreca.web.ForecaWebClient;
import yo.radar.model.RadarTile;
import yo.radar.model.download.CapabilitiesRequest;
import yo.radar.tile.download.TileDownloadResult;

public class ForecaTileRequest extends TileDownloadResult {
    /**
     * Shared by every instance and advanced only when needsDelay is set, so the alternation counts
     * across all delayed requests rather than per tile.
     */
    private static volatile int requestCounter;
    private ForecaWebClient webClient;
    private int frameIndex = 1;
    private boolean needsDelay = false;

    public ForecaTileRequest(RadarTile tile) {
        super(tile);
    }

    @Override
    public void execute() {
        if(this.needsDelay) {
            ++requestCounter;
            // every second request waits a second and then reports a failure
            if(requestCounter % 2 == 0) {
                this.getExecutor().execute(() -> {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    this.setSuccess(false);
                    this.setFinished(true);
                    this.onFinish.dispatch(null);
                });
                return;
            }
        }

        this.getExecutor().execute(() -> {
            byte[] data = this.webClient.getTile(this.tile.getX(), this.tile.getY(), this.tile.getZ(), this.frameIndex, this.tile.getPeriod().getStartMillis());
            this.setData(data);
            // An empty body counts as failure; ForecaWebClient returns an empty array for an HTTP
            // 400 reply, so such a tile ends unsuccessful.
            this.setSuccess(data != null && data.length > 0);
            if(this.isSuccess()) {
                CapabilitiesRequest.loadedTileCount.incrementAndGet();
            }

            // Finished is set before dispatch so listeners already see the final state.
            this.setFinished(true);
            this.onFinish.dispatch(null);
        });
    }

    public void setWebClient(ForecaWebClient webClient) {
        this.webClient = webClient;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }
}
