// Stand-in for a WHEP media server, on loopback (127.0.0.1, a free port). A POST of an SDP offer
// for a stream it serves gets 201 and an SDP answer made from that offer (each media section
// answered sendonly with its first codec); a stream it does not serve gets 404. The stream is the
// "stream" query parameter, or else the last path segment.
package whepserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID

class WhepServer(private val servedStreams: Set<String>) : AutoCloseable {
    class Request(val uri: String, val offer: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every POST received, oldest first. */
    val requests: MutableList<Request> = Collections.synchronizedList(ArrayList())

    val port: Int get() = server.address.port

    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        // Every method but POST gets 405, so a DELETE on the session URL is refused too, whereas a
        // WHEP server ends the session on it.
        if (exchange.requestMethod != "POST") {
            exchange.sendResponseHeaders(405, -1)
            return
        }
        val offer = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add(Request(exchange.requestURI.toString(), offer))
        val stream = streamOf(exchange)
        if (stream !in servedStreams || !offer.startsWith("v=0")) {
            exchange.sendResponseHeaders(if (stream in servedStreams) 400 else 404, -1)
            return
        }
        val body = answerFor(offer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/sdp")
        exchange.responseHeaders.add("Location", "/session/${UUID.randomUUID()}")
        exchange.sendResponseHeaders(201, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun streamOf(exchange: HttpExchange): String {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        return query["stream"] ?: exchange.requestURI.path.trimEnd('/').substringAfterLast('/')
    }

    private fun answerFor(offer: String): String {
        val ice = UUID.randomUUID().toString().replace("-", "")
        val answer = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        var payload: String? = null
        for (line in offer.split("\r\n", "\n")) {
            when {
                line.startsWith("a=group:") -> answer.append(line).append("\r\n")
                line.startsWith("m=") -> {
                    val parts = line.split(" ")
                    payload = parts.getOrNull(3)
                    answer.append(parts.take(4).joinToString(" ")).append("\r\n")
                    // The answer carries no a=fingerprint line and no ICE candidates, unlike a
                    // real WHEP answer, which gives both for the DTLS and ICE setup.
                    answer.append("c=IN IP4 127.0.0.1\r\na=ice-ufrag:${ice.take(4)}\r\na=ice-pwd:${ice.drop(8)}\r\n")
                    answer.append("a=setup:passive\r\na=sendonly\r\na=rtcp-mux\r\n")
                }
                line.startsWith("a=mid:") -> answer.append(line).append("\r\n")
                payload != null && (line.startsWith("a=rtpmap:$payload ") || line.startsWith("a=fmtp:$payload ")) ->
                    answer.append(line).append("\r\n")
            }
        }
        return answer.toString()
    }

    override fun close() {
        server.stop(0)
    }
}
