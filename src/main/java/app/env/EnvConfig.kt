package app.env

/**
 * baseUrl is read on each call, but ApiClient keeps the value it saw first.
 */
object EnvConfig {
    /** The app's server; the system property app.server points it elsewhere. */
    fun baseUrl(): String = System.getProperty("app.server") ?: "http://localhost:18080/"

    /** A server on this machine is a test environment. */
    fun isTest() = baseUrl().startsWith("http://localhost")
}
