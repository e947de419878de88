/*
 * Shows the new-year scenery and hides its main object while garlands are shown. On the heart date
 * it adds an AngelPart and disposes of it once the date has passed. It shows the "sweeper" only
 * when there are neither garlands nor an angel, and it tints the sweeper and "base" with snow and
 * ground colours. update() runs on attach, on each garland visibility change and on day or full
 * stage deltas, while a light-only delta just retints.
 */
package app.landscape.lantern;

import rs.lib.util.ObjectUtil;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.moment.MomentDay;

public class NewYearPart extends LandscapePart {
	private LandscapePart angelPart;
	private SignalListener<Event> garlandListener;
	private String angelState = null;
	private DisplayObject sweeper;

	public NewYearPart(String name) {
		super(name);
		garlandListener = (Event event) -> {
			update();
		};
	}

	/**
	 * A container with a "snow" child has that child tinted as snow and its "body" child tinted as
	 * ground; any other object is tinted as ground itself.
	 */
	private void applySnowColors(DisplayObject dob) {
		DisplayObject snow = null;
		if (dob instanceof DisplayContainer) {
			snow = ((DisplayContainer) dob).getChildByName("snow");
		}
		if (snow != null) {
			float[] t = snow.requestColorTransform();
			stageModel.findColorTransform(t, 225, "snow");
			snow.applyColorTransform();
			dob = ((DisplayContainer) dob).getChildByName("body");
		}
		float[] t = dob.requestColorTransform();
		stageModel.findColorTransform(t, 225, "ground");
		dob.applyColorTransform();
	}

	private void update() {
		DisplayObject dob = getDob();

		dob.setVisible(!stageModel.newYearMonitor.toShowGarlands());
		boolean heartDay = stageModel.getDay().isNotableDate(MomentDay.HEART_DAY);
		String newAngelState = heartDay ? "angel" : null;
		// The angel part is rebuilt or disposed only when the state changes, not on every update.
		if (!ObjectUtil.equal(angelState, newAngelState)) {
			AngelPart newAngelPart = null;
			angelState = newAngelState;

			if (ObjectUtil.equal(angelState, "angel")) {
				newAngelPart = new AngelPart("angel");
			}

			if (angelPart != newAngelPart) {
				if (angelPart != null) {
					angelPart.dispose();
				}
				angelPart = newAngelPart;
				if (angelPart != null) {
					add(angelPart);
				}
			}
		}

		DisplayObject sweeperDob = getContentContainer().getChildByName("sweeper");
		sweeperDob.setVisible(!stageModel.newYearMonitor.toShowGarlands() && angelPart == null);
		// The sweeper is cached for updateLight, which needs update() to have run at least once,
		// as it does on attach.
		sweeper = sweeperDob;

		updateLight();
	}

	private void updateLight() {
		if (sweeper.isVisible()) {
			applySnowColors(sweeper);
		}

		DisplayObject dob = getContentContainer().getChildByName("base");
		applySnowColors(dob);
	}

	@Override
	protected void doInit() {
		setDistance(270);
	}

	@Override
	protected void doAttach() {
		update();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(garlandListener);
	}

	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(garlandListener);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A day change can switch the heart date on or off, so it needs the full update.
		if (delta.all || delta.day) {
			update();
			return;
		}
		if (delta.light) {
			updateLight();
		}
	}

}
