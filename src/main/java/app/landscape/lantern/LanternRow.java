/*
 * Holds four Lantern children, named lantern1 to lantern4 and each given rotation 225, and keeps
 * one wind factor that they share. On attach it computes the factor and subscribes to the wind
 * model. On each wind change it recomputes the factor and calls onWindChange on every Lantern
 * child. On detach it unsubscribes. The landscape must be a WindyLandscape because of the cast.
 */
package app.landscape.lantern;

import rs.lib.util.MathUtil;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.util.DynamicWindModel;

public class LanternRow extends LandscapePart {


	private float windFactor;

	private SignalListener<Event> windListener = new SignalListener<Event>() {

		@Override
		public void onEvent(Event e) {

			// The factor is updated before the lanterns are notified, so a lantern calling
			// getWindFactor reads the new value.
			windFactor = calculateWind();
			int n = myChildren.size();
			for (int i = 0; i < n; i++) {
				LandscapePart child = myChildren.get(i);
				if (child instanceof Lantern) {
					((Lantern)child).onWindChange();
				}
			}

		}
	};


	public LanternRow () {
		int n = 4;
		for (int i = 0; i < n; i++){
			String name = "lantern" + (i + 1);
			float rotation = 225;
			add(new Lantern(rotation, name));
		}
	}

	@Override
	protected void doAttach() {
		windFactor = calculateWind();
		getWindModel().onChange.add(windListener);
	}

	@Override
	protected void doDetach() {
		getWindModel().onChange.remove(windListener);
	}

	private float calculateWind() {
		float speed = getWindModel().getSpeed();
		// The speed is clamped to the range -8 to 8 before scaling, so a speed of -12 is treated
		// as -8.
		if (Math.abs(speed) > 8) {
			if (speed > 0) {
				speed = 8;
			}
			else
			{
				speed = -8;
			}
		}
		return MathUtil.scale(speed, 3);
	}

	private DynamicWindModel getWindModel() {
		return ((WindyLandscape)getLandscape()).getWindModel();
	}

	public float getWindFactor() {
		return windFactor;
	}

}
