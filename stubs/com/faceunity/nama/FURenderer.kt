/*
 * Stand-in for FaceUnity's beauty renderer, an engine that is not served: bound to the thread it
 * starts on, it holds and logs the beauty and filter settings and returns each frame unchanged.
 */
package com.faceunity.nama

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class FURenderer {
    val settings = ConcurrentHashMap<String, Any>()
    private var thread: Thread? = null

    fun start() { thread = Thread.currentThread(); Log.i("FURenderer", "start $settings") }
    fun set(name: String, value: Any) { Log.i("FURenderer", "$name=$value"); settings[name] = value }
    fun clear() { Log.i("FURenderer", "clear"); settings.clear() }

    fun render(frame: ByteArray): ByteArray {
        check(thread == Thread.currentThread())
        Log.i("FURenderer", "render ${frame.size} bytes with $settings")
        return frame
    }

    fun release() {
        check(thread == Thread.currentThread())
        thread = null
        Log.i("FURenderer", "release")
    }
}
