/*
 * Hands React Native the app's own native modules and view managers. MainApplication lists this
 * package by hand, and each call builds new instances bound to the given context.
 */
package com.telbevia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.telbevia.epgimport.EpgImportModule
import com.telbevia.epglist.EpgChannelListManager
import com.telbevia.nativelist.NativeListManager

/** The app's own native modules and view managers, as JS finds them by name. */
class TelbeViaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
      ThemeModule(reactContext),
      OrientationModule(reactContext),
      ApkInstallerModule(reactContext),
      EpgImportModule(reactContext),
  )

  /**
   * The two managers take no context, unlike the modules above.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      listOf(NativeListManager(), EpgChannelListManager())
}
