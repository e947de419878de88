/*
 * Downloads one NWS radar tile as a bitmap through the AndroidNetworking library, re-encodes it to
 * PNG bytes and reports the result through onFinish. The URL is built from the tile's coordinates
 * and from its period's start and end.
 */
package yo.radar.nws;

import android.graphics.Bitmap;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;

import java.io.ByteArrayOutputStream;

import lib.core.Logger;

import yo.radar.model.RadarTile;
import yo.radar.model.download.CapabilitiesRequest;
import yo.radar.tile.download.TileDownloadResult;
import yo.radar.model.tiles.UrlBuilder;
import yo.radar.util.AppInfo;

public class NwsTileRequest extends TileDownloadResult {
    public static final String TAG = AppInfo.LOG_TAG + "::NWSTileRequest";

    public NwsTileRequest(RadarTile tile) {
        super(tile);
    }

    @Override
    public void execute() {
        Logger.debug(TAG, "execute: %s", this.tile);
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(this.buildUrl());
        // The download runs on the executor supplied to this result rather than on the library's
        // own default.
        builder.setExecutor(this.getExecutor());
        builder.build().getAsBitmap(new BitmapRequestListener() {
            @Override
            public void onError(ANError error) {
                // Any failure, whether network or HTTP status, ends as unsuccessful with no data
                // set.
                Logger.debug(NwsTileRequest.TAG, "onError: response code=%d, request=%s", error.getErrorCode(), NwsTileRequest.this.getRequestInfo());
                NwsTileRequest.this.setSuccess(false);
                NwsTileRequest.this.setFinished(true);
                NwsTileRequest.this.onFinish.dispatch(null);
            }

            @Override
            public void onResponse(Bitmap bitmap) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 70 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
                byte[] bytes = stream.toByteArray();
                NwsTileRequest.this.setData(bytes);
                NwsTileRequest.this.setSuccess(true);
                NwsTileRequest.this.setFinished(true);
                // Counted before dispatch, so listeners already see the new total.
                CapabilitiesRequest.loadedTileCount.incrementAndGet();
                NwsTileRequest.this.onFinish.dispatch(null);
            }
        });
    }

    public String buildUrl() {
        return UrlBuilder.build(this.tile.getX(), this.tile.getY(), this.tile.getZ(), this.tile.getPeriod().getStartMillis(), this.tile.getPeriod().getEndMillis());
    }
}
