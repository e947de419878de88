package rs.lib.gl.util

import rs.lib.gl.geom.BoundsCalculator
import scene.stage.Bounds
import scene.stage.DisplayContainer
import scene.stage.DisplayObject

object DisplayUtils {
    /**
     * The object at a path of child names ("a/b/c") below the container, or null.
     */
    fun find(container: DisplayContainer, path: String): DisplayObject? {
        var ob: DisplayObject = container
        for (name in path.split("/")) {
            ob = (ob as? DisplayContainer)?.getChildByName(name) ?: return null
        }
        return ob
    }

    fun getHeight(ob: DisplayObject): Float {
        val bounds = Bounds()
        BoundsCalculator.instance.calculate(ob, bounds)
        return bounds.height
    }
}
