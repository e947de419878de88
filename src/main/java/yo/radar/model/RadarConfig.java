/*
 * Process-wide holder of the Foreca host and credentials, created on first access.
 */
package yo.radar.model;

public class RadarConfig {
    private String user;
    private String password;
    private String host;
    private static RadarConfig instance;

    private RadarConfig() {
    }

    public static RadarConfig getInstance() {
        if(instance == null) {
            instance = new RadarConfig();
        }

        return instance;
    }

    /**
     * Must run before a ForecaWebClient is constructed, which reads the host, and before it
     * authenticates, which reads user and password; until then all three are null.
     */
    public void setCredentials(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    public String getHost() {
        return this.host;
    }
}
