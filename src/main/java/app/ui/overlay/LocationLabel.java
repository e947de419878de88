/*
 * Shows the selected location's name as a pressable, focusable row made of an optional geolocation
 * arrow, the name text and an optional search icon, placed by a centered flow layout. Touch input
 * and key actions both end in action(), which clears any highlight and fires onPress. update()
 * rebuilds the text and icon visibility after children are added, on every location manager
 * change, on interactivity changes and on highlight changes. Colors come from the UI manager
 * through the color and alpha keys. All listeners are attached in doStageAdded and detached in
 * doStageRemoved.
 */
package app.ui.overlay;

import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;

import lib.core.Logger;

import kit.core.animation.Animator;
import kit.core.display.event.SignalListener;
import scene.stage.element.FontStyle;
import kit.core.display.ui.theme.ShapeRenderer;
import core.lib.i18n.Localizer;
import ui.event.Signal;
import kit.core.widget.IconSprite;
import kit.core.widget.KeyInputEvent;
import kit.core.widget.TouchEvent;
import kit.core.widget.text.TextLabel;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.ui.HighlightSkin;
import rs.lib.gl.ui.LayoutBox;
import rs.lib.gl.ui.UiPanel;
import rs.lib.gl.ui.layout.FlowLayout;
import rs.lib.util.ObjectUtil;

