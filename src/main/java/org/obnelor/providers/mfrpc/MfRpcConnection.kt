/*
 * Adapts an HTTP transporter to the RpcConnection contract. Invoke serializes the entity to bytes
 * with the input formatter and sends it to the action's program path. It then deserializes the
 * reply back into that same entity. Connection state, delegate and disconnect all pass straight to
 * the transporter. Once beginTransaction sets a token, it is sent as a header on every later
 * invoke and passed to commit or rollback; nothing in this class clears it.
 */
package org.obnelor.providers.mfrpc

import java.util.UUID

import mu.KLogging

import org.obnelor.core.model.entity.RpcActionDefinition
import org.obnelor.core.registry.EntitiesRegistry
import org.obnelor.core.rpc.RpcConnection
import org.obnelor.core.rpc.RpcEntity
import org.obnelor.core.rpc.definitions.RpcInputFormatter
import org.obnelor.core.rpc.definitions.RpcOutputFormatter
import org.obnelor.providers.mfrpc.transporter.MfRpcHttpTransporter

class MfRpcConnection(val rpcInputFormatter: RpcInputFormatter<ByteArray>,
		val rpcOutputFormatter: RpcOutputFormatter<ByteArray>,
		val transporter: MfRpcHttpTransporter) : RpcConnection {

	/**
	 * Null until beginTransaction runs, so commit and rollback do nothing before then.
	 */
	private var transactionToken: String? = null

	override fun getDelegate(): Any = transporter.getDelegate()

	override fun disconnect() {
		transporter.disconnect()
	}

	override fun isConnected(): Boolean = transporter.isConnected()

	override fun <T : RpcEntity> invoke(registry: EntitiesRegistry, entity: T,
			action: RpcActionDefinition, timeout: Long): T {
		// send action

		val headerProps = mutableMapOf<String, String>()
		// Header values are stringified action attributes, plus the token when present; the whole
		// map replaces the transporter's headers on each call.
		action.additionalAttributes.forEach { (key, value) -> headerProps.put(key, value.toString()) }
		if (!transactionToken.isNullOrEmpty()) {
			headerProps.put("transactionToken", transactionToken!!)
		}
		transporter.headers = headerProps
		transporter.path = action.programPath
		val properties: Map<String, Any> = mutableMapOf()
		val buffer = rpcInputFormatter.serialize(registry, entity, properties)

		val response = transporter.invoke(buffer, timeout)
		// The entity is filled in place and returned as the result.
		rpcOutputFormatter.deserialize(registry, entity, response, properties)
		return entity
	}

	fun beginTransaction(): String? {
		transactionToken = UUID.randomUUID().toString()
		logger.debug { "Transaction $transactionToken started" }
		return transactionToken
	}

	fun commit() {
		if (transactionToken != null) {
			transporter.commit(transactionToken!!)
		}
	}

	fun rollback() {
		if (transactionToken != null) {
			transporter.rollback(transactionToken!!)
		}
	}

	companion object : KLogging()
}
