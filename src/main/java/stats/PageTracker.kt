package stats

import track.TrackLogger

object PageTracker {
    /** Tracks that the user has opened [page]. */
    fun track(page: String) = TrackLogger.logKeyValue("页面浏览", page)
}
