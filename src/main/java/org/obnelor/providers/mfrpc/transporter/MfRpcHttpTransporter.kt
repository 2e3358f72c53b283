/*
 * Sends a call to the project's CICS endpoint as an HTTP POST whose body is a CICS header followed
 * by the data. Once the answer's header checks out, it returns the answer's data. headers, and
 * with them any transaction token, must be set before invoke, commit or rollback. disconnect
 * closes the one HTTP client that all three share.
 */
package org.obnelor.providers.mfrpc.transporter

import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.obnelor.core.exceptions.OpenLegacyProviderException
import org.obnelor.providers.mfrpc.CicsConstant
import org.obnelor.providers.mfrpc.customizer.CicsHttpRequestCustomizer
import org.obnelor.providers.mfrpc.properties.OLCicsProperties
import org.obnelor.providers.mfrpc.utils.CicsActions
import org.obnelor.providers.mfrpc.utils.CicsHeaderUtil

/**
 * Sends each call, framed with the CICS header, to the project's CICS endpoint by HTTP POST and
 * checks the answer.
 */
class MfRpcHttpTransporter(orchestratedKey: String, val projectCicsProperties: OLCicsProperties.ProjectCicsProperties,
		val customizer: CicsHttpRequestCustomizer) {

	private val headerUtil = CicsHeaderUtil(orchestratedKey, projectCicsProperties)
	private val client = HttpClients.createDefault()
	private var connected = true

	/**
	 * Each entry becomes an HTTP header and is also handed to the customizer. The transactionToken
	 * entry switches invoke to the transaction command.
	 */
	var headers: Map<String, String> = emptyMap()
	var path: String? = null

	fun getDelegate(): Any = client

	fun isConnected(): Boolean = connected

	fun disconnect() {
		client.close()
		connected = false
	}

	// A transactionToken header, set by MfRpcConnection after beginTransaction, makes this a
	// transaction command.
	fun invoke(buffer: ByteArray, timeout: Long): ByteArray {
		val token = headers["transactionToken"]
		// In the tests a single command carries action byte 2 and a transaction command carries 3.
		val action = if (token == null) CicsActions.CICS_SINGLE_COMMAND else CicsActions.CICS_TRANSACTION_COMMAND
		val answer = send(action, token, buffer, timeout.toInt()) { headerUtil.isResponseInvokeOk(it, action) }
		// Strips the header so the output formatter sees only the program's data.
		return headerUtil.removeHeader(answer)
	}

	// commit and rollback take no timeout: -1 leaves the HTTP client's default.
	fun commit(token: String) {
		send(CicsActions.CICS_TRANSACTION_COMMIT, token, ByteArray(0), -1, headerUtil::isCompletedOk)
	}

	fun rollback(token: String) {
		send(CicsActions.CICS_TRANSACTION_ROLLBACK, token, ByteArray(0), -1, headerUtil::isRollbackOk)
	}

	private fun send(action: CicsActions, token: String?, buffer: ByteArray, timeout: Int, isOk: (ByteArray) -> Boolean): ByteArray {
		val request = HttpPost(projectCicsProperties.uri)
		request.config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build()
		// Headers are added before the customizer runs, so the customizer sees them and may change
		// them.
		headers.forEach(request::addHeader)
		request.entity = ByteArrayEntity(headerUtil.compose(action, null, path, CicsConstant.LOW_VALUE, token) + buffer)
		customizer.customize(request, headers)
		// use closes the response once its body is read.
		val answer = client.execute(request).use { EntityUtils.toByteArray(it.entity) }
		// This check comes first so that isOk and the error message can read the action byte
		// safely. A 61-byte answer fails here under either header size.
		if (!headerUtil.isValidBuffer(answer)) {
			throw OpenLegacyProviderException("CICS answer to $action is shorter than its header")
		}
		if (!isOk(answer)) {
			// When an unchanged single-command request comes back, this reports action byte 2.
			throw OpenLegacyProviderException("CICS answer to $action carries action byte ${answer[headerUtil.actionLocation]}")
		}
		return answer
	}
}
