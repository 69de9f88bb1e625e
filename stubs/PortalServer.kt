// Stand-in for the portal server https://portal.example, which can't be had here: a small HTTPS
// server on 127.0.0.1:443 (root needed) that serves POST /api/user/login. It checks the form's
// email and password against its own user list and answers {"jwt": "<HS256 JWT>"}, or {} when
// they don't match. stubs/hosts points portal.example at it; while it runs, the JVM trusts its
// certificate through javax.net.ssl.trustStore.
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.json.JSONObject

class PortalServer(private val users: Map<String, String>) : Dispatcher(), Closeable {
    val server = MockWebServer()
    /** Each login form received, field by field. */
    val forms: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val trustProperties = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
        "javax.net.ssl.trustStoreType").associateWith { System.getProperty(it) }

    fun start(): PortalServer {
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("portal.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, ca.certificate).build()
            .sslSocketFactory(), false)
        server.dispatcher = this

        val password = "portal"
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("portal", ca.certificate)
        val file = File.createTempFile("portal", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/api/user/login") return MockResponse().setResponseCode(404)
        val form = request.body.readUtf8().split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
            key to value
        }
        forms += form
        val email = form["email"]
        val answer = JSONObject()
        if (email != null && users[email] == form["password"]) answer.put("jwt", jwt(email))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    /** A JSON Web Token for the user, signed with HMAC-SHA256 by this server's secret. */
    private fun jwt(email: String): String {
        val now = System.currentTimeMillis() / 1000
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = JSONObject().put("sub", email).put("iat", now).put("exp", now + 86400)
        val body = "$header." + encoder.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return "$body." + encoder.encodeToString(mac.doFinal(body.toByteArray()))
    }

    override fun close() {
        server.shutdown()
        trustProperties.forEach { (key, value) ->
            if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        }
    }
}
