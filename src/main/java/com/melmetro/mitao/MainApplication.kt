/*
 * Gives React Native's host RtcxPackage as its only package, the source of the app's native module
 * and view manager.
 */
package com.melmetro.mitao

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.melmetro.mitao.rtcx.RtcxPackage

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost = object : ReactNativeHost() {
        override fun getPackages() = listOf(RtcxPackage())
    }
}
