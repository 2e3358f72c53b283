/*
 * Registers fallback beans for the CICS RPC provider, each created only when the Spring context
 * has no bean of that type, so an application can replace any of them by declaring its own.
 */
package org.obnelor.providers.mfrpc.config

import org.obnelor.impl.properties.OLDebugProperties
import org.obnelor.impl.properties.OLTimeoutProperties
import org.obnelor.impl.rpc.support.binders.DefaultConnectorsPrimitives
import org.obnelor.providers.mfrpc.customizer.CicsHttpRequestCustomizer
import org.obnelor.providers.mfrpc.customizer.DefaultCicsHttpRequestCustomizer
import org.obnelor.providers.mfrpc.properties.OLCicsProperties
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class CicsProviderConfiguration {

	/**
	 * The bean gets an explicit name, but the missing-bean check matches by type, so a differently
	 * named user bean still suppresses it.
	 */
	@Bean("defaultRpcProviderPrimitives")
	@ConditionalOnMissingBean(DefaultConnectorsPrimitives::class)
	open fun connectorPrimitives(): DefaultConnectorsPrimitives {
		return DefaultConnectorsPrimitives()
	}

	@Bean
	@ConditionalOnMissingBean(OLCicsProperties::class)
	open fun cicsProperties(projects: Map<String, OLCicsProperties.ProjectCicsProperties>, timeoutProperties: OLTimeoutProperties,
			debugProperties: OLDebugProperties): OLCicsProperties {
		return OLCicsProperties(projects, timeoutProperties, debugProperties)
	}

	@Bean
	@ConditionalOnMissingBean(CicsHttpRequestCustomizer::class)
	open fun cicsHttpRequestCustomizer(): CicsHttpRequestCustomizer? {
		return DefaultCicsHttpRequestCustomizer()
	}
}
