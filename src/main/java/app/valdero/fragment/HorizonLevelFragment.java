/*
 * A BaseLevelFragment whose layout mode is fixed to landscape at construction.
 */
package app.valdero.fragment;

import android.content.res.Configuration;

public class HorizonLevelFragment extends BaseLevelFragment {
	public HorizonLevelFragment() {
		super("HorizonLevelFragment");
		setLayoutMode(Configuration.ORIENTATION_LANDSCAPE);
	}
}
