/*
 * One shared ReportModule whose api() asks ApiClient.Holder for a client on each call.
 */
package network

import app.api.ApiClient

class ReportModule private constructor() {
    fun api(): ApiClient = ApiClient.Holder.create()

    companion object {
        val instance = ReportModule()
    }
}
