/*
 * Runs a local HTTP server on a free port that records each request's X-API-KEY header and body in
 * a queue and answers with whatever reply returns. It also gives a polling helper for effects that
 * follow a response.
 */
package com.alrivel.sigamobile

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** A local HTTP server for the tests: it keeps each request and answers what [reply] says. */
class TestBackend : AutoCloseable {
    class Request(val apiKey: String?, val body: String) {
        val json get() = JSONObject(body)
    }

    val requests = LinkedBlockingQueue<Request>()

    /**
     * Volatile because tests set it on their own thread while the server's thread reads it.
     */
    @Volatile
    var reply: (Request) -> Pair<Int, String> = { 200 to """{"status":"success"}""" }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = Request(
                exchange.requestHeaders.getFirst("X-API-KEY"),
                exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            )
            val (code, body) = reply(request)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // The request is recorded only after the response is written, so a test that takes it
            // from next() knows the client already has its answer.
            requests.add(request)
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/ubicacion"

    fun next(): Request = requests.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing was sent")

    override fun close() = server.stop(0)
}

/** Waits for what a background send does after the server has answered. */
fun eventually(check: () -> Boolean) {
    // 200 tries 25 ms apart make the 5 s limit named in the message.
    repeat(200) {
        if (check()) return
        Thread.sleep(25)
    }
    throw AssertionError("not reached in 5 s")
}
