/*
 * Stacks a foreground icon centered over a background icon inside one component, and tints both
 * from the stage UI manager's color and alpha values. doInit must run after both icon fields are
 * assigned, because it sizes the component to the background and puts the pivot at its center.
 * While the component is on a stage, a listener on the UI manager's change signal reapplies the
 * colors, and that listener is removed when the component leaves the stage.
 */
package app.ui.overlay;

import kit.core.display.event.SignalListener;
import kit.core.display.ui.theme.ShapeRenderer;
import kit.core.widget.IconSprite;

import rs.lib.gl.ui.UiComponent;

public class ButtonBackground extends UiComponent {
   public IconSprite backgroundIcon;
   public IconSprite foregroundIcon;
   private SignalListener colorListener = event -> {
      this.updateColor();
   };

   private void updateColor() {
      ShapeRenderer renderer = this.getStage().getUiManager();
      int bgColor = renderer.getColor("backgroundColor");
      float bgAlpha = renderer.getAlpha("backgroundAlpha");
      this.backgroundIcon.setColor(bgColor);
      this.backgroundIcon.setAlpha(bgAlpha);
      int color = renderer.getColor("color");
      float alpha = renderer.getAlpha("alpha");
      this.foregroundIcon.setColor(color);
      this.foregroundIcon.setAlpha(alpha);
   }

   protected void doInit() {
      this.backgroundIcon.setFiltering(1);
      this.addChild(this.backgroundIcon);
      this.setSize(this.backgroundIcon.getWidth(), this.backgroundIcon.getHeight());
      this.setPivotX(this.backgroundIcon.getWidth() / 2.0F);
      this.setPivotY(this.backgroundIcon.getHeight() / 2.0F);
      this.foregroundIcon.setFiltering(1);
      this.addChild(this.foregroundIcon);
      // Centering offset is half the size difference. For example, a 48-wide background and a
      // 24-wide foreground give x = 24 - 12 = 12.
      this.foregroundIcon.setX(this.backgroundIcon.getWidth() / 2.0F - this.foregroundIcon.getWidth() / 2.0F);
      this.foregroundIcon.setY(this.backgroundIcon.getHeight() / 2.0F - this.foregroundIcon.getHeight() / 2.0F);
   }

   protected void doStageAdded() {
      super.doStageAdded();
      this.getStage().getUiManager().getOnChange().add(this.colorListener);
      this.updateColor();
   }

   protected void doStageRemoved() {
      super.doStageRemoved();
      this.getStage().getUiManager().getOnChange().remove(this.colorListener);
   }
}
