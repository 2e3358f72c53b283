// Stand-in for the framework that loads this provider, which is not to be had here: only what this provider calls.
package org.obnelor.core.model.entity

class RpcActionDefinition(val programPath: String, val additionalAttributes: Map<String, Any> = emptyMap())
