/*
 * Lists the CICS request actions, each with a numeric code sent as one header byte.
 */
package org.obnelor.providers.mfrpc.utils

enum class CicsActions(private val value: Int) {
	CICS_PING(1), CICS_SINGLE_COMMAND(2), CICS_TRANSACTION_COMMAND(3), CICS_TRANSACTION_COMMIT(4), CICS_TRANSACTION_ROLLBACK(5);

	/**
	 * Codes 1 to 5 fit a byte unchanged; a successful reply carries the code plus 0x10.
	 */
	fun getValue(): Byte {
		return value.toByte()
	}
}
