/*
 * Builds MainActivity, takes the sole view manager and native module from MainApplication's
 * packages, creates the view and installs an event emitter that records what the view sends. Props
 * and module methods are found by their ReactProp and ReactMethod annotations, so tests use the
 * names JS uses.
 */
package com.melmetro.mitao

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.widget.LinearLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.melmetro.mitao.rtcx.TRTCVideoLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** React Native's part, as its host plays it: MainActivity, MainApplication's packages, one preview view. */
class PreviewHost {
    /**
     * setup runs onCreate, so the permission request exists before anything else.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val events = ArrayList<String>()
    /**
     * currentActivity is set so the module and view can reach MainActivity through the context.
     */
    private val context = ReactApplicationContext(activity.application).apply { currentActivity = activity }
    private val packages = (activity.application as MainApplication).reactNativeHost.getPackages()
    /**
     * single throws unless the packages give exactly one manager, and likewise one module below;
     * they are separate objects.
     */
    val manager = packages.flatMap { it.createViewManagers(context) }.single()
    private val module = packages.flatMap { it.createNativeModules(context) }.single()
    val view = manager.createViewInstance(ThemedReactContext(context, activity)) as LinearLayout
    val videoLayout: TRTCVideoLayout = view.findViewById(R.id.trtc_video_layout)!!

    init {
        // Maps each exported event name to a map holding its registrationName.
        val eventTypes = manager.getExportedCustomDirectEventTypeConstants()!!
        context.jsModules[RCTEventEmitter::class.java] = object : RCTEventEmitter {
            override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
                // An event the manager did not export fails the cast here.
                events += "${(eventTypes[eventName] as Map<*, *>)["registrationName"]} on view $targetTag"
                println("JS event: ${events.last()}")
            }
        }
        view.id = 7
        activity.setContentView(view)
    }

    fun setSign(sign: String, userId: String, isDev: Boolean = false) {
        val map = Arguments.createMap().apply { putString("sign", sign); putString("userId", userId); putBoolean("isDev", isDev) }
        // Calls the one setter annotated @ReactProp("sign") with the view and the map, as React
        // Native does when the prop changes.
        manager.javaClass.methods.single { it.getAnnotation(ReactProp::class.java)?.name == "sign" }.invoke(manager, view, map)
    }

    fun start(sign: String = "s1", userId: String = "1001", isDev: Boolean = false, grant: Boolean = true) {
        setSign(sign, userId, isDev)
        answerPermissions(grant)
        settle()
    }

    /**
     * Defaults to the code of the last request made, so a test can pass another.
     */
    fun answerPermissions(grant: Boolean, requestCode: Int = shadowOf(activity).lastRequestedPermission.requestCode) {
        if (grant) shadowOf(activity.application).grantPermissions(CAMERA, RECORD_AUDIO)
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        val result = if (grant) 0 else -1
        activity.onRequestPermissionsResult(requestCode, arrayOf(CAMERA, RECORD_AUDIO), intArrayOf(result, result))
    }

    fun call(name: String, argument: String? = null) {
        val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        // Converted by parameter type: "50" becomes 50f for Float and 50 for Int. Other types get
        // the string, or null, and a number parameter with no argument throws.
        val args = method.parameterTypes.map { if (it == Float::class.java) argument!!.toFloat() else if (it == Int::class.java) argument!!.toInt() else argument }
        method.invoke(module, *args.toTypedArray())
    }

    fun frame(data: ByteArray) = videoLayout.camera?.let { shadowOf(it).invokePreviewCallback(data) }

    /** Runs the main looper and the FU handler dry. */
    fun settle() = repeat(3) { ShadowLooper.getAllLoopers().filter { it.thread.isAlive }.forEach { shadowOf(it).idle() } }
}
