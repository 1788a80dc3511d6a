/*
 * Hands the React context's JavaScript runtime pointer and call invoker to native code through one
 * shared bridge instance, so the native side can install its JSI bindings.
 */
package com.zendenix

import com.facebook.react.bridge.ReactContext
import com.facebook.react.turbomodule.core.CallInvokerHolderImpl

class ZendeNixBridge {
  companion object {
    val instance = ZendeNixBridge()
  }

  fun install(context: ReactContext) {
    // The !! throws if no JavaScript runtime exists yet, so install must run after it is created.
    val jsContext = context.javaScriptContextHolder!!
    val jsContextPointer = jsContext.get()
    val jsCallInvokerHolder = context.getCatalystInstance().jsCallInvokerHolder
    installNativeJsi(jsContextPointer, jsCallInvokerHolder as CallInvokerHolderImpl)
  }

  private external fun installNativeJsi(
    jsiPtr: Long,
    jsCallInvokerHolder: CallInvokerHolderImpl
  )

  private external fun clearStateNativeJsi()
}
