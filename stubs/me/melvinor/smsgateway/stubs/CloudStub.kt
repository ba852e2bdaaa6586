// Stand-in for the public SMS gateway cloud: registers a device (POST /mobile/v1/device) and
// answers with a fresh id, login and password. The app keeps the cloud's real URL; the client that
// the test or start module hands to Koin routes that host to this server on this machine.
package me.melvinor.smsgateway.stubs

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.UUID

import javax.net.SocketFactory

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

class CloudStub : Dispatcher() {
    private val server = MockWebServer().apply {
        useHttps(Tls.server.sslSocketFactory(), false)
        dispatcher = this@CloudStub
        start()
    }

    /**
     * Resolves every host to this machine and connects every socket to this server's port.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) })
        .socketFactory(object : SocketFactory() {
            override fun createSocket() = object : Socket() {
                override fun connect(endpoint: SocketAddress, timeout: Int) =
                    super.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), server.port), timeout)
            }
            override fun createSocket(host: String, port: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: InetAddress, port: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = throw UnsupportedOperationException()
        })
        .build()

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Only POST /mobile/v1/device is served and the request body is never read; every other
        // method or path gets 404 here, unlike the public cloud, which serves further device and
        // message endpoints.
        if (request.method != "POST" || request.path != "/mobile/v1/device") return MockResponse().setResponseCode(404)
        val id = UUID.randomUUID().toString().take(21)
        return MockResponse().setResponseCode(201).setBody(JSONObject()
            .put("id", id)
            .put("login", "user-" + id.take(6))
            .put("password", UUID.randomUUID().toString()).toString())
    }

    companion object {
        const val HOST = "api.sms-gate.app"
    }
}
