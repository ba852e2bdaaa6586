// Stand-in for the public certificate authorities: one certificate made per run for this machine's
// stand-in servers (localhost and the cloud's host name), which the JVM is told to trust.
package me.melvinor.smsgateway.stubs

import java.io.File
import java.security.KeyStore

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * On first use, makes one certificate the JVM's entire default trust store, so certificates from
 * public authorities stop being trusted.
 */
object Tls {
    val server: HandshakeCertificates by lazy {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName(CloudStub.HOST)
            .build()
        // The app's own clients use the JVM's default trust, read from this trust store.
        val file = File.createTempFile("stubs-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stubs", certificate.certificate)
            file.outputStream().use { store(it, "stubs".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stubs")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        HandshakeCertificates.Builder().heldCertificate(certificate).build()
    }
}
