/*
 * Builds a hidden, non-interactive panel of two text buttons showing a precipitation label and a
 * percentage, and keeps it in step with the weather model. The constructor subscribes to the
 * weather model's change signal. Each change, and each refresh() call, recomputes visibility and
 * text in updateView(), and dispose() drops the subscription. The parent is invalidated only when
 * visibility flips, so it can relay out around the panel.
 */
package app.ui.overlay;

import lib.core.Flags;
import kit.core.display.event.SignalListener;
import kit.core.display.ui.theme.ShapeRenderer;
import core.lib.i18n.Localizer;

import rs.lib.gl.ui.LayoutBox;
import rs.lib.gl.ui.UiButton;
import rs.lib.gl.ui.UiComponent;
import rs.lib.gl.ui.UiPanel;
import rs.lib.gl.ui.layout.FlowLayout;
import rs.lib.util.ObjectUtil;

import app.screen.ScreenContext;
import yo.lib.model.weather.model.part.Precipitation;

public class PrecipitationChance {
   private OverlayContext parent;
   private UiPanel view;
   private UiButton chanceLabel;
   private UiButton percentLabel;
   private final SignalListener weatherListener = event -> {
      this.updateView();
   };

   public PrecipitationChance(OverlayContext parent) {
      this.parent = parent;
      ShapeRenderer renderer = parent.getStage().getUiManager();
      FlowLayout layout = new FlowLayout();
      layout.fitContent = true;
      LayoutBox viewLayout = new LayoutBox(layout);
      UiButton label = new UiButton();
      label.name = "yo-transparent-button";
      this.chanceLabel = label;
      this.chanceLabel.supportsRtl = true;
      this.chanceLabel.init();
      // With no padding between the two buttons, label and percentage touch, and the trailing
      // space added to the label provides the gap.
      this.chanceLabel.setPaddingEnd(0.0F);
      this.chanceLabel.getTextField().setFontStyle(renderer.getFontManager().getDefaultStyle());
      viewLayout.addChild(this.chanceLabel);
      UiButton value = new UiButton();
      value.supportsRtl = true;
      value.name = "yo-transparent-button";
      this.percentLabel = value;
      this.percentLabel.init();
      this.percentLabel.setPaddingStart(0.0F);
      this.percentLabel.getTextField().setFontStyle(renderer.getFontManager().getDefaultStyle());
      viewLayout.addChild(this.percentLabel);
      this.view = new UiPanel(viewLayout);
      this.view.name = "precipitationChance";
      this.view.supportsRtl = true;
      this.view.setInteractive(false);
      this.view.setVisible(false);
      parent.getScreenContext().getModel().getWeatherModel().onChange.add(this.weatherListener);
      this.view.setVisible(false);
      this.updateView();
   }

   private void updateView() {
      ScreenContext context = this.parent.getScreenContext();
      Precipitation precipitation = context.getModel().getWeatherModel().weather.sky.precipitation;
      // NaN marks missing precipitation data and keeps the view hidden.
      float probability = Float.NaN;
      if (precipitation.have()) {
         probability = precipitation.probability;
      }

      // The panel shows only when a probability exists, minimal UI is off, the overlay is closed
      // and the parent's layout mode is 0.
      boolean precipitationVisible = !Float.isNaN(probability) && !Flags.minimalUi && !context.getOverlayState().isOpen() && this.parent.getLayoutMode() == 0;
      if (!(this.view.isVisible() == precipitationVisible)) {
         this.view.setVisible(precipitationVisible);
         this.parent.invalidate();
      }

      if (precipitationVisible) {
         String label;
         // Any mode other than rain or snow, including null, gets the generic wording.
         if (ObjectUtil.equal(precipitation.mode, "rain")) {
            label = Localizer.localize("Rain chance");
         } else if (ObjectUtil.equal(precipitation.mode, "snow")) {
            label = Localizer.localize("Snow chance");
         } else {
            label = Localizer.localize("Precipitation chance");
         }

         label = label + " ";
         this.chanceLabel.setText(label);
         // The probability is multiplied by 100 and rounded. For example, 0.35 gives
         // Math.round(35.0) = 35 and the text "35%".
         String valueText = Math.round(probability * 100.0F) + "%";
         this.percentLabel.setText(valueText);
      }
   }

   public void dispose() {
      this.parent.getScreenContext().getModel().getWeatherModel().onChange.remove(this.weatherListener);
   }

   public UiComponent getView() {
      return this.view;
   }

   public void refresh() {
      this.updateView();
   }
}
