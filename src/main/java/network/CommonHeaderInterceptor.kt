/*
 * Adds connection, caching and application-name headers to each request before forwarding it;
 * addHeader appends, so an existing header with the same name is kept as well.
 */
package network

import okhttp3.Interceptor
import okhttp3.Response

class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
        builder.addHeader("Connection", "keep-alive")
        builder.addHeader("Upgrade-Insecure-Requests", "1")
        builder.addHeader("application", "vpn.livevpn.vpnable.gem").build()
        builder.addHeader("Cache-Control", "no-cache")
        return chain.proceed(builder.build())
    }
}
