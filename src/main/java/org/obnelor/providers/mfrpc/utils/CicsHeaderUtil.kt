package org.obnelor.providers.mfrpc.utils

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.MessageFormat
import java.util.Arrays
import org.obnelor.core.exceptions.OpenLegacyProviderException
import org.obnelor.providers.mfrpc.CicsConstant
import org.obnelor.providers.mfrpc.properties.OLCicsProperties

/**
 * Builds and reads the header that precedes the buffer exchanged with the CICS program.
 */
class CicsHeaderUtil
(val orchestratedKey: String, val projectCicsProperties: OLCicsProperties.ProjectCicsProperties) {

	var headerSize = 188 // overwritten according to protocol
	val actionLocation = 3 // 0 based
	val transactionStart = 4
	val programStart = 8
	val tokenStart = 18
	val tokenLength = 36 // how many bytes we have allocated for the token
	val backUriMapStart = 54
	val hostStart = 64
	val listenerPortStart = 80
	val pathStart = 88
	val cicsTransactionCommittedOk: Byte = 0x14
	val cicsTransactionRollbackOk: Byte = 0x15 // expected result of rollback if it was successful
	val cicsTransactionAbort: Byte = 0x17 // expected result of action if it was completed but with abort

	val codePage: String?

	val backUri: String?
	val protocolVersion: Byte
	val msgLevel: Int
	val space: Byte // to fill in the header the spaces we don't fill up

	init {

		this.protocolVersion = projectCicsProperties.protocolVersion
		this.codePage = "CP037"
		this.msgLevel = projectCicsProperties.getMsgLevel().toInt()
		this.backUri = projectCicsProperties.getTransaction().getOutBoundUriMap()
		this.space = projectCicsProperties.getSpaceChar()
		// Protocol 2 uses a 62-byte header, which ends right after the 8-byte Uri map at offset
		// 54; any other version uses 188 bytes.
		headerSize = if (protocolVersion == 2.toByte()) 62 else 188
	}

	// A null field leaves its slot untouched; a value longer than maxlen is rejected rather than
	// truncated; a shorter one leaves the rest of the slot as padding.
	private fun fill(field: String?, result: ByteArray, start: Int, maxlen: Int, fieldName: String) {
		var bytes: ByteArray
		if (field != null) {
			if (this.codePage == null || this.codePage.isEmpty()) {
				bytes = field.toByteArray()
			} else {
				try {
					bytes = field.toByteArray(Charset.forName(this.codePage))
				} catch (e: UnsupportedEncodingException) {
					throw OpenLegacyProviderException(MessageFormat.format("CICS header properties ({0}) are not defined correctly", fieldName))
				}

			}

			if (bytes.size > maxlen) {
				throw OpenLegacyProviderException(MessageFormat.format("CICS header properties ({0}) are not defined correctly", fieldName))
			}
			System.arraycopy(bytes, 0, result, start, bytes.size)
		}
	}

	fun isValidBuffer(result: ByteArray?): Boolean {
		return result != null && result.size >= headerSize
	}

	// returns the buffer without its leading header
	fun removeHeader(buffer: ByteArray): ByteArray {
		// Check isValidBuffer first, because a buffer shorter than headerSize makes copyOfRange
		// throw.
		return Arrays.copyOfRange(buffer, headerSize, buffer.size)
	}

	fun getToken(buffer: ByteArray): String? {
		try {
			// Always reads all 36 token bytes, so any trailing padding is part of the returned
			// string.
			return String(buffer, tokenStart, tokenLength, Charset.forName(this.codePage))
		} catch (e: UnsupportedEncodingException) {
			throw OpenLegacyProviderException("Failed to extract transaction token")
		}

	}

	/**
	 * to make sure everything went through ok. expected results depends on the action that's invoked
	 *
	 * @param buffer - this is the buffer returned from the remote server
	 * @param action - what action was invoked
	 * @return true if the response carries the action value plus 0x10
	 */
	fun isResponseInvokeOk(buffer: ByteArray, action: CicsActions): Boolean {
		// The reply echoes the action plus 0x10, so CICS_TRANSACTION_COMMAND (3) expects 0x13 and
		// commit (4) expects 0x14.
		return buffer[actionLocation] == (action.getValue() + 0x10).toByte()
	}

	fun isCompletedOk(buffer: ByteArray): Boolean {
		return buffer[actionLocation] == cicsTransactionCommittedOk
	}

	fun isRollbackOk(buffer: ByteArray): Boolean {
		return buffer[actionLocation] == cicsTransactionRollbackOk
	}

	fun compose(function: CicsActions, transaction: String?, program: String?, option: Byte, token: String?): ByteArray {
		val result = ByteArray(headerSize)
		// Pre-filling with the configured space byte pads every short or null field.
		Arrays.fill(result, space)
		result[0] = CicsConstant.LOW_VALUE
		result[1] = protocolVersion
		result[2] = msgLevel.toByte()
		result[actionLocation] = function.getValue()
		result[16] = CicsConstant.LOW_VALUE
		result[17] = option

		fill(transaction, result, transactionStart, 4, "transaction code")

		fill(program, result, programStart, 10, "program name")

		fill(token, result, tokenStart, tokenLength, "transaction token")

		fill(backUri, result, backUriMapStart, 8, "Uri map")

		// protocol version 3 also carries the host, listener port and return path
		if (protocolVersion == 3.toByte()) {
			fill(hostAddress, result, hostStart, 16, "host")
			// Zero-padded to exactly 8 digits, e.g. port 3000 becomes "00003000".
			val port = String.format("%08d", projectCicsProperties.getTransaction().getListenerPort())
			fill(port, result, listenerPortStart, 8, "listen port")
			fill("/", result, pathStart, 100, "return path")
		}

		return result
	}

	private val hostAddress: String
		get() {
			return projectCicsProperties.getTransaction().getHost()
		}
}
