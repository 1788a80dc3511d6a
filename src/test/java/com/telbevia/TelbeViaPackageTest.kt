/*
 * Checks by name, in order, the four native modules and two view managers that TelbeViaPackage
 * gives JS.
 */
package com.telbevia

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelbeViaPackageTest {
  @Test
  fun packageGivesTheFourModulesAndTwoViewManagers() {
    val context = TestReactContext(RuntimeEnvironment.getApplication())
    val appPackage = TelbeViaPackage()

    assertEquals(
        listOf("ThemeModule", "OrientationModule", "ApkInstallerModule", "EpgImportModule"),
        appPackage.createNativeModules(context).map { it.name })
    // Manager names end in View, so NativeListManager is found as NativeListView.
    assertEquals(listOf("NativeListView", "EpgChannelListView"), appPackage.createViewManagers(context).map { it.name })
  }
}
