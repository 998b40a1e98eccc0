/* Stand-in for React Native's bridge (see com/facebook/react/React.kt): plain maps for its native ones. */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

annotation class ReactMethod

interface NativeModule {
    fun getName(): String
}

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    val jsModules = HashMap<Class<*>, Any>()

    /**
     * An unregistered module gives null here, unlike React Native, which proxies any JS module.
     */
    fun <T> getJSModule(type: Class<T>): T = type.cast(jsModules[type])
}

open class ReadableMap : HashMap<String, Any?>() {
    fun getString(name: String) = get(name) as String?
    fun getBoolean(name: String) = get(name) as Boolean
}

class WritableMap : ReadableMap() {
    fun putString(name: String, value: String?) = put(name, value)
    fun putBoolean(name: String, value: Boolean) = put(name, value)
}

object Arguments {
    fun createMap() = WritableMap()
}
