// Replacement for the public-IP service api.ipify.org: an HTTPS server on localhost that answers
// GET / with {"ip": "..."}, the caller's address, and 404 for any other path. Its key is made by
// keytool in the build (pom.xml); starting it makes this JVM's default SSL context trust that key.
package ipify

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object IpServer {
    fun start(): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/localhost.p12").use { keys.load(it, password) }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(
            KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null
        )
        SSLContext.setDefault(ssl)
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/"
            val body = (if (found) "{\"ip\": \"${exchange.remoteAddress.address.hostAddress}\"}" else "Not Found").toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}
