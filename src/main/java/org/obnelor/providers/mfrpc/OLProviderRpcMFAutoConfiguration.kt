/*
 * Spring configuration whose only role is importing CicsProviderConfiguration into the context.
 */
package org.obnelor.providers.mfrpc

import org.obnelor.providers.mfrpc.config.CicsProviderConfiguration
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

@Configuration
@Import(CicsProviderConfiguration::class)
open class OLProviderRpcMFAutoConfiguration
