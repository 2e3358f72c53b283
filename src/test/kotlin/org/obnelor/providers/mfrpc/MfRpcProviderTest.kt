/*
 * Checks the provider end to end against the example application, whose endpoint is CicsStandIn.
 * Each test goes through run, which installs a customizer that records every request body and its
 * attribute map. run can also swap in a CicsStandIn with its own answer. The tests then read fixed
 * byte offsets in the recorded frames: program name, transaction token, action byte, host and
 * port.
 */
package org.obnelor.providers.mfrpc

import cics.CicsStandIn
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.util.EntityUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.obnelor.core.exceptions.OpenLegacyProviderException
import org.obnelor.core.model.entity.RpcActionDefinition
import org.obnelor.core.registry.EntitiesRegistry
import org.obnelor.example.CP037
import org.obnelor.example.CicsExample
import org.obnelor.example.Text
import org.obnelor.impl.rpc.support.binders.DefaultConnectorsPrimitives
import org.obnelor.providers.mfrpc.customizer.CicsHttpRequestCustomizer
import org.obnelor.providers.mfrpc.customizer.DefaultCicsHttpRequestCustomizer
import org.obnelor.providers.mfrpc.properties.OLCicsProperties
import org.springframework.boot.test.context.runner.ApplicationContextRunner

/**
 * Runs the example application, whose CICS is the stand-in, with a customizer that records each
 * request's frame and data.
 */
class MfRpcProviderTest {

	/**
	 * Holds each request body as the customizer sees it, header and data together. A
	 * ByteArrayEntity can be read again, so recording it does not empty the request.
	 */
	private val frames = mutableListOf<ByteArray>()
	private val attributes = mutableListOf<Map<String, String>>()
	private val recorder = object : CicsHttpRequestCustomizer {
		override fun customize(request: HttpRequestBase, data: Map<String, String>) {
			frames += EntityUtils.toByteArray((request as HttpPost).entity)
			attributes += data
		}
	}
	private val application = ApplicationContextRunner().withUserConfiguration(CicsExample::class.java)

	/**
	 * When answer is given, a new CicsStandIn on a free port answers instead and the project uri
	 * is pointed at it. It is stopped even when the test fails. connect gives a new connection
	 * each time it is called.
	 */
	private fun run(answer: ((ByteArray) -> ByteArray)? = null,
			test: (OLCicsProperties.ProjectCicsProperties, () -> MfRpcConnection) -> Unit) {
		application.withBean(CicsHttpRequestCustomizer::class.java, { recorder }).run { context ->
			val project = context.getBean(OLCicsProperties.ProjectCicsProperties::class.java)
			val cics = answer?.let { CicsStandIn(0, it) }
			cics?.let { project.uri = it.uri }
			try {
				test(project) { context.getBean(MfRpcConnectionFactory::class.java).getConnection() as MfRpcConnection }
			} finally {
				cics?.stop()
			}
		}
	}

	/**
	 * PROGRAM1 fills the 8-byte program field exactly. The channel attribute is an Int and reaches
	 * the customizer as the string 7.
	 */
	private fun MfRpcConnection.call(program: String = "PROGRAM1") =
		invoke(EntitiesRegistry(), Text("HELLO"), RpcActionDefinition(program, mapOf("channel" to 7)), 5000).value

	@Test
	fun `auto-configuration gives the defaults, each yielding to the application's own bean`() {
		application.run { context ->
			assertInstanceOf(DefaultConnectorsPrimitives::class.java, context.getBean("defaultRpcProviderPrimitives"))
			assertEquals(setOf("example"), context.getBean(OLCicsProperties::class.java).projects.keys)
			assertInstanceOf(DefaultCicsHttpRequestCustomizer::class.java, context.getBean(CicsHttpRequestCustomizer::class.java))
		}
		application.withBean(CicsHttpRequestCustomizer::class.java, { recorder }).run { context ->
			assertSame(recorder, context.getBean(CicsHttpRequestCustomizer::class.java))
		}
	}

	@Test
	fun `invoke frames the entity for the protocol version, calls the customizer and fills the entity from the answer`() {
		// 0x12 is the single-command action byte 2 raised by 0x10, the answer invoke accepts. The
		// appended ! shows that the returned data comes from the answer.
		run({ it.apply { this[3] = 0x12 } + "!".toByteArray(CP037) }) { project, connect ->
			project.getTransaction().setHost("myhost")
			project.getTransaction().setListenerPort(3000)
			// Protocol version 2 uses a 62-byte header and version 3 a 188-byte one, so each frame
			// is the header plus the 5 bytes of HELLO.
			for ((version, headerSize) in listOf(2 to 62, 3 to 188)) {
				project.protocolVersion = version.toByte()
				assertEquals("HELLO!", connect().call())
				assertEquals(headerSize + 5, frames.last().size)
				assertEquals("PROGRAM1HELLO", String(frames.last(), 8, 8, CP037) + String(frames.last(), headerSize, 5, CP037))
			}
			// The last frame is version 3. From offset 64 it holds the host padded to 16
			// characters, the port as 8 digits, then a slash.
			assertEquals("myhost          00003000/", String(frames.last(), 64, 25, CP037))
			assertEquals(listOf(mapOf("channel" to "7"), mapOf("channel" to "7")), attributes)
		}
	}

	@Test
	fun `a transaction's token goes with every call, its commit and its rollback`() {
		run { _, connect ->
			val connection = connect()
			// Without a transaction, commit and rollback send nothing.
			connection.commit()
			connection.rollback()
			assertEquals(0, frames.size)
			val token = connection.beginTransaction()
			connection.call()
			connection.commit()
			connection.rollback()
			// The transaction command, commit and rollback carry action bytes 3, 4 and 5, and each
			// carries the 36-character token at offset 18.
			assertEquals(listOf<Byte>(3, 4, 5), frames.map { it[3] })
			frames.forEach { assertEquals(token, String(it, 18, 36, CP037)) }
		}
	}

	@Test
	fun `a header field too long, a short answer and a wrong action byte end in the provider exception`() {
		// PROGRAM1234 has 11 characters, more than the 8-byte program field holds.
		run { _, connect ->
			assertEquals("CICS header properties (program name) are not defined correctly",
				assertThrows(OpenLegacyProviderException::class.java) { connect().call("PROGRAM1234") }.message)
		}
		// 61 bytes is shorter than either header. Returning the request unchanged leaves action
		// byte 2 unraised, so the answer check fails.
		for ((answer, message) in listOf<Pair<(ByteArray) -> ByteArray, String>>(
				{ it: ByteArray -> it.copyOf(61) } to "CICS answer to CICS_SINGLE_COMMAND is shorter than its header",
				{ it: ByteArray -> it } to "CICS answer to CICS_SINGLE_COMMAND carries action byte 2")) {
			run(answer) { _, connect ->
				assertEquals(message, assertThrows(OpenLegacyProviderException::class.java) { connect().call() }.message)
			}
		}
	}
}
