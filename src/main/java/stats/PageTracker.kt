/*
 * Records a page view as a key-value event that names the page.
 */
package stats

import track.TrackLogger

object PageTracker {
    fun track(page: String) = TrackLogger.logKeyValue("页面浏览", page)
}
