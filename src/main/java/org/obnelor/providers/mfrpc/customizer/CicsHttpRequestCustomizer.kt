/*
 * Hook for changing an outgoing Apache HTTP request to CICS, given a map of string data.
 */
package org.obnelor.providers.mfrpc.customizer

import org.apache.http.client.methods.HttpRequestBase

interface CicsHttpRequestCustomizer {

	/**
	 * Customize apache http request
	 */
	fun customize(request: HttpRequestBase, data: Map<String, String>)

}
