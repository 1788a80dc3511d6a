package com.telbevia

import android.content.pm.ActivityInfo
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OrientationModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "OrientationModule"

    /**
     * When enabled, switches to landscape immersive mode, hiding the status and
     * navigation bars so the player fills the screen. Gestures reveal them
     * temporarily. When disabled, restores portrait and shows the bars again.
     */
    @ReactMethod
    fun setLandscapeFullscreen(enabled: Boolean) {
        // Without a current activity, for example in the background, the call does nothing.
        val activity = reactContext.currentActivity ?: return
        // Bridge methods run off the main thread, and orientation and window changes must be made
        // on the UI thread.
        activity.runOnUiThread {
            // SENSOR_LANDSCAPE follows the sensor between both landscape directions.
            activity.requestedOrientation =
                if (enabled) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            // Let content draw under the system bars, then hide them (or show back).
            WindowCompat.setDecorFitsSystemWindows(activity.window, !enabled)
            // The compat controller gives the same hide and show calls on every supported API
            // level.
            val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            if (enabled) {
                // Swipe from an edge shows the bars transiently, then they hide again.
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
