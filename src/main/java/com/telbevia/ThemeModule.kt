package com.telbevia

import android.graphics.Color
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ThemeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "ThemeModule"

    /**
     * Keeps the window background and the system bars in step with the in-app theme
     * by painting them all in the given colour.
     */
    @ReactMethod
    fun setBackgroundColor(color: String) {
        val activity = reactContext.currentActivity ?: return
        // parseColor throws IllegalArgumentException on an unrecognised string such as "blue-ish",
        // before the window is touched.
        val parsed = Color.parseColor(color)
        // Window changes have to happen on the UI thread.
        activity.runOnUiThread {
            activity.window.decorView.setBackgroundColor(parsed)
            activity.window.statusBarColor = parsed
            activity.window.navigationBarColor = parsed
        }
    }
}
