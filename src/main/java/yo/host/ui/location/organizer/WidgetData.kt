package yo.host.ui.location.organizer

/**
 * What a location's row shows: the temperature text and the weather icon's URL.
 */
data class WidgetData(val temperature: String, val iconUrl: String)
