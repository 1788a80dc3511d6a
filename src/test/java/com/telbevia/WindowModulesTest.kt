/*
 * Drives ThemeModule and OrientationModule with a Robolectric activity as the context's current
 * activity, then reads the window back. For the theme it reads the decor background and bar
 * colours. For orientation it reads the requested orientation and the bar types the insets
 * controller keeps visible.
 */
package com.telbevia

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WindowModulesTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val context = TestReactContext(activity.application, activity)

  @Test
  fun themeColourPaintsWindowAndBars() {
    ThemeModule(context).setBackgroundColor("#123456")

    val colour = Color.parseColor("#123456")
    assertEquals(colour, (activity.window.decorView.background as ColorDrawable).color)
    // The one colour also paints the status and navigation bars.
    assertEquals(colour, activity.window.statusBarColor)
    assertEquals(colour, activity.window.navigationBarColor)
  }

  @Test
  fun anUnparseableThemeColourIsIgnored() {
    val statusBar = activity.window.statusBarColor

    // Color.parseColor takes no three-digit form, so this colour is ignored and the bar keeps its
    // colour.
    ThemeModule(context).setBackgroundColor("#abc")
    assertEquals(statusBar, activity.window.statusBarColor)
  }

  @Test
  fun withoutAnActivityTheModulesDoNothing() {
    val background = TestReactContext(RuntimeEnvironment.getApplication())
    ThemeModule(background).setBackgroundColor("not even a colour")
    // The test passes if neither call throws; there is nothing to assert.
    OrientationModule(background).setLandscapeFullscreen(true)
  }

  @Test
  fun landscapeFullscreenHidesBarsAndPortraitShowsThem() {
    val module = OrientationModule(context)
    val controller = activity.window.insetsController!!
    val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()

    module.setLandscapeFullscreen(true)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    // Both bar bits clear means both bars were asked to hide.
    assertEquals(0, controller.requestedVisibleTypes and bars)

    module.setLandscapeFullscreen(false)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    // Portrait asks for both bars again.
    assertEquals(bars, controller.requestedVisibleTypes and bars)
  }
}
