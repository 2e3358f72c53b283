/*
 * Holds two single-byte constants and the lowercase string prefix "cics".
 */
package org.obnelor.providers.mfrpc

object CicsConstant {
    const val SPACE: Byte = 0x40
    const val LOW_VALUE: Byte = 0x0
    const val CICS_PREFIX = "cics"
}
