/*
 * Configures the toolbar's menu button and drives its badge. init() takes the button from the
 * parent's toolbar, sizes and styles it, and hooks two listeners. One runs on the button's first
 * addition to a stage and highlights it when an unseen update is available. The other runs on each
 * button action: it clears the highlight and opens the menu on the main thread. dispose() sets a
 * flag that makes queued menu openings do nothing, then drops the button reference.
 */
package app.ui.overlay;

import common.base.AppRuntime;
import engine.core.system.event.Event;
import lib.core.Logger;
import lib.core.engine.Debug;
import kit.core.display.event.SignalListener;
import kit.core.widget.IconSprite;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.ui.HighlightSkin;
import rs.lib.gl.ui.UiButton;
import rs.lib.util.Utils;

import app.resource.atlas.AppResources;
import yo.activity.HostFragment;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.options.HostUtils;
import yo.host.data.settings.AppSettings;
import yo.host.options.general.SettingsFlags;

public class MoreMenuButton {
   private boolean disposed;
   private UiButton skin;
   private MenuContext parentScreen;
   private SignalListener showListener = new SignalListener<Event>() {
      @Override
      public void onEvent(Event e) {
         // The listener removes itself first, so the badge check runs only the first time the
         // button is added to a stage.
         MoreMenuButton.this.skin.getOnAddedToStage().remove(MoreMenuButton.this.showListener);
         RemoteConfigController remoteConfigController = Host.getInstance().getRemoteConfig();
         boolean hasNewVersionDialog = false;
         if (remoteConfigController.isUpdateAvailable()) {
            // True when the update key was already marked seen, which suppresses the badge.
            hasNewVersionDialog = SettingsFlags.isSeen(remoteConfigController.getUpdateKey());
         }

         // Every condition must hold: an active model status, notifications and badges enabled,
         // and an available update whose key is not yet seen.
         boolean showBadge = Host.getInstance().getModel().getStatus().isActive() && AppSettings.isNotificationsEnabled() && AppSettings.isBadgeEnabled() && remoteConfigController.isUpdateAvailable() && !hasNewVersionDialog;
         if (showBadge) {
            HighlightSkin skin = (HighlightSkin)MoreMenuButton.this.skin.getDefaultSkin();
            skin.highlight();
         }

      }
   };
   private SignalListener hideListener = new SignalListener<Event>() {
      @Override
      public void onEvent(Event e) {
         HighlightSkin skin = (HighlightSkin)MoreMenuButton.this.skin.getDefaultSkin();
         if (skin.isHighlighted()) {
            skin.unhighlight();
         }

         // The menu opens on a later main-thread turn. The disposed flag is checked there because
         // dispose() may run in between.
         AppRuntime.getInstance().mainThread.post(() -> {
            if (MoreMenuButton.this.disposed) {
               return null;
            } else {
               HostFragment fragment = (HostFragment)MoreMenuButton.this.parentScreen.getScreenContext().getFragment();
               if (fragment == null) {
                  throw new IllegalStateException("fragment is null, app.isDisposing()=" + MoreMenuButton.this.parentScreen.getScreenContext().isDisposing());
               } else {
                  fragment.getMenuController().open();
                  RemoteConfigController remoteConfigController = Host.getInstance().getRemoteConfig();
                  String downloadKey = remoteConfigController.getUpdateKey();
                  boolean enabled = HostUtils.isMenuBadgeEnabled();
                  boolean shouldMark = false;
                  // Marking the update key as seen here makes later badge checks skip this update.
                  if (enabled && remoteConfigController.isUpdateAvailable() && !SettingsFlags.isSeen(downloadKey)) {
                     shouldMark = true;
                  }

                  if (shouldMark) {
                     SettingsFlags.markSeen(downloadKey);
                  }

                  return null;
               }
            }
         });
      }
   };

   public MoreMenuButton(MenuContext parentScreen) {
      this.parentScreen = parentScreen;
   }

   public void dispose() {
      this.disposed = true;
      // The highlight is undone only while the button is on a stage. A failure there is rethrown
      // in debug builds and only logged otherwise.
      if (this.skin.getStage() != null) {
         HighlightSkin skin = (HighlightSkin)this.skin.getDefaultSkin();
         if (skin.isHighlighted()) {
            try {
               skin.unhighlight();
            } catch (Exception e) {
               String errorMessage = "Unexpected crash, cause...\n" + Utils.describe(e);
               if (Debug.enabled) {
                  throw new RuntimeException(errorMessage);
               }

               Logger.warn(errorMessage);
            }
         }
      }

      // dispose() reads skin, so it needs init() to have run first and must be called only once.
      this.skin = null;
   }

   public void init() {
      // The scale multiplies the parent's icon padding. For example, padding 8 at scale 1.5 gives
      // 12 above and 12 below.
      float scale = this.parentScreen.getScreenContext().getSurface().rootScreen.getStage().getUiManager().getScale();
      TextureAtlas res = AppResources.getInstance().atlas;
      this.skin = this.parentScreen.getToolbar().menuButton;
      // In context mode 2 the button is hidden, but its listeners are still wired.
      if (this.parentScreen.getScreenContext().getMode() == 2) {
         this.skin.setVisible(false);
      }

      this.skin.setPaddingTop(this.parentScreen.iconPadding * scale);
      this.skin.setPaddingBottom(this.parentScreen.iconPadding * scale);
      this.skin.setWidth(this.parentScreen.getToolbar().buttonWidth);
      IconSprite icon = new IconSprite(res.getTexture("ic_more_vert_white_24dp"));
      this.skin.setIcon(icon);
      this.skin.setAlphaKey("alpha");
      this.skin.onAction.add(this.hideListener);
      this.skin.getOnAddedToStage().add(this.showListener);
   }
}
