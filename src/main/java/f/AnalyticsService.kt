/*
 * Turns event names into AnalyticsEvent objects, and send writes a filled event's name and
 * properties to the log at info level.
 */
package f

import g.Logger
import l.AnalyticsEvent

class AnalyticsService {
    fun createEvent(name: String) = AnalyticsEvent(name)

    // Stand-in for the analytics backend, which can't be had here: the event goes to the log.
    fun send(event: AnalyticsEvent) {
        Logger.info("Analytics", "${event.name} ${event.values}")
    }
}
