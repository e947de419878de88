/*
 * Retrofit description of the three Foreca endpoints that ForecaWebClient uses: token,
 * capabilities and tile. The token call sends the credentials as query parameters, and the other
 * two take the Bearer header.
 */
package yo.radar.foreca.web;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;

public interface ForecaApi {
    /**
     * Streaming leaves the tile body unbuffered until the caller reads it; the time segment is the
     * UTC string that ForecaWebClient formats.
     */
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> getTile(@Path("z") int z, @Path("x") int x, @Path("y") int y, @Path("time") String time, @Path("id") int id, @Header("Authorization") String authorization);

    @GET("api/v1/capabilities")
    Call<Capabilities> getCapabilities(@Header("Authorization") String authorization);

    @POST("authorize/token")
    Call<AuthToken> authorize(@Query("user") String user, @Query("password") String password);
}
