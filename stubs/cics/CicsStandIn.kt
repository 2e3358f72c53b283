// Stand-in for the CICS HTTP endpoint of the mainframe, which is not to be had here: it answers
// each POST with the request itself, header and data, its action byte raised by 0x10 as CICS
// answers a call that went well. It listens on loopback, on the port given (0 for a free one).
package cics

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class CicsStandIn(port: Int = 0,
		answer: (ByteArray) -> ByteArray = { it.apply { this[3] = (this[3] + 0x10).toByte() } }) {

	private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

	val uri: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

	init {
		server.createContext("/") { exchange ->
			val body = answer(exchange.requestBody.readBytes())
			exchange.sendResponseHeaders(200, body.size.toLong())
			exchange.responseBody.use { it.write(body) }
		}
		server.start()
	}

	fun stop() = server.stop(0)
}
