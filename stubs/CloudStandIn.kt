// Stand-in for the cloud API server, which can't be had here: a JDK HttpServer that answers
// api.php?r=ROUTE with JSON made from the request. The app keeps its CLOUD_API address; runs
// and tests point http.proxyHost/http.proxyPort at this server. Start it with `main PORT`.
package com.beldalix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class CloudStandIn(port: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api.php", ::answer)
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val route = ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("r=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8") }.orEmpty()
        val body = try { JSONTokener(ex.requestBody.readBytes().toString(Charsets.UTF_8)).nextValue() } catch (_: Exception) { null }
        val (status, reply) = when {
            route.isEmpty() -> 404 to JSONObject().put("ok", false).put("error", "no route")
            ex.requestMethod == "GET" -> 200 to echo(ex, route, JSONObject.NULL)
            body is JSONObject || body is JSONArray -> 200 to echo(ex, route, body)
            else -> 400 to JSONObject().put("ok", false).put("error", "body is not JSON")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun echo(ex: HttpExchange, route: String, body: Any) = JSONObject()
        .put("ok", true).put("route", route).put("method", ex.requestMethod)
        .put("authorization", ex.requestHeaders.getFirst("Authorization") ?: JSONObject.NULL)
        .put("body", body)
}

fun main(args: Array<String>) {
    val cloud = CloudStandIn(args.getOrElse(0) { "8090" }.toInt())
    println("cloud stand-in listening on 127.0.0.1:${cloud.port}")
}
