// The stand-ins' one plain-HTTP listener: loopback port 80, where stubs/hosts sends the example hosts
// the app names (stream-host.example, update-host.example). Each stand-in registers the host it
// answers for; a request for any other host is refused.
package com.ixrivik.player.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress

object StubHttp {
    private val hosts = mutableMapOf<String, Dispatcher>()
    private var server: MockWebServer? = null

    @Synchronized
    fun serve(host: String, dispatcher: Dispatcher) {
        hosts[host] = dispatcher
        if (server == null) {
            server = MockWebServer().apply {
                this.dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse {
                        val name = request.getHeader("Host").orEmpty().substringBefore(':')
                        return hosts[name]?.dispatch(request) ?: MockResponse().setResponseCode(421)
                    }
                }
                start(InetAddress.getByName("localhost"), 80)
            }
        }
    }

    @Synchronized
    fun stop(host: String) {
        hosts.remove(host)
        if (hosts.isEmpty()) {
            server?.shutdown()
            server = null
        }
    }
}
