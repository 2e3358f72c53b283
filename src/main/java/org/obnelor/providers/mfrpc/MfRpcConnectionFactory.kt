/*
 * Builds MfRpcConnection instances for the MF_RPC backend. Each getConnection call looks up the
 * input and output formatter beans by their configured names in the Spring context. It pairs them
 * with the transporter taken from the transporter factory. Disconnecting simply delegates to the
 * connection itself and then logs.
 */
package org.obnelor.providers.mfrpc

import mu.KLogging

import org.obnelor.core.definitions.BackendSolution
import org.obnelor.core.rpc.LiveRpcConnectionFactory
import org.obnelor.core.rpc.RpcConnection
import org.obnelor.core.rpc.definitions.RpcInputFormatter
import org.obnelor.core.rpc.definitions.RpcOutputFormatter
import org.obnelor.core.rpc.definitions.RpcTransporterFactory
import org.obnelor.providers.mfrpc.transporter.MfRpcHttpTransporter
import org.springframework.context.ApplicationContext

class MfRpcConnectionFactory(val transporterFactory: RpcTransporterFactory<MfRpcHttpTransporter>,
		val applicationContext: ApplicationContext, val rpcInputFormatterBeanName: String,
		val rpcOutputFormatterBeanName: String) : LiveRpcConnectionFactory {

	override fun getBackendSolution(): BackendSolution = BackendSolution.MF_RPC

	override fun getConnection(): RpcConnection {
		// The input bean is fetched with a type check, while the output bean is fetched by name
		// only. A wrong output bean type therefore fails at the cast. Both casts assume byte-array
		// formatters.
		val rpcInputFormatter = applicationContext.getBean(rpcInputFormatterBeanName, RpcInputFormatter::class.java) as RpcInputFormatter<ByteArray>
		val rpcOutputFormatter = applicationContext.getBean(rpcOutputFormatterBeanName) as RpcOutputFormatter<ByteArray>

		val rpcConnection = MfRpcConnection(rpcInputFormatter, rpcOutputFormatter, transporterFactory.transporter)

		logger.debug { "Created new connection" }

		return rpcConnection
	}

	override fun disconnect(rpcConnection: RpcConnection) {
		rpcConnection.disconnect()
		logger.debug { "disconnecting" }
	}

	companion object : KLogging()
}
