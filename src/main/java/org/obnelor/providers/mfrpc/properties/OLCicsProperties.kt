package org.obnelor.providers.mfrpc.properties

import org.obnelor.impl.properties.OLDebugProperties
import org.obnelor.impl.properties.OLTimeoutProperties
import org.obnelor.providers.mfrpc.CicsConstant

/**
 * The CICS settings of every project, keyed by the bean name of its ProjectCicsProperties.
 */
class OLCicsProperties(val projects: Map<String, ProjectCicsProperties>, val timeoutProperties: OLTimeoutProperties,
		val debugProperties: OLDebugProperties) {

	/**
	 * Declared by the application as a bean for each project; uri is the CICS HTTP endpoint the
	 * transporter posts to.
	 */
	class ProjectCicsProperties {
		var uri: String = ""
		var protocolVersion: Byte = 3
		private var msgLevel: Byte = 0
		private var spaceChar: Byte = CicsConstant.SPACE
		private var transaction = Transaction()

		fun getMsgLevel(): Byte = msgLevel
		fun setMsgLevel(msgLevel: Byte) { this.msgLevel = msgLevel }
		fun getSpaceChar(): Byte = spaceChar
		fun setSpaceChar(spaceChar: Byte) { this.spaceChar = spaceChar }
		fun getTransaction(): Transaction = transaction
		fun setTransaction(transaction: Transaction) { this.transaction = transaction }
	}

	class Transaction {
		private var outBoundUriMap: String? = null
		private var host: String = ""
		private var listenerPort: Int = 0

		fun getOutBoundUriMap(): String? = outBoundUriMap
		fun setOutBoundUriMap(outBoundUriMap: String?) { this.outBoundUriMap = outBoundUriMap }
		fun getHost(): String = host
		fun setHost(host: String) { this.host = host }
		fun getListenerPort(): Int = listenerPort
		fun setListenerPort(listenerPort: Int) { this.listenerPort = listenerPort }
	}
}
