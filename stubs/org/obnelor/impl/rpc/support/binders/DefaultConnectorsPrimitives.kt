// Stand-in for the framework that loads this provider, which is not to be had here: only what this provider calls.
package org.obnelor.impl.rpc.support.binders

class DefaultConnectorsPrimitives
