package com.telbevia

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.platform.app.InstrumentationRegistry
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The JS side's part in tests: a bridgeless context with the given current activity that records the device
 * events modules emit and the view events views dispatch.
 */
class TestReactContext(base: Context, private val activity: Activity? = null) :
    BridgeReactContext(base), EventDispatcherProvider {
  val emitted = CopyOnWriteArrayList<Pair<String, Any?>>()
  val viewEvents = CopyOnWriteArrayList<Pair<String, WritableMap?>>()

  override fun getCurrentActivity(): Activity? = activity

  override fun isBridgeless() = true

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = proxy(jsInterface) { name, args ->
    if (name == "emit") emitted += args[0] as String to args.getOrNull(1)
  }

  private val modernEmitter = proxy(RCTModernEventEmitter::class.java) { name, args ->
    if (name == "receiveEvent") viewEvents += args.first { it is String } as String to args.filterIsInstance<WritableMap>().lastOrNull()
  }

  override fun getEventDispatcher(): EventDispatcher = proxy(EventDispatcher::class.java) { name, args ->
    if (name == "dispatchEvent") (args[0] as Event<*>).dispatchModern(modernEmitter)
  }

  /** Names of the view events so far, in order. */
  fun viewEventNames() = viewEvents.map { it.first }
}

/** Local mockwebservers, over HTTPS with a certificate that React Native's shared client trusts. */
object TestServers {
  private val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
  private val trusted = HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate).build()

  init {
    // The shared client is made once per sandbox, so every test server shares this certificate.
    OkHttpClientProvider.setOkHttpClientFactory {
      OkHttpClient.Builder().sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager).build()
    }
  }

  fun start(https: Boolean = false) = MockWebServer().apply {
    if (https) useHttps(HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false)
    start(InetAddress.getByName("localhost"), 0)
  }
}

/** An activity to host views in, and the themed context React Native creates them with. */
class ViewHost {
  init {
    ReactNativeFeatureFlagsForTests.setUp()
    // A TV app is driven by the D-pad, out of touch mode, where views can take focus.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
  }

  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val reactContext = TestReactContext(activity.application, activity)
  val themed = ThemedReactContext(reactContext, activity, null, 1)

  init {
    DisplayMetricsHolder.initDisplayMetrics(activity)
  }

  /** Shows [view] as the activity's content and runs the layout passes. */
  fun show(view: View) {
    activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** What JS would get from a promise: the resolved value, or the rejection's code. */
class PromiseResult {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  val promise: Promise = proxy(Promise::class.java) { name, args ->
    if (name == "resolve") value = args[0] else code = args.filterIsInstance<String>().firstOrNull()
    done.countDown()
  }

  fun await(): PromiseResult = apply { check(done.await(20, TimeUnit.SECONDS)) { "promise not settled" } }
}

@Suppress("UNCHECKED_CAST")
private fun <T> proxy(type: Class<T>, handler: (name: String, args: Array<out Any?>) -> Unit): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      handler(method.name, args ?: emptyArray())
      null
    } as T
