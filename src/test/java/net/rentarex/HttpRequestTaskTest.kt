/*
 * Runs HttpRequestTask against a local server whose echo handler replies with the request method
 * and body. request starts the task, waits up to ten seconds for it, and returns what the callback
 * saw: the response text, or "error" followed by the code.
 */
package net.rentarex

import com.example.alipaylibrary.PayClient
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpRequestTaskTest {

    private fun request(url: String, method: String, body: String = ""): String {
        // Stays as it is if neither callback fires before the join times out.
        var answer = "no answer"
        val task = HttpRequestTask(url, method)
        task.body = body
        task.callback = object : PayClient.RequestCallback {
            override fun onResponse(result: Any) { answer = result as String }
            override fun onError(msg: String, code: Int) { answer = "error $code" }
        }
        task.start()
        task.join(10000)
        return answer
    }

    @Test
    fun deliversTheBodyOrTheErrorCode() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/echo") { exchange ->
            val body = "${exchange.requestMethod} ${String(exchange.requestBody.readBytes())}".toByteArray()
            // The created query makes the handler answer 201 instead of 200.
            exchange.sendResponseHeaders(if (exchange.requestURI.query == "created") 201 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/echo"
            assertEquals("GET ", request(url, "GET"))
            assertEquals("POST {\"a\":1}", request(url, "POST", "{\"a\":1}"))
            // only 200 counts as success
            assertEquals("error 201", request("$url?created", "POST", "{}"))
            // A path with no handler gets the server's 404, which is passed on as the error code.
            assertEquals("error 404", request("http://127.0.0.1:${server.address.port}/none", ""))
        } finally {
            server.stop(0)
        }
        // This port comes from a socket that closes at once, so nothing listens on it; the
        // connection fails and the error code is 0.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals("error 0", request("http://127.0.0.1:$closed/echo", "GET"))
    }
}
