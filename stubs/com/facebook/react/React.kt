/*
 * Stand-in for React Native's host (react-android): its JNI bridge and JS engine are built for
 * Android devices only and load on no JVM here. Only the members this app calls.
 */
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager

/**
 * Empty, unlike React Native's, whose onCreate loads the JS root view.
 */
open class ReactActivity : Activity()

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost {
    abstract fun getPackages(): List<ReactPackage>
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(reactContext: ReactApplicationContext): List<SimpleViewManager<*>>
}
