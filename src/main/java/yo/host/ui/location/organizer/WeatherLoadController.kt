/*
 * Runs weather loads for locations through one shared TaskGroup, built with 3, which is created
 * when the first load arrives and dropped when the group finishes. When a task finishes while
 * still tracked, its location ID goes out on loadedSignal. Widget data is read from the weather
 * cache rather than from the tasks. It pairs the formatted temperature with an icon URL that
 * depends on whether the sun is below the horizon at the location.
 */
package yo.host.ui.location.organizer

import app.lib.runtime.task.TaskGroup
import lib.core.Logger
import rs.lib.astro.SunMoonStateComputer
import engine.core.system.event.Event
import kit.core.display.event.SignalListener
import ui.event.Signal
import rs.lib.time.TimeUtil
import rs.lib.util.Assert
import yo.host.Host
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.CurrentWeatherRecord
import yo.widget.WidgetShapes

/**
 * Keeps one load task per location ID, and all calls must come from the thread checked by
 * Assert.assertMainThread.
 */
class WeatherLoadController {
    /**
     * Carries the location ID of each finished task that is still tracked. It is cleared on
     * dispose.
     */
    val loadedSignal = Signal<String?>()
    private val tasks = HashMap<String, WeatherLoadTask>()
    private val iconPicker = WeatherIconPicker()
    private var loadQueue: TaskGroup? = null
    /**
     * Created on the first getWidgetData call that reaches the night check.
     */
    private val mySunMoonStateComputer: SunMoonStateComputer by lazy { SunMoonStateComputer() }

    // Drops tasks whose weather is stale or not cached
    fun removeStaleTasks() {
        val iterator = tasks.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val locationId = entry.key
            // A task stays only when its weather is not stale and a cache record exists.
            // isWeatherStale asserts the main thread, so this loop must run there too.
            if (isWeatherStale(locationId).not() && loadCacheRecord(locationId) != null) continue
            iterator.remove()
        }
    }

    private fun loadCacheRecord(locationId: String): WeatherCacheRecord? {
        val model = Host.getInstance().model
        val request = model.locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.geti().cache.getRecord(request, false)
    }

    fun isLoading(locationId: String): Boolean {
        Assert.assertMainThread()
        val task = tasks[locationId]
        // Finished tasks stay in the map, so this returns false for them while loadWeather still
        // refuses their ID.
        return task != null && task.isFinished().not()
    }

    fun loadWeather(locationId: String) {
        Assert.assertMainThread()
        Logger.log("WeatherLoadController", "loadWeather: $locationId")
        // Whatever the check does, a duplicate ID returns below without creating a second task.
        Assert.check(!tasks.containsKey(locationId), "Ouch!")
        if (tasks.containsKey(locationId)) {
            return
        }
        val host = Host.getInstance()
        val model = host.model
        val request = model.locationManager.createWeatherRequest(locationId, "current")
        request.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(request)
        task.onFinishSignal.addOnce(object : SignalListener<Event> {
            override fun onEvent(event: Event) {
                onTaskFinished(task)
            }
        })
        tasks[locationId] = task

        // Reuses the running group. A new group is made only after onAllTasksFinished has cleared
        // loadQueue, and only a new group gets the finish listener and a start call.
        val queue = (loadQueue ?: TaskGroup(3))
        queue.add(task)
        if (loadQueue == null) {
            queue.onFinishSignal.addOnce(object : SignalListener<Event> {
                override fun onEvent(event: Event) {
                    onAllTasksFinished()
                }
            })
            loadQueue = queue
            queue.start()
        }
    }

    fun cancelLoad(locationId: String) {
        // Only forgets the task, which keeps running. onTaskFinished then finds no entry and
        // dispatches nothing.
        tasks.remove(locationId)
    }

    fun dispose() {
        Logger.log("WeatherLoadController", "dispose")
        loadedSignal.clear()
        // Listeners are cleared before cancel, so no finish from a cancelled task reaches
        // onTaskFinished.
        for (entry in tasks.entries) {
            entry.value.onFinishSignal.clear()
            entry.value.cancel()
        }
        tasks.clear()
    }

    fun isWeatherStale(locationId: String): Boolean {
        Assert.assertMainThread()
        val task = tasks[locationId]
        if (task != null) {
            val cacheRecord = loadCacheRecord(locationId)
            // && binds tighter than ||, so a tracked task counts as stale when its record has an
            // error or is not loaded. A missing record gives false.
            return cacheRecord != null && cacheRecord?.error != null || cacheRecord?.isWeatherLoaded?.not() == true
        }
        return false
    }

    fun getWidgetData(locationId: String): WidgetData? {
        Assert.assertMainThread()
        val record = loadCacheRecord(locationId)

        // Returns null when there is no record or it has not loaded. The cast below treats a
        // loaded "current" record as a CurrentWeatherRecord.
        if (record?.isWeatherLoaded != true) {
            return null
        }
        val weather = (record as CurrentWeatherRecord).weather
        val temperature = WeatherUtil.formatTemperature(weather, false);

        val info = LocationInfoCollection.geti().get(locationId)
        Assert.checkNotNull(info, "Ouch!")
        val now = TimeUtil.now()
        val isNight = isSunBelowHorizon(now, info)
        val iconName = iconPicker.pickForDayTime(weather, isNight)
        val iconRemotePath = WidgetShapes.getIconBase(null)
        // The icon name is appended directly to the base, with no separator added.
        val iconUrl = iconRemotePath + iconName
        return WidgetData(temperature, iconUrl)
    }

    private fun isSunBelowHorizon(moment: Long, info: LocationInfo): Boolean {
        mySunMoonStateComputer.setTime(moment)
        val earthPosition = info.earthPosition
        val state = mySunMoonStateComputer.compute(earthPosition)
        // Night means elevation strictly below zero: -0.5 gives true and 0 gives false.
        return state.sunPosition.elevation < 0
    }

    private fun onAllTasksFinished() {
        Logger.log("WeatherLoadController", "onAllTasksFinished")
        // Clearing the reference makes the next loadWeather build and start a fresh group.
        loadQueue = null
    }

    private fun onTaskFinished(task: WeatherLoadTask) {
        Assert.assertMainThread()
        val request = task.request
        val locationId = request.locationId
        val error = task.error
        Logger.log("WeatherLoadController", "onTaskFinished: " + locationId + ", success=" + (error == null))
        // Tasks removed by cancelLoad or dispose finish without a dispatch.
        if (tasks.containsKey(locationId)) {
            loadedSignal.dispatch(locationId)
        }
    }
}
