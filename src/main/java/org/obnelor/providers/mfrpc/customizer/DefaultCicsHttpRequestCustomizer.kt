/*
 * No-op customizer registered by default, so every request is sent unchanged.
 */
package org.obnelor.providers.mfrpc.customizer

import org.apache.http.client.methods.HttpRequestBase

class DefaultCicsHttpRequestCustomizer : CicsHttpRequestCustomizer {

	override fun customize(request: HttpRequestBase, data: Map<String, String>) {
	}

}
