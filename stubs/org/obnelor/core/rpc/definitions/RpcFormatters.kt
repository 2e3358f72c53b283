// Stand-in for the framework that loads this provider, which is not to be had here: only what this provider calls.
package org.obnelor.core.rpc.definitions

import org.obnelor.core.registry.EntitiesRegistry
import org.obnelor.core.rpc.RpcEntity

fun interface RpcInputFormatter<T> {
	fun serialize(registry: EntitiesRegistry, entity: RpcEntity, properties: Map<String, Any>): T
}

fun interface RpcOutputFormatter<T> {
	fun deserialize(registry: EntitiesRegistry, entity: RpcEntity, response: T, properties: Map<String, Any>)
}

interface RpcTransporterFactory<T> {
	val transporter: T
}
