/*
 * Implements pull-to-refresh on the root screen's vertical swipes. The swipe listeners registered
 * in the constructor convert the downward drag into dp, fade and rotate the ButtonBackground
 * indicator to match, and move it down by the drag in pixels. At swipe end the indicator returns
 * to its base offsets, and a drag past 60 dp requests a weather update on the main thread.
 * Positioning goes through setOffsets and applyPosition: the indicator moves directly while
 * swiping or invisible, and otherwise its y is animated, with alpha refreshed on each tick.
 * getBackground() must be called before any swipe or offset change, since those paths use the
 * indicator.
 */
package app.ui.overlay;

import android.os.Bundle;
import android.util.DisplayMetrics;

import common.base.AppRuntime;
import core.lib.base.geom.ScenePoint;
import engine.core.system.event.Event;
import lib.core.Logger;

import kit.core.AnalyticsEvents;
import kit.core.animation.Animator;
import kit.core.animation.Lifecycle;
import kit.core.animation.LifecycleAdapter;
import kit.core.display.event.SignalListener;
import kit.core.widget.IconSprite;
import kit.core.widget.TouchEvent;

import app.resource.atlas.AppResources;
import app.screen.main.SwipeHandlers;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.ui.UiComponent;
import rs.lib.util.MathUtil;

public class PullUpdateController {
   private OverlayContext parent;
   private ButtonBackground background;
   /**
    * lastX, lastY, baseX and baseY start as NaN, which compares unequal to everything, so the
    * first setOffsets and applyPosition calls always take effect.
    */
   private float lastY = Float.NaN;
   private float lastX = Float.NaN;
   private float baseX = Float.NaN;
   private float baseY = Float.NaN;
   /**
    * The downward drag in pixels added to baseY during a swipe. It is reset to zero at swipe end.
    */
   private float extraOffset = 0.0F;
   private float swipeDistance = Float.NaN;
   private Animator animator;
   private Lifecycle.Listener animationEndListener = new LifecycleAdapter() {
      @Override
      public void onEnd(Lifecycle animation) {
         // The per-tick alpha refresh is needed only while the return animation runs.
         PullUpdateController.this.parent.getScreenContext().getTicker().getOnTick().remove(PullUpdateController.this.positionListener);
      }
   };
   private SignalListener positionListener = new SignalListener<Event>() {
      @Override
      public void onEvent(Event e) {
         // Alpha follows the animated y: the distance below baseY, clamped at zero, is converted
         // from pixels to dp using the display density.
         float dragDp = Math.max(0.0F, PullUpdateController.this.background.getY() - PullUpdateController.this.baseY);
         dragDp /= PullUpdateController.this.parent.getScreenContext().getAndroidContext().getResources().getDisplayMetrics().density;
         PullUpdateController.this.updateAlpha(dragDp);
      }
   };
   private SignalListener swipeStartListener = event -> {
      Logger.log("onVerticalSwipeStart()");
      PullUpdateController.this.swipeDistance = Float.NaN;
   };
   private SignalListener swipeEndListener = new SignalListener<Event>() {
      @Override
      public void onEvent(Event e) {
         Logger.log("onVerticalSwipeEnd()");
         PullUpdateController.this.extraOffset = 0.0F;
         PullUpdateController.this.applyPosition();
         // The threshold is in dp and matches the full-alpha point. swipeDistance is NaN from the
         // swipe's start until its first move, so a swipe without moves never triggers.
         if (PullUpdateController.this.swipeDistance > 60.0F) {
            PullUpdateController.this.pullUpdate();
         }

      }
   };
   private SignalListener swipeMoveListener = new SignalListener<Event>() {
      @Override
      public void onEvent(Event event) {
         TouchEvent touchEvent = (TouchEvent)event;
         ScenePoint startPoint = PullUpdateController.this.getSwipeHandlers().getStartPoint();
         // Upward drags clamp to zero, so the indicator never moves above its base.
         float absDragOffset = Math.max(0.0F, touchEvent.getY() - startPoint.getY());
         DisplayMetrics displayMetrics = PullUpdateController.this.parent.getScreenContext().getAndroidContext().getResources().getDisplayMetrics();
         // For example, a 150 px drag at density 2.5 is 60 dp, the point of full alpha.
         PullUpdateController.this.swipeDistance = absDragOffset / displayMetrics.density;
         PullUpdateController.this.updateAlpha(PullUpdateController.this.swipeDistance);
         PullUpdateController.this.extraOffset = absDragOffset;
         PullUpdateController.this.applyPosition();
      }
   };

