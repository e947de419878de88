/*
 * Shows the name of a location in one text label and sizes itself to that label, so its owner can
 * centre it. Setting an id resolves it, looks up the known info and marks the page for layout.
 */
package yo.lib.gl.ui.screen.wait;

import kit.core.widget.text.TextLabel;
import rs.lib.gl.ui.UiComponent;
import scene.stage.Bounds;
import scene.stage.element.FontStyle;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The wait screen's page naming the location whose landscape loads.
 */
public class ProgressWaitPage extends UiComponent {
    private final TextLabel myLabel;
    private final Bounds myBounds = new Bounds();

    public ProgressWaitPage(FontStyle fontStyle) {
        name = "progressPage";
        myLabel = new TextLabel(fontStyle);
        myLabel.name = "locationName";
        addChild(myLabel);
    }

    /**
     * May be ID_HOME; a location not known (or not by name) shows no name.
     */
    public void setLocationId(String id) {
        // Resolving first turns ID_HOME into the actual home id before the lookup.
        LocationInfo info = LocationInfoCollection.geti().get(Host.getInstance().getModel().getLocationManager().resolveId(id));
        myLabel.setText(info == null || info.getName() == null ? "" : info.getName());
        invalidate();
    }

    void setFontStyle(FontStyle fontStyle) {
        myLabel.setFontStyle(fontStyle);
    }

    @Override
    protected void doLayout() {
        // One Bounds object is reused for every layout, and the page takes the label's content
        // size.
        myLabel.getContentBounds(myBounds);
        setSize(myBounds.getWidth(), myBounds.getHeight());
    }
}
