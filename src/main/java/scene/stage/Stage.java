/*
 * Root display container that drives the frame loop: the constructor starts a ticker whose ticks
 * pass through frameListener to frameSignal, so frame listeners run once per tick with a null
 * event. The stage also keeps its size and fires sizeSignal on change, keeps an RGB clear colour
 * and three matrix arrays, and builds its helper objects through public create* factory methods.
 * Children added through addChild or addChildAt get this stage as their root, and removeChild sets
 * that root back to null. doDispose disposes the helpers and detaches and stops the ticker.
 */
package scene.stage;

import lib.core.Logger;
import app.core.lib.math.FloatArrays;
import engine.core.system.event.Event;
import ui.event.Signal;
import kit.core.display.event.SignalListener;
import app.core.lib.graphics.batch.ShapeBatch;
import kit.core.display.ui.theme.ShapeRenderer;
import app.core.lib.time.Ticker;
import scene.stage.element.Component;

public class Stage extends DisplayContainer {

  private Renderer renderer;
  /**
   * Kept in a field so doDispose can remove the same listener instance from the ticker.
   */
  final private SignalListener<Event> frameListener;
  private float[] projectionMatrix;
  private float[] viewMatrix;
  private float[] normalMatrix;
  private int width;
  private int height;
  private boolean isPortrait;

  private Signal<Event> sizeSignal;

  private Signal<Event> updateSignal;

  private Signal<Event> frameSignal;
  /**
   * RGB channels in the range 0 to 1; black until setClearColor runs.
   */
  final private float[] clearColor = {0f, 0f, 0f};
  private InteractionManager interactionManager;
  private Component component;
  private ShapeRenderer shapeRenderer;
  private ShapeBatch shapeBatch;
  private Ticker ticker;


  public Stage(Renderer renderer) {
    this.renderer = renderer;
    frameListener = new SignalListener<Event>() {
      @Override
      public void onEvent(Event e) {
        // The tick event is dropped and frameSignal is dispatched with null, so frame listeners
        // must not expect an event object.
        getFrameSignal().dispatch(null);
      }
    };
    // Each matrix array is created once here, and its getter returns this same array, so callers
    // read and update it in place.
    projectionMatrix = FloatArrays.factory.create();
    viewMatrix = FloatArrays.factory.create();
    normalMatrix = FloatArrays.factory.create();
    sizeSignal = new Signal<>();
    updateSignal = new Signal<>();
    frameSignal = new Signal<>();
    setMyInteractive(true);
    // These factory calls run inside the constructor, so a subclass override runs before the
    // subclass's own field initializers and must not rely on them.
    interactionManager = createInteractionManager();
    component = createComponent();
    shapeRenderer = createShapeRenderer();
    shapeBatch = createShapeBatch();
    // The argument is 1000 / 60 = 16 ms, about 60 frames a second.
    ticker = new Ticker(1000 / 60);
    ticker.getOnTick().add(frameListener);
    ticker.start();
  }

  public Component createComponent() {
    return new Component();
  }

  /**
   * Overrides parent method to set stage reference for the child.
   */
  @Override
  public void addChild(DisplayObject child) {
    super.addChild(child);
    // The root is set after the parent has added the child.
    child.setStageRoot(this);
  }

  /**
   * Overrides parent method to set stage reference for the child.
   */
  @Override
  public void addChildAt(DisplayObject child, int index) {
    super.addChildAt(child, index);
    // Same order as addChild: insert first, then set the stage root.
    child.setStageRoot(this);
  }

  public InteractionManager createInteractionManager() {
    return new InteractionManager(this);
  }

  public ShapeBatch createShapeBatch() {
    return new ShapeBatch(this);
  }

  public ShapeRenderer createShapeRenderer() {
    return new ShapeRenderer(this);
  }

  @Override
  protected void doDispose() {
    Logger.log("Stage.doDispose()");
    // After disposal, the getters for renderer, component, UI manager, shape batch and
    // interaction manager return null.
    renderer = null;
    component.dispose();
    component = null;
    shapeRenderer.dispose();
    shapeRenderer = null;
    shapeBatch.dispose();
    shapeBatch = null;
    interactionManager = null;
    if (ticker != null) {
      // The listener is removed before the ticker is stopped, and the field is set to null so a
      // later disposal skips this block.
      ticker.getOnTick().remove(frameListener);
      ticker.stop();
      ticker = null;
    }
  }

  public final float[] getClearColor() {
    // Returns the live array, so changes made by the caller change the stage's clear colour
    // directly.
    return clearColor;
  }


  public final ShapeBatch getShapeBatch() {
    return shapeBatch;
  }

  public final Component getComponent() {
    return component;
  }

  public final int getHeight() {
    return height;
  }

  public final Renderer getRenderer() {
    return renderer;
  }

  public final int getWidth() {
    return width;
  }

  public final InteractionManager getInteractionManager() {
    return interactionManager;
  }

  public final Signal<Event> getFrameSignal() {
    return frameSignal;
  }

  public final Signal<Event> getUpdateSignal() {
    return updateSignal;
  }

  public final Signal<Event> getSizeSignal() {
    return sizeSignal;
  }

  public final ShapeRenderer getUiManager() {
    return shapeRenderer;
  }

  public final float[] getProjectionMatrix() {
    return projectionMatrix;
  }

  public final float[] getViewMatrix() {
    return viewMatrix;
  }

  public final float[] getNormalMatrix() {
    return normalMatrix;
  }

  /**
   * False until setSize() first runs.
   */
  public final boolean isPortrait() {
    return isPortrait;
  }

  /**
   * Overrides parent method to unset stage reference for the child.
   */
  @Override
  public void removeChild(DisplayObject child) {
    super.removeChild(child);
    // Clears the root so a detached child no longer points at this stage.
    child.setStageRoot(null);
  }

  public final void setSize(int width, int height) {
    // Fires only when width or height actually changes, so repeating the same size does nothing.
    // Both fields start at 0, so a first call of setSize(0, 0) neither sets isPortrait nor
    // dispatches.
    if (this.width != width || this.height != height) {
      this.width = width;
      this.height = height;
      // Square sizes count as portrait: 800 by 800 gives true, 1280 by 720 gives false.
      isPortrait = width <= height;
      this.sizeSignal.dispatch(null);
    }
  }

  @Override
  public void updateTransform() {
    // Only forwards the call to each direct child in list order. The stage computes no transform
    // of its own here.
    int size = getChildren().size();
    for (int i = 0; i < size; i++) {
      getChildren().get(i).updateTransform();
    }
  }

  public final void setClearColor(int clearColor) {
    // Takes a packed 0xRRGGBB int, and bits above the low 24 are ignored. For example 0xFF8000
    // gives red 255/255 = 1.0, green 128/255 ≈ 0.502 and blue 0.
    this.clearColor[0] = ((clearColor >> 16) & 0xff) / 255f;
    this.clearColor[1] = ((clearColor >> 8) & 0xff) / 255f;
    this.clearColor[2] = ((clearColor >> 0) & 0xff) / 255f;
  }

}