   public PullUpdateController(OverlayContext parent) {
      this.parent = parent;
      SwipeHandlers sh = this.getSwipeHandlers();
      sh.onSwipeStart.add(this.swipeStartListener);
      sh.onSwipeMove.add(this.swipeMoveListener);
      sh.onSwipeEnd.add(this.swipeEndListener);
   }

   private void pullUpdate() {
      // The update runs on the main thread and is skipped if the screen context is disposing by
      // then. An analytics event is logged before the update is requested.
      AppRuntime.getInstance().mainThread.post(() -> {
         if (this.parent.getScreenContext().isDisposing()) {
            return null;
         } else {
            Bundle bundle = new Bundle();
            bundle.putString("name", "pull_update_weather");
            AppRuntime.getInstance().analytics.logEvent(AnalyticsEvents.UI_ACTION, bundle);
            this.parent.getScreenContext().updateWeather();
            return null;
         }
      });
   }

   private SwipeHandlers getSwipeHandlers() {
      return this.parent.getScreenContext().getSurface().rootScreen.getSwipeHandlers();
   }

   private void applyPosition() {
      // lastX and lastY cache the last applied x and y. Unchanged values do
      // nothing.
      float x = this.baseX;
      float y = this.baseY + this.extraOffset;
      if (this.lastX != x || this.lastY != y) {
         this.lastX = x;
         this.lastY = y;
         SwipeHandlers sh = this.getSwipeHandlers();
         // Placing the indicator directly while swiping keeps it under the finger. When it is
         // fully transparent, an animation would not be visible.
         if (sh.isSwiping() || this.background.getAlpha() == 0.0F) {
            this.background.setX(this.lastX);
            this.background.setY(this.lastY);
            return;
         }

         if (this.animator == null) {
            Animator a = Animator.ofFloat(this.background, "y", new float[0]);
            a.setDuration(400L);
            this.animator = a;
            this.animator.addListener(this.animationEndListener);
         }

         // Each new target cancels any running animation and restarts it toward the new y.
         this.animator.setFloatValues(new float[]{y});
         if (this.animator.isRunning()) {
            this.animator.cancel();
         }

         this.animator.start();
         this.parent.getScreenContext().getTicker().getOnTick().add(this.positionListener);
      }

   }

   public UiComponent getBackground() {
      // The indicator is created once, lazily. Both icons are assigned before init() because
      // doInit reads them.
      if (this.background == null) {
         this.background = new ButtonBackground();
         TextureAtlas res = AppResources.getInstance().atlas;
         this.background.backgroundIcon = new IconSprite(res.getTexture("pull-update-background"));
         this.background.foregroundIcon = new IconSprite(res.getTexture("ic_refresh_white_24dp"));
         this.background.init();
      }

      return this.background;
   }

   public void unregister() {
      SwipeHandlers sh = this.getSwipeHandlers();
      sh.onSwipeStart.remove(this.swipeStartListener);
      sh.onSwipeMove.remove(this.swipeMoveListener);
      sh.onSwipeEnd.remove(this.swipeEndListener);
   }

   public void setOffsets(float x, float y) {
      if (this.baseX != x || this.baseY != y) {
         this.baseX = x;
         this.baseY = y;
         this.applyPosition();
      }

   }

   protected void updateAlpha(float dragDp) {
      // dragDp from 5 to 60 maps background alpha to 0..1 and the foreground to 0..0.7. Past 60 dp
      // the foreground factor becomes 1, and it is then multiplied by the UI alpha. For example,
      // 32.5 dp gives 0.5 and 0.35.
      float baseAlphaFactor = MathUtil.map(dragDp, 5.0F, 60.0F, 0.0F, 1.0F);
      this.background.setAlpha(baseAlphaFactor);
      float alphaFactor = MathUtil.map(dragDp, 5.0F, 60.0F, 0.0F, 0.7F);
      alphaFactor = dragDp > 60.0F ? 1.0F : alphaFactor;
      float baseAlpha = this.background.getStage().getUiManager().getAlpha("alpha");
      this.background.foregroundIcon.setAlpha(alphaFactor * baseAlpha);
      // Rotation is dragDp·π/60, so 60 dp gives π.
      this.background.setRotation((float)(dragDp * Math.PI / 60.0D));
   }
}
