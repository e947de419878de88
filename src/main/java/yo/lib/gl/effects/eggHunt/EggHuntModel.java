package yo.lib.gl.effects.eggHunt;

/**
 * Whether the egg hunt is on; off until turned on.
 */
public final class EggHuntModel {
    private boolean myIsEnabled;

    public boolean isEnabled() {
        return myIsEnabled;
    }

    public void setEnabled(boolean value) {
        myIsEnabled = value;
    }
}
