package app.permission

import app.env.EnvConfig

/**
 * For example, query "42" gives the base URL plus "privacy?userId=42". The query is not encoded.
 */
object LinkUrls {
    /** The privacy page on the app's server for the user's [query]. */
    fun toLinkUrl(query: String) = EnvConfig.baseUrl() + "privacy?userId=" + query
}
