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
        // parseColor throws IllegalArgumentException on a string it doesn't know, such as the short
        // "#abc" or "rgb(…)"; that colour is ignored and the window is left untouched.
        val parsed = try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            return
        }
        // Window changes have to happen on the UI thread.
        activity.runOnUiThread {
            activity.window.decorView.setBackgroundColor(parsed)
            activity.window.statusBarColor = parsed
            activity.window.navigationBarColor = parsed
        }
    }
}
