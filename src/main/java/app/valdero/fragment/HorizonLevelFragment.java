package app.valdero.fragment;

/**
 * Horizon step built on BaseLevelFragment; it sets only its tag and layout mode.
 */
public class HorizonLevelFragment extends BaseLevelFragment {
	public HorizonLevelFragment() {
		super("HorizonLevelFragment");
		setLayoutMode(2);
	}
}
