// Stand-in for the update-contact cloud function (a server that can't be had here): an HTTP server on
// 127.0.0.1, on a port chosen when it starts, that takes a POSTed JSON body with userId and
// contactId, authorised as "Bearer <token>", and keeps the requests that it accepted.
package com.prilevex.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class UpdateContactFunction(private val token: String) : AutoCloseable {
    val accepted: MutableList<JSONObject> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}/updateContact"

    init {
        server.createContext("/updateContact") { exchange ->
            val request = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
            val code = when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401
                request == null || !request.has("userId") || !request.has("contactId") -> 400
                else -> 200.also { accepted.add(request) }
            }
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
