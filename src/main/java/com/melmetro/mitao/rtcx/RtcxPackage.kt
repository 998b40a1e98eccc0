/*
 * Registers BeautyVideoPreviewView with React Native twice, as native module and as view manager,
 * and each call builds its own new instance from the given context.
 */
package com.melmetro.mitao.rtcx

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

/** BeautyVideoPreviewView as native module and as view manager: the two share its state. */
class RtcxPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(BeautyVideoPreviewView(reactContext))
    override fun createViewManagers(reactContext: ReactApplicationContext) = listOf(BeautyVideoPreviewView(reactContext))
}
