/*
 * Stand-in for Tencent's TRTC SDK, a video cloud that is not served: it keeps and logs its calls'
 * state, and answers enterRoom on the main thread once the call has returned, as the cloud does.
 */
package com.tencent.trtc

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

class TRTCCloud private constructor() {
    companion object {
        const val ERR_ENTER_ROOM_PARAM = -1
        private var instance: TRTCCloud? = null

        fun sharedInstance(context: Context) = instance ?: TRTCCloud().also { instance = it }
        fun destroySharedInstance() { log("destroySharedInstance"); instance = null }
        private fun log(call: String) = Log.i("TRTCCloud", call)
    }

    private var listener: TRTCCloudListener? = null
    var room: TRTCCloudDef.TRTCParams? = null; private set
    var localAudio = false; private set
    var customCapture = false; private set
    var framesSent = 0; private set

    fun setListener(listener: TRTCCloudListener?) { log("setListener"); this.listener = listener }
    /**
     * Only logs, unlike TRTC, which sets how the local preview fills its view.
     */
    fun setLocalViewFillMode(mode: Int) = log("setLocalViewFillMode $mode")
    fun enableCustomVideoCapture(enable: Boolean) { log("enableCustomVideoCapture $enable"); customCapture = enable }
    /**
     * Clears the room at once with no callback, unlike TRTC, which reports onExitRoom to the
     * listener later.
     */
    fun exitRoom() { log("exitRoom"); room = null }
    fun startLocalAudio() { log("startLocalAudio"); localAudio = true }
    fun stopLocalAudio() { log("stopLocalAudio"); localAudio = false }

    fun enterRoom(params: TRTCCloudDef.TRTCParams, scene: Int) {
        log("enterRoom room=${params.roomId} user=${params.userId} app=${params.sdkAppId} scene=$scene")
        val start = SystemClock.elapsedRealtime()
        Handler(Looper.getMainLooper()).post {
            // The sdkAppId is not checked here, unlike TRTC, which refuses an invalid one.
            if (params.userId.isNotEmpty() && params.userSig.isNotEmpty() && params.roomId > 0) {
                room = params
                listener?.onEnterRoom(SystemClock.elapsedRealtime() - start)
            } else listener?.run { onError(ERR_ENTER_ROOM_PARAM, "userId, userSig and roomId are required", null); onEnterRoom(ERR_ENTER_ROOM_PARAM.toLong()) }
        }
    }

    /** Takes a frame only in a room with custom capture on. */
    fun sendCustomVideoData(frame: TRTCCloudDef.TRTCVideoFrame) {
        val taken = room != null && customCapture
        log("sendCustomVideoData ${frame.width}x${frame.height}, ${frame.data?.size} bytes, taken=$taken")
        if (taken) framesSent++
    }
}

class TRTCCloudDef {
    class TRTCParams {
        var sdkAppId = 0
        var userId = ""
        var userSig = ""
        var roomId = 0
        var streamId = ""
    }

    class TRTCVideoFrame {
        var data: ByteArray? = null
        var width = 0
        var height = 0
    }
}

abstract class TRTCCloudListener {
    open fun onEnterRoom(result: Long) {}
    open fun onError(errorCode: Int, errorMsg: String?, extraInfo: Bundle?) {}
}
