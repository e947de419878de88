/*
 * Gson target for the token reply. After parsing, ForecaWebClient stamps expiresAt with the time
 * the reply arrived and builds the Bearer header from the access token.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

public class AuthToken {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("expires_in")
    public int expiresIn;
    public long expiresAt;
    private String authHeader;

    public AuthToken() {
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getAuthHeader() {
        return this.authHeader;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }
}
