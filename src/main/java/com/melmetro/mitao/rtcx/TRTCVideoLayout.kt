/*
 * setUserId opens the front camera, or camera 0 if none faces front, and posts each preview frame
 * to a dedicated HandlerThread. That thread renders the frame through FURenderer and passes it to
 * sendCustomVideoData. Renderer start, every render and the release are all posted to that one
 * thread, so they run in that order. stopPreview undoes setUserId so a later call starts afresh.
 */
package com.melmetro.mitao.rtcx

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.faceunity.nama.FURenderer
import com.melmetro.mitao.utils.LogUtil
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef

/** The front camera's frames, rendered on the FU handler's thread, go to TRTC as custom capture. */
class TRTCVideoLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface OnFUHandlerInitializedListener {
        fun onFUHandlerInitialized()
    }

    /**
     * One renderer for the layout's whole life, reused across restarts; internal so tests can read
     * its settings.
     */
    internal val renderer = FURenderer()
    private var listener: OnFUHandlerInitializedListener? = null
    internal var camera: Camera? = null
    private var fuThread: HandlerThread? = null

    fun setOnFUHandlerInitializedListener(listener: OnFUHandlerInitializedListener) {
        this.listener = listener
    }

    /**
     * The userId is only logged. While a camera is open the call does nothing, so a repeat opens
     * no second camera or thread.
     */
    fun setUserId(userId: String) {
        LogUtil.i("TRTCVideoLayout", "setUserId $userId")
        if (camera != null) return
        val thread = HandlerThread("FU").apply { start() }
        val fuHandler = Handler(thread.looper)
        val trtcCloud = TRTCCloud.sharedInstance(context)
        // Queued first, so start runs ahead of any render queued later on the same thread; the
        // listener is then called back on the main thread.
        fuHandler.post {
            renderer.start()
            Handler(Looper.getMainLooper()).post { listener?.onFUHandlerInitialized() }
        }
        // A back camera at 0 and a front one at 1 gives 1; with no front camera this is null and
        // camera 0 opens.
        val front = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.CameraInfo().apply { Camera.getCameraInfo(it, this) }.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        }
        camera = Camera.open(front ?: 0).apply {
            val size = parameters.previewSize
            setPreviewTexture(SurfaceTexture(0))
            // Frames are only queued here; rendering and sending happen on the FU thread, in
            // arrival order.
            setPreviewCallback { data, _ ->
                fuHandler.post {
                    trtcCloud.sendCustomVideoData(TRTCCloudDef.TRTCVideoFrame().apply {
                        this.data = renderer.render(data)
                        width = size.width
                        height = size.height
                    })
                }
            }
            startPreview()
        }
        fuThread = thread
    }

    fun stopPreview() {
        // Clearing the callback first stops new frames being queued; frames already queued still
        // render before the release below.
        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
        camera = null
        // The release is queued behind pending frames, quitSafely drains the queue and join waits,
        // so the renderer is released before this returns.
        fuThread?.apply { Handler(looper).post { renderer.release() }; quitSafely(); join() }
        fuThread = null
    }

    fun setBeautyWhite(level: Float) = set("beautyWhite", level)
    fun setBlurLevel(level: Float) = set("blurLevel", level)
    fun setRedLevel(level: Float) = set("redLevel", level)
    fun setBrightEye(level: Float) = set("brightEye", level)
    fun setBeautyTeeth(level: Float) = set("beautyTeeth", level)
    fun setEyeBigger(level: Float) = set("eyeBigger", level)
    fun setCheekThinner(level: Float) = set("cheekThinner", level)
    fun setChinLevel(level: Float) = set("chinLevel", level)
    fun setForeheadLevel(level: Float) = set("foreheadLevel", level)
    fun setThinNoseLevel(level: Float) = set("thinNoseLevel", level)
    fun setMouthShapeLevel(level: Float) = set("mouthShapeLevel", level)
    fun setRemovePouchStrength(level: Float) = set("removePouchStrength", level)
    fun setRemoveNasolabialFoldsStrength(level: Float) = set("removeNasolabialFoldsStrength", level)
    fun setCheekV(level: Float) = set("cheekV", level)
    fun setCheekSmall(level: Float) = set("cheekSmall", level)
    fun setCheekNarrow(level: Float) = set("cheekNarrow", level)
    fun setIntensitySmile(level: Float) = set("intensitySmile", level)
    fun setIntensityCanthus(level: Float) = set("intensityCanthus", level)
    fun setIntensityPhiltrum(level: Float) = set("intensityPhiltrum", level)
    fun setIntensityLongNose(level: Float) = set("intensityLongNose", level)
    fun setIntensityEyeSpace(level: Float) = set("intensityEyeSpace", level)
    fun setIntensityEyeRotate(level: Float) = set("intensityEyeRotate", level)
    fun setFilter(name: String) = set("filter", name)
    fun setFilterLevel(level: Float) = set("filterLevel", level)
    fun clearEffect() = renderer.clear()

    /**
     * All setters and clearEffect act on the renderer from the caller's thread, not through the FU
     * handler.
     */
    private fun set(name: String, value: Any) = renderer.set(name, value)
}
