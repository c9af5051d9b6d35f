// Stand-in for AppMetrica's PluginErrorDetails: an error reported by a plugin (e.g. a Flutter layer).
package io.appmetrica.analytics.plugins

class PluginErrorDetails(val exceptionClass: String?, val message: String?)
