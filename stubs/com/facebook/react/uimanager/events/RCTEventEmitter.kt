/* Stand-in for React Native's event emitter JS module (see com/facebook/react/React.kt). */
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

interface RCTEventEmitter {
    fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?)
}
