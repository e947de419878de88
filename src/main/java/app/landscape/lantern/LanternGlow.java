/*
 * Drives the look of one lantern frame by frame. The constructor sets up a flicker swing with a
 * random amplitude and places a dimmed ground-light mask under the lantern's body in the parent
 * container. update() swaps the normal lantern for a heart lantern on the heart notable date, or
 * for an egg actor during an egg hunt. It then shows the lit or unlit lamp pieces and the glow by
 * darkness and applies the colour transforms. dispose() resets the rotation, releases the flicker
 * and takes the ground light out.
 */
package app.landscape.lantern;

import rs.lib.gl.geom.BoundsCalculator;
import rs.lib.gl.util.Swing;

import scene.stage.Bounds;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.model.moment.MomentDay;

public class LanternGlow {
	public Egg egg;
	public DisplayObject groundLight;
	private DisplayObject heartLantern;
	private EggActor eggActor;
	private Bounds bounds = new Bounds();
	private Lantern lantern;
	public DisplayContainer container;
	private float offsetX;
	public Swing flicker;

	public LanternGlow(Lantern lantern, DisplayContainer container, float offsetX) {
		this.lantern = lantern;
		this.container = container;
		this.offsetX = offsetX;
		flicker = new Swing(container);
		// The amplitude is 8 times a random factor from 0.7 up to 1.0, so lanterns sway by 5.6 to
		// 8 and do not move in step.
		flicker.setAmplitude(8*(float)(0.7f+Math.random()*0.3f));
		flicker.setFriction(0.98f);
		addGroundLight();

	}

	private void addGroundLight() {
		// The container must already have a parent holding a "body" child, since the position is
		// measured from that body.
		groundLight = lantern.buildDobForKey("LanternGroundLightMask");
		if (groundLight == null) return;
		groundLight.setAlpha(0.3f);
		groundLight.name = "ground_light_mask_" + container.name;
		DisplayContainer parent = container.parent;
		DisplayObject body = parent.getChildByName("body");
		BoundsCalculator.instance.calculate(body, bounds);
		// The x is the body's x plus half its width plus the offset, and the y is the height of
		// the body's bounds.
		groundLight.setX(body.getX() + bounds.getWidth() / 2 + offsetX);
		groundLight.setY(bounds.getHeight());
		// Index 0 puts the mask behind every other child of the parent.
		parent.addChildAt(groundLight, 0);
	}

	private void removeGroundLight()
	{
		if (groundLight == null) return;
		groundLight.parent.removeChild(groundLight);
		groundLight = null;
	}

	public void dispose() {
		container.setRotation(0);
		flicker.dispose();
		flicker = null;

		removeGroundLight();
	}

	public void update(float[] colorTransformForBody, float[] colorTransform) {
		boolean heartDay = lantern.stageModel.getDay().isNotableDate(MomentDay.HEART_DAY);
		boolean eggHuntLight = lantern.stageModel.eggHuntModel.isEnabled() && lantern.stageModel.haveFun() && egg != null;
		// The normal lantern is hidden whenever the heart lantern or the egg takes its place.
		container.setVisible(!heartDay && !eggHuntLight);
		DisplayObject view = container;
		if (heartDay) {
			if (heartLantern == null) {
				heartLantern = lantern.buildDobForKey("HeartLantern");
				container.parent.addChild(heartLantern);
			}
			// From here the flicker moves the heart lantern instead of the container.
			view = heartLantern;
			view.setX(container.getX());
			view.setY(container.getY()); ;
		}

		if (heartLantern != null && !heartDay) {
			// The heart lantern is dropped once the heart date has passed, and it is rebuilt if
			// that date comes again.
			if (heartLantern.parent != null) container.parent.removeChild(heartLantern);
			heartLantern = null;
		}

		if (eggHuntLight) {
			if (eggActor == null) {
				eggActor = new EggActor(egg, lantern.getLandscapeView());
				DisplayContainer eggContainer = new DisplayContainer();
				eggContainer.addChild(eggActor);
				container.parent.addChild(eggContainer);
				// The egg is scaled to 0.65 of the vector scale and turned by pi, a half turn.
				eggActor.setScale(1 * lantern.getVectorScale() * 0.65f);
				eggActor.setRotation((float)Math.PI);
				eggActor.distance = lantern.getDistance();
			}
			DisplayObject eggContainer = eggActor.parent;
			eggContainer.setX(container.getX());
			// The egg sits 2 vector-scale units below the lantern's position.
			eggContainer.setY(container.getY() + lantern.getVectorScale() * 2);
		}
		else
		if (eggActor != null) {
			// The egg's wrapper container is removed as well, not only the actor.
			container.parent.removeChild(eggActor.parent);
			eggActor = null;
		}

		// While an egg is shown, the hidden container still receives the flicker.
		flicker.update(view);

		boolean light = lantern.stageModel.light.isDarkForHuman();

		DisplayObject body = container.getChildByName("body");
		DisplayObject glow = container.getChildByName("glow");
		DisplayObject lightOn = container.getChildByName("light_on");
		DisplayObject lightOff = container.getChildByName("light_off");
		// "light_on", "light_off" and "body" must exist; "glow" may be missing.
		lightOn.setVisible(light);
		lightOff.setVisible(!light);
		body.setColorTransform(colorTransformForBody);

		if (glow != null) glow.setVisible(light);

		if (light) {
			lightOn.setColorTransform(colorTransform);
			if (glow != null) glow.setColorTransform(colorTransform);
		}
		else {
			lightOff.setColorTransform(colorTransformForBody);
		}

		if (groundLight != null) {
			// On the heart date the ground light stays off even in the dark.
			groundLight.setVisible(light && !heartDay);
		}

	}
}
