package yo.radar.model;

/**
 * Lists the radar layers with their provider code, numeric layer id, animation flag and name. NWS
 * uses provider 0 and layer 0. Every Foreca entry uses provider 1 and shares the radar_foreca
 * name, so only the layer id tells those entries apart.
 */
public enum RadarLayer {
    NWS_RADAR(0, 0, false, false, false, "radar_nws"),
    FORECA_PRECIP_FORECAST(1, 1, true, true, true, "radar_foreca"),
    FORECA_PRECIP_FORECAST_15MIN(1, 22, true, true, true, "radar_foreca"),
    FORECA_EU_RADAR(1, 5, true, true, true, "radar_foreca"),
    FORECA_NA_RADAR(1, 10, true, true, true, "radar_foreca"),
    FORECA_JAPAN_RADAR(1, 20, true, true, true, "radar_foreca"),
    FORECA_AUSTRALIA_RADAR(1, 21, true, true, true, "radar_foreca");

    private int provider;
    private int layerId;
    private boolean animated;
    private boolean hasPrecipitation;
    private String layerName;

    /**
     * The arguments are positional: provider, layer id, animated, hasTiles, hasPrecipitation,
     * name. A misplaced boolean therefore changes meaning without any error.
     */
    private RadarLayer(int provider, int layerId, boolean animated, boolean hasTiles, boolean hasPrecipitation, String layerName) {
        this.provider = provider;
        this.layerId = layerId;
        this.animated = animated;
        this.hasPrecipitation = hasPrecipitation;
        this.layerName = layerName;
    }

    public String getLayerName() { return layerName; }

    public int getProvider() {
        return this.provider;
    }

    public int getLayerId() {
        return this.layerId;
    }

    public boolean isAnimated() {
        return this.animated;
    }
}
