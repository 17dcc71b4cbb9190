package com.dreamlin.data_core.interceptor

import java.util.Collections

/** Headers sent with every request to the app's server; null values are left out. */
object Common {
    /**
     * Anyone iterating must hold the map's lock, as ApiClient does.
     */
    val headers: MutableMap<String, String?> = Collections.synchronizedMap(HashMap())
}
