package server

import app.env.EnvConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the app's server, which can't be had: on this machine at the port of
 * EnvConfig's base URL, it answers each path with the JSON file of that name in [dataDir]
 * (config -> config.json), keeps every request in [received] and prints it.
 */
class StandInServer(private val dataDir: File) {
    val received = CopyOnWriteArrayList<String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), URI(EnvConfig.baseUrl()).port), 0)

    init {
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trim('/')
            val request = "${exchange.requestMethod} $path ${exchange.requestBody.readBytes().decodeToString()}".trim()
            received.add(request)
            println("server: $request")
            val file = File(dataDir, "$path.json")
            val reply = if (file.isFile) file.readBytes() else "{\"code\":404}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)
}
