// Stand-in for AppMetrica's P (minified name): a set of startup parameters.
package io.appmetrica.analytics.impl

class P_2(val values: Map<String, String>)
