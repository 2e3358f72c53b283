// Stand-in for the framework that loads this provider, which is not to be had here: only what this provider calls.
package org.obnelor.core.rpc

import org.obnelor.core.definitions.BackendSolution
import org.obnelor.core.model.entity.RpcActionDefinition
import org.obnelor.core.registry.EntitiesRegistry

interface RpcEntity

interface RpcConnection {
	fun getDelegate(): Any
	fun disconnect()
	fun isConnected(): Boolean
	fun <T : RpcEntity> invoke(registry: EntitiesRegistry, entity: T, action: RpcActionDefinition, timeout: Long): T
}

interface LiveRpcConnectionFactory {
	fun getBackendSolution(): BackendSolution
	fun getConnection(): RpcConnection
	fun disconnect(rpcConnection: RpcConnection)
}
