package network

import app.api.ApiClient

/** Reports to the app's server. */
class ReportModule private constructor() {
    fun api(): ApiClient = ApiClient.Holder.create()

    companion object {
        val instance = ReportModule()
    }
}
