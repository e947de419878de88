/*
 * Pairs a landscape id with a message about the edit's result.
 */
package yo.host.ui.landscape.viewmodel.event.item;

public class LandscapeEditResult {
    public String landscapeId;
    public String message;
}
