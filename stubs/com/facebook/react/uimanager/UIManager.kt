/* Stand-in for React Native's view managers (see com/facebook/react/React.kt). */
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

abstract class SimpleViewManager<T : View> : NativeModule {
    abstract fun createViewInstance(reactContext: ThemedReactContext): T
    open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null
}

/**
 * Only a ContextWrapper here, whereas React Native's ThemedReactContext extends ReactContext.
 */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ContextWrapper(base) {
    val currentActivity get() = reactApplicationContext.currentActivity
}
