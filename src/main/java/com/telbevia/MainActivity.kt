/*
 * Hosts the React Native UI, rendering the JS component registered as "TelbeVia" through the
 * default delegate.
 */
package com.telbevia

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "TelbeVia"

  /**
   * Fabric rendering is on only when the new-architecture entry point's fabricEnabled flag is set.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