import app.resource.atlas.AppResources;
import app.screen.ScreenContext;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public class LocationLabel extends UiPanel {
   /**
    * Starts as NaN, and NaN never equals any float, so the first animateY call always counts as a
    * new target.
    */
   private float targetY = Float.NaN;
   private IconSprite arrowIcon;
   private IconSprite searchIcon;
   private TextLabel label;
   private String colorKey;
   private String alphaKey;
   private Animator animator;
   private boolean highlighted = false;
   public Signal onPress = new Signal<>();
   private SignalListener colorListener = event -> this.updateColor();
   /**
    * Routes each touch phase to its press handler, and ignores touches while the label is not
    * interactive.
    */
   private SignalListener motionListener = event -> {
      TouchEvent e = (TouchEvent)event;
      if (this.isInteractive()) {
         if (e.isStart()) {
            this.onTouchBegan(e);
         } else if (e.isMove()) {
            this.onTouchMove(e);
         } else if (e.isEnd()) {
            this.onTouchEnd(e);
         }
      }
   };
   /**
    * Location changes are queued through the thread controller, so update() runs there and not
    * inside the signal dispatch.
    */
   private SignalListener changeListener = event -> {
      this.getThreadController().post(() -> {
         this.update();
         return null;
      });
   };

   public LocationLabel(ScreenContext yoContext) {
      super(createArrowContent());
      this.setInteractive(true);
      this.setFocusable(true);
      TextureAtlas res = AppResources.getInstance().atlas;
      ShapeRenderer render = yoContext.getSurface().getRenderer().getUiManager();
      float scale = render.getScale();
      // The cast depends on the content being the LayoutBox from createArrowContent. The gap and
      // paddings scale with the UI, so scale 2 gives a gap of 16 and paddings of 32.
      FlowLayout layout = (FlowLayout)((LayoutBox)this.getContent()).getLayout();
      layout.setGap(8.0F * scale);
      layout.setPaddingStart(16.0F * scale);
      layout.setPaddingEnd(16.0F * scale);
      this.arrowIcon = new IconSprite(res.getTexture("geo-location-arrow"));
      this.getContent().addChild(this.arrowIcon);
      FontStyle fs = render.getFontManager().getDefaultStyle();
      this.label = new TextLabel(fs);
      // Placeholder text until the first update() replaces it.
      this.label.setText("?");
      this.label.setMaxWidth(325.0F * scale);
      this.invalidateAll();
      this.getContent().addChild(this.label);
      // The search icon exists only when the context mode is not 2, so later code checks
      // searchIcon for null.
      if (yoContext.getMode() != 2) {
         this.searchIcon = new IconSprite(res.getTexture("search"));
         this.getContent().addChild(this.searchIcon);
      }

   }

   private void action() {
      if (this.highlighted) {
         this.unhighlight();
      }

      this.onPress.dispatchNull();
   }

   private void onTouchBegan(TouchEvent e) {
      this.setPressed(true);
   }

   private void onTouchEnd(TouchEvent e) {
      this.setPressed(false);
      // The press fires only if the touch ends while still over the label, because isHit is
      // checked again at the end.
      if (this.isHit()) {
         this.action();
      }

   }

   private void onTouchMove(TouchEvent e) {
      // The pressed state follows whether the finger is over the label, so sliding off and back
      // toggles it.
      this.setPressed(this.isHit());
   }

   /**
    * Looks up city info for the selected id. If it is missing, it falls back to the resolved home
    * id's info and then to "?", logging each miss to Crashlytics together with the read options.
    */
   private void update() {
      LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
      String id = locationManager.getSelectedId();
      String homeId = locationManager.resolveId(id);
      String cityId = locationManager.resolveCityId(id);
      LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
      if (cityInfo == null) {
         Crashlytics.logException(new RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString()));
         cityInfo = LocationInfoCollection.geti().get(homeId);
      }

      String labelName;
      if (cityInfo != null) {
         labelName = cityInfo.getName();
      } else {
         Crashlytics.logException(new RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString()));
         labelName = "?";
      }

      // With no fixed home id and an interactive label, a localized search prompt replaces the
      // location name.
      if (locationManager.getFixedHomeId() == null && this.isInteractive()) {
         labelName = Localizer.localize("Tap to search for a location");
      }

      this.label.setText(labelName);
      boolean isMyLocation = Location.ID_HOME.equals(id);
      // The arrow shows only for the home location id and only while geolocation is enabled.
      this.arrowIcon.setVisible(locationManager.isGeoLocationEnabled() && isMyLocation);
      if (this.searchIcon != null) {
         this.searchIcon.setVisible(this.isInteractive());
      }

      this.updateColor();
      // Invalidating both content and panel before apply() relays out the row, because the text
      // width may have changed.
      this.getContent().invalidate();
      this.invalidateAll();
      this.apply();
   }

   /**
    * While focused, a fixed color and full alpha are used. Otherwise both values are read from the
    * UI manager under the current color and alpha keys.
    */
   private void updateColor() {
      ShapeRenderer render = this.getStage().getUiManager();
      int color = 16777215;
      if (!this.myIsFocused) {
         color = render.getColor(this.colorKey);
      }

      float alpha = 1.0F;
      if (!this.myIsFocused) {
         alpha = render.getAlpha(this.alphaKey);
      }

      this.label.setColor(color);
      this.label.setAlpha(alpha);
      this.arrowIcon.setColor(color);
      this.arrowIcon.setAlpha(alpha);
      if (this.searchIcon != null) {
         this.searchIcon.setColor(color);
         this.searchIcon.setAlpha(alpha);
      }

   }

   /**
    * On the first new target, the label jumps straight to y and the 250 ms animator is only
    * created. Later targets retarget the animator and cancel any running animation before
    * restarting it. Repeating the current target does nothing.
    */
   public void animateY(float y) {
      if (this.targetY != y) {
         this.targetY = y;
         Animator current = this.animator;
         if (current == null) {
            this.setY(y);
            Animator created = Animator.ofFloat(this, "y", new float[0]);
            created.setDuration(250L);
            this.animator = created;
         } else {
            current.setFloatValues(new float[]{y});
            if (this.animator.isRunning()) {
               this.animator.cancel();
            }

            this.animator.start();
         }
      }
   }

   protected void doAfterChildrenAdded() {
      // A stage is required because update() and updateColor() both read the stage's UI manager.
      if (this.getStage() == null) {
         throw new IllegalStateException("stage is null");
      } else {
         this.update();
      }
   }

   protected void doKeyAction(KeyInputEvent event) {
      this.action();
      event.handled = true;
   }

   protected void doKeyEvent(KeyInputEvent e) {
      // Only the first DPAD_LEFT key-down moves focus left. Repeats, releases and other keys are
      // left unhandled.
      if (e.getKeyEvent().getAction() == KeyEvent.ACTION_DOWN && e.getKeyEvent().getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && e.getKeyEvent().getRepeatCount() == 0) {
         this.getStage().getUiManager().getFocusController().moveFocusLeft();
         e.handled = true;
      }
   }

   protected void doStageAdded() {
      super.doStageAdded();
      this.getStage().getUiManager().getOnChange().add(this.colorListener);
      this.getOnMotion().add(this.motionListener);
      Host.getInstance().getModel().getLocationManager().onChange.add(this.changeListener);
   }

   protected void doStageRemoved() {
      super.doStageRemoved();
      this.getStage().getUiManager().getOnChange().remove(this.colorListener);
      this.getOnMotion().remove(this.motionListener);
      Host.getInstance().getModel().getLocationManager().onChange.remove(this.changeListener);
   }

   public TextLabel getTxt() {
      return this.label;
   }

   public void setFocused(boolean b) {
      super.setFocused(b);
      this.updateColor();
   }

   public void setInteractive(boolean b) {
      super.setInteractive(b);
      // Before the label is on a stage, update() is skipped because it needs the stage. The
      // constructor's setInteractive(true) call takes this path.
      if (this.getStage() == null) {
         return;
      }

      this.update();
   }

   private static LayoutBox createArrowContent() {
      FlowLayout layout = new FlowLayout();
      layout.setAlignment(FlowLayout.CENTER);
      return new LayoutBox(layout);
   }

   public void setColorKey(String colorKey) {
      if (!ObjectUtil.equal(this.colorKey, colorKey)) {
         this.colorKey = colorKey;
      }

   }

   private void unhighlight() {
      // Calling this while not highlighted only logs a warning.
      if (!this.highlighted) {
         Logger.warn("Not in highlight state");
      } else {
         this.highlighted = false;
         ((HighlightSkin)this.getDefaultSkin()).unhighlight();
         this.update();
      }
   }

   public void setAlphaKey(String alphaKey) {
      if (!ObjectUtil.equal(this.alphaKey, alphaKey)) {
         this.alphaKey = alphaKey;
      }

   }

   /**
    * Puts the default skin, which must be a HighlightSkin, into its highlight state. The next
    * action() clears it again.
    */
   public void highlight() {
      this.highlighted = true;
      ((HighlightSkin)this.getDefaultSkin()).highlight();
      this.update();
   }
}
