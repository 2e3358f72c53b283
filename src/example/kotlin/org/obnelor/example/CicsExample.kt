/*
 * Runs a CICS program through the RPC provider: the first argument names the program, and each
 * further argument is sent as text. The beans point a project named example at CicsStandIn. They
 * also supply formatters, found by bean name, that turn a Text into CP037 bytes and back. main
 * calls the program once per text, then twice with the first text inside transactions, rolling the
 * first back and committing the second.
 */
package org.obnelor.example

import cics.CicsStandIn
import java.nio.charset.Charset
import kotlin.system.exitProcess
import org.obnelor.core.exceptions.OpenLegacyProviderException
import org.obnelor.core.model.entity.RpcActionDefinition
import org.obnelor.core.registry.EntitiesRegistry
import org.obnelor.core.rpc.RpcEntity
import org.obnelor.core.rpc.definitions.RpcInputFormatter
import org.obnelor.core.rpc.definitions.RpcOutputFormatter
import org.obnelor.core.rpc.definitions.RpcTransporterFactory
import org.obnelor.impl.properties.OLDebugProperties
import org.obnelor.impl.properties.OLTimeoutProperties
import org.obnelor.providers.mfrpc.MfRpcConnection
import org.obnelor.providers.mfrpc.MfRpcConnectionFactory
import org.obnelor.providers.mfrpc.customizer.CicsHttpRequestCustomizer
import org.obnelor.providers.mfrpc.properties.OLCicsProperties
import org.obnelor.providers.mfrpc.transporter.MfRpcHttpTransporter
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean

/**
 * EBCDIC code page, used both to encode the request text and to decode the answer.
 */
val CP037: Charset = Charset.forName("CP037")

class Text(var value: String) : RpcEntity

/**
 * Plays the application that loads this provider: it calls a CICS program, played by CicsStandIn,
 * once for each text it is given, then within a transaction that it rolls back and one that it
 * commits.
 */
@SpringBootApplication
open class CicsExample {

	@Bean
	open fun timeoutProperties() = OLTimeoutProperties()

	@Bean
	open fun debugProperties() = OLDebugProperties()

	/**
	 * stop is called when the context closes, which shuts down the HTTP server.
	 */
	@Bean(destroyMethod = "stop")
	open fun cicsStandIn() = CicsStandIn()

	/**
	 * The bean name example is the project key that connectionFactory looks up in
	 * OLCicsProperties.projects.
	 */
	@Bean
	open fun example(cicsStandIn: CicsStandIn) = OLCicsProperties.ProjectCicsProperties().apply { uri = cicsStandIn.uri }

	@Bean
	open fun textInput() = RpcInputFormatter { _, entity, _ -> (entity as Text).value.toByteArray(CP037) }

	@Bean
	open fun textOutput() = RpcOutputFormatter<ByteArray> { _, entity, response, _ -> (entity as Text).value = String(response, CP037) }

	/**
	 * textInput and textOutput are passed as bean names, so renaming those methods breaks the
	 * lookup.
	 */
	@Bean
	open fun connectionFactory(context: ApplicationContext, cicsProperties: OLCicsProperties, customizer: CicsHttpRequestCustomizer) =
		MfRpcConnectionFactory(object : RpcTransporterFactory<MfRpcHttpTransporter> {
			// This is a getter, not a stored value, so each read builds a new transporter with its
			// own HTTP client. getValue throws if no example project exists.
			override val transporter get() = MfRpcHttpTransporter("example", cicsProperties.projects.getValue("example"), customizer)
		}, context, "textInput", "textOutput")
}

fun main(args: Array<String>) {
	val context = SpringApplication.run(CicsExample::class.java, "--spring.main.banner-mode=off", "--logging.level.root=warn")
	val factory = context.getBean(MfRpcConnectionFactory::class.java)
	val action = RpcActionDefinition(args[0])
	val connection = factory.getConnection() as MfRpcConnection
	// Each call sends a fresh Text and returns the value the output formatter wrote into it, with
	// a 5000 ms timeout.
	val call = { text: String -> connection.invoke(EntitiesRegistry(), Text(text), action, 5000).value }
	try {
		args.drop(1).forEach { println("${args[0]}($it) answered: ${call(it)}") }
		// The transactions reuse args[1], so main expects a program and at least one text.
		for ((end, finish) in listOf("rolled back" to connection::rollback, "committed" to connection::commit)) {
			val token = connection.beginTransaction()
			println("transaction $token: ${args[0]}(${args[1]}) answered: ${call(args[1])}")
			finish()
			println("transaction $token $end")
		}
	} catch (e: OpenLegacyProviderException) {
		// A provider error, such as a bad answer or a program name too long, prints its message
		// and exits with status 1.
		System.err.println(e.message)
		exitProcess(1)
	} finally {
		factory.disconnect(connection)
		context.close()
	}
}
