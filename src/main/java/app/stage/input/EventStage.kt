/*
 * Builds a Stage whose parts are the concrete component, interaction, shape batch and shape
 * renderer implementations, and records each stage under the thread that created it so `current`
 * returns the calling thread's stage. Key events reach `updateSignal` listeners first and the
 * focus manager second. Motion events go straight to the interaction manager.
 */
package app.stage.input

import android.view.KeyEvent
import android.view.MotionEvent
import app.core.lib.graphics.batch.ShapeBatch
import kit.core.display.ui.theme.ShapeRenderer
import scene.stage.InteractionManager
import scene.stage.Stage
import scene.stage.element.Component
import rs.lib.gl.render.ShapeBatchImpl
import rs.lib.gl.ui.ShapeRendererImpl
import rs.lib.gl.ui.UiFocusManagerImpl
import rs.lib.pixi.component.ComponentImpl

class EventStage(renderer: Renderer) : Stage(renderer) {

    override fun createComponent(): Component {
        return ComponentImpl(renderer as Renderer)
    }

    override fun createInteractionManager(): InteractionManager {
        return InteractionManagerImpl(this)
    }

    override fun createShapeBatch(): ShapeBatch {
        return ShapeBatchImpl(this)
    }

    override fun createShapeRenderer(): ShapeRenderer {
        return ShapeRendererImpl(this)
    }

    override fun doDispose() {
        super.doDispose()
        // Removes the entry under the creating thread rather than the calling one, so disposing
        // from another thread still unregisters this stage.
        synchronized(Companion) { stages.remove(thread) }
        thread = null
    }

    fun dispatchKeyEvent(event: KeyEvent, timestamp: Long): Boolean {
        val e = kit.core.widget.KeyInputEvent(event, timestamp)
        updateSignal.dispatch(e)
        // The focus manager only sees the event when no listener consumed it
        return e.handled || (uiManager!!.focusController as UiFocusManagerImpl).handleKeyEvent(e)
    }

    fun dispatchMotionEvent(event: MotionEvent, timestamp: Long) {
        val e = kit.core.widget.TouchEvent(event, timestamp)
        (interactionManager as InteractionManagerImpl).dispatch(e, timestamp)
    }

    /**
     * Declared above the init block because initializers and init blocks run in textual order, so
     * `thread` is already set when init registers the stage.
     */
    protected var thread: Thread? = Thread.currentThread()

    companion object {
        // Stage of each thread that created one
        private val stages = HashMap<Thread, Stage>()
        
        // On a companion member, @Synchronized locks the companion instance, which is the same
        // lock that init and doDispose take around the map.
        val current: Stage?
            @Synchronized get() = stages[Thread.currentThread()]
    }

    init {
        // A second stage created on the same thread replaces the first one in the map.
        synchronized(Companion) { stages[thread!!] = this }
    }
}
