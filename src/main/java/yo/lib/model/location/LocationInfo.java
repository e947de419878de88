package yo.lib.model.location;

import ui.event.Signal;

/**
 * A known location. Changes are collected in a delta (requestDelta()) and announced by apply().
 */
public class LocationInfo {
    public final Signal<Delta> onChange = new Signal<>();
    private final ServerLocationInfo serverInfo;
    private Delta delta;

    public LocationInfo(ServerLocationInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getId() {
        return serverInfo.getId();
    }

    public ServerLocationInfo getServerInfo() {
        return serverInfo;
    }

    public String getResolvedIcao() {
        return serverInfo.getIcao();
    }

    public Delta requestDelta() {
        if (delta == null) delta = new Delta();
        return delta;
    }

    public void apply() {
        if (delta == null) return;
        Delta d = delta;
        delta = null;
        onChange.dispatch(d);
    }

    /**
     * What changed since the last apply().
     */
    public static class Delta {
        public boolean server;
    }
}
