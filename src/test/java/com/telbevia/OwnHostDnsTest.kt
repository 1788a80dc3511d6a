/*
 * Checks OwnHostDns with a system resolver that always throws and fallbacks that record their
 * names in asked. Names under ownhost.example try the fallbacks in order until one gives a
 * non-empty answer. Other names, and own names whose fallbacks all fail, rethrow the very system
 * exception.
 */
package com.telbevia

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class OwnHostDnsTest {
  private val systemError = UnknownHostException("system")
  private val failingSystem = object : Dns {
    override fun lookup(hostname: String): List<InetAddress> = throw systemError
  }
  private val asked = mutableListOf<String>()

  private fun address(last: Int) = InetAddress.getByAddress(byteArrayOf(192.toByte(), 0, 2, last.toByte()))

  private fun resolver(name: String, answer: () -> List<InetAddress>) = object : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
      asked += name
      return answer()
    }
  }

  @Test
  fun ownHostFallsBackInOrderPastFailingAndEmptyAnswers() {
    val dns = OwnHostDns(failingSystem, lazy {
      listOf(
          resolver("failing") { throw UnknownHostException() },
          resolver("empty") { emptyList() },
          resolver("answering") { listOf(address(7)) },
          resolver("unused") { listOf(address(8)) })
    })

    // Upper case and a trailing dot still count as the own domain.
    assertEquals(listOf(address(7)), dns.lookup("API.ownhost.example."))
    // The search stops at the first non-empty answer, so unused is never asked.
    assertEquals(listOf("failing", "empty", "answering"), asked)
  }

  @Test
  fun otherDomainsNeverFallBack() {
    val dns = OwnHostDns(failingSystem, lazy { listOf(resolver("doh") { listOf(address(7)) }) })

    // assertSame proves that the system's own exception object is rethrown.
    assertSame(systemError, assertThrows(UnknownHostException::class.java) { dns.lookup("notownhost.example") })
    assertEquals(emptyList<String>(), asked)
  }

  @Test
  fun whenEveryFallbackFailsTheSystemErrorIsRethrown() {
    val dns = OwnHostDns(failingSystem, lazy {
      listOf(resolver("empty") { emptyList() }, resolver("failing") { throw IllegalStateException() })
    })

    assertSame(systemError, assertThrows(UnknownHostException::class.java) { dns.lookup("ownhost.example") })
    // A fallback throwing something other than UnknownHostException is passed over too.
    assertEquals(listOf("empty", "failing"), asked)
  }
}
