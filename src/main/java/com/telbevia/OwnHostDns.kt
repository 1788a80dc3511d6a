package com.telbevia

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * A [Dns] that uses the system resolver, then — only for the app's own hosts — public
 * DNS-over-HTTPS resolvers in case the system resolver fails.
 *
 * Other domains are never touched here — their lookups are left to the system. The DoH
 * hosts in [create] are given literal bootstrap IPs so they resolve without the system
 * resolver.
 */
class OwnHostDns(
    private val system: Dns,
    private val fallbacks: Lazy<List<Dns>>,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            system.lookup(hostname)
        } catch (e: UnknownHostException) {
            // Only UnknownHostException leads to the fallbacks. Other errors from the system
            // resolver propagate as they are.
            if (!isOwnHost(hostname)) {
                // not ours — leave other domains to the system resolver
                throw e
            }
            // our domain failed on the system resolver — try each built-in
            // public DoH resolver in order
            for (resolver in fallbacks.value) {
                try {
                    val addresses = resolver.lookup(hostname)
                    // An empty answer counts as failure, so the next resolver is tried.
                    if (addresses.isNotEmpty()) {
                        return addresses
                    }
                } catch (fallbackError: Exception) {
                    // try the next resolver
                }
            }
            // When every fallback fails, the caller sees the system resolver's original error.
            throw e
        }
    }

    companion object {
        private const val OWN_DOMAIN = "ownhost.example"

        fun isOwnHost(hostname: String): Boolean {
            // The check ignores case and a trailing dot. "API.ownhost.example." matches, and
            // "notownhost.example" doesn't because of the dot.
            val host = hostname.lowercase().trimEnd('.')
            return host == OWN_DOMAIN || host.endsWith(".$OWN_DOMAIN")
        }

        fun create(): OwnHostDns = OwnHostDns(Dns.SYSTEM, lazy {
            // This plain client uses the system Dns, so DoH requests never come back through this
            // resolver.
            val client = OkHttpClient()
            listOf(
                doh(client, "https://cloudflare-dns.com/dns-query", "1.1.1.1", "1.0.0.1"),
                doh(client, "https://dns.google/dns-query", "8.8.8.8", "8.8.4.4"),
            )
        })

        private fun doh(client: OkHttpClient, url: String, vararg bootstrapIps: String): Dns =
            DnsOverHttps.Builder()
                .client(client)
                .url(url.toHttpUrl())
                .bootstrapDnsHosts(bootstrapIps.map { InetAddress.getByName(it) })
                .build()
    }
}
