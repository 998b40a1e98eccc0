/*
 * Shows a camera preview with face-beauty effects inside a React Native screen and connects it to
 * a TRTC room. createViewInstance builds a wrapper around an inflated TRTCVideoLayout and takes
 * the shared TRTCCloud engine. The "sign" prop or openCamera stores the credentials, and once
 * camera and microphone are granted, showPreview enters a room with custom video capture so that
 * the beauty effects apply. The slider methods scale 0–100 values down to 0–1 for the video
 * layout. Room entry and beauty-handler readiness both emit one JS event, and detaching the view
 * tears the session down.
 */
package com.melmetro.mitao.rtcx

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.melmetro.mitao.MainActivity
import com.melmetro.mitao.R
import com.melmetro.mitao.utils.LogUtil
import com.melmetro.mitao.utils.ToastUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.faceunity.nama.ui.enums.FilterEnum
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

/**
 * Serves as the view manager and also as the listener for MainActivity permission results and for
 * the video layout's beauty-handler initialization.
 */
class BeautyVideoPreviewView(var mApplicationContext:
                             ReactApplicationContext)
    : SimpleViewManager<LinearLayout>(), MainActivity.OnRequestPermissionResultListener, TRTCVideoLayout.OnFUHandlerInitializedListener {
    /**
     * These fields are static, so a second view instance overwrites videoView, mLinearLayout and
     * mTRTCCloud, and every method then acts on the most recently created view.
     */
    companion object{
        /**
         * 自定义的标识名称 用于识别是否是同一次Activity返回后的回调
         */
        private var REQ_PERMISSION_CODE = 0x1001
        const val BEAUTY_VIEW = "BeautyVideoPreview"
        const val TAG = "BeautyVideoPreviewView"
        // TRTC SDKAppID（测试环境 / 正式环境）
        private const val SDK_APP_ID_DEV = 0
        private const val SDK_APP_ID = 0
        /**
         * mSign, userId and isDev are written by setPreview or openCamera and read by showPreview,
         * so they must be set before a preview starts.
         */
        private var mSign: String = ""
        private var userId: String = ""
        private var isDev = false
        private var currentActivity:MainActivity? = null
        private var mTRTCCloud: TRTCCloud? =null
        private var mLinearLayout: LinearLayout? = null
        private var videoView: TRTCVideoLayout? = null
    }
    override fun getName(): String {
        return BEAUTY_VIEW
    }
    override fun createViewInstance(reactContext: ThemedReactContext): LinearLayout {
        // Throws if there is no current activity or it is not a MainActivity.
        currentActivity = mApplicationContext.currentActivity as MainActivity
        mLinearLayout = object : LinearLayout(reactContext) {
            // Posts a re-measure and re-layout at the wrapper's current exact size, so the
            // natively added child gets sized; it does nothing while the width or height is still
            // zero.
            override fun requestLayout() {
                super.requestLayout()
                post {
                    if (width > 0 && height > 0) {
                        measure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                        )
                        layout(left, top, right, bottom)
                    }
                }
            }
            override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                LogUtil.i(TAG,"onAttachedToWindow  FrameLayout")
            }
            // Teardown order: stop the preview, leave the room, stop the microphone, then destroy
            // the shared engine. mTRTCCloud still points at the destroyed instance until the next
            // createViewInstance replaces it.
            override fun onDetachedFromWindow() {
                super.onDetachedFromWindow()
                LogUtil.i(TAG,"onDetachedFromWindow  FrameLayout")
                videoView?.stopPreview()
                //退出房间
                mTRTCCloud?.exitRoom()
                //关闭麦克风
                mTRTCCloud?.stopLocalAudio()
                //重置TRTC
                TRTCCloud.destroySharedInstance()
            }
        }
        val mLP = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        mLinearLayout?.layoutParams = mLP
        // Inflating with a null root drops the layout_ attributes on the XML root, so the
        // wrapper's params decide the child's placement.
        val mView: LinearLayout = LayoutInflater.from(reactContext.currentActivity)
            .inflate(R.layout.layout_beauty_video_preivew, null) as LinearLayout
        videoView = mView.findViewById(R.id.trtc_video_layout)
        //这里 初始化布局
        mLinearLayout?.addView(mView)
        //初始化trtc
        mTRTCCloud = TRTCCloud.sharedInstance(reactContext)
        // Needed for onFUHandlerInitialized to be called when the video layout's beauty handler is
        // ready.
        videoView?.setOnFUHandlerInitializedListener(this)

        // Routes MainActivity's permission results to onRequestPermissionResult.
        currentActivity?.setOnRequestPermissionResultListener(this)
        return mLinearLayout!!
    }


    /**
     * Stops only the camera preview, while the room and local audio stay active.
     */
    @ReactMethod
    fun closeCameraPreview(){
        videoView?.stopPreview()
    }

    /**
     * Every update method follows this pattern: JS sends a 0–100 value that is divided by 100, so
     * 50 becomes 0.5.
     */
    @ReactMethod
    fun updateBeautyWhite(level: Float){
        videoView?.setBeautyWhite(level/100)
    }

    @ReactMethod
    fun updateBlurLevel(level: Float){
        videoView?.setBlurLevel(level/100)
    }

    @ReactMethod
    fun updateRedLevel(level: Float){
        videoView?.setRedLevel(level/100)
    }

    @ReactMethod
    fun updateBrightEye(level: Float){
        videoView?.setBrightEye(level/100)
    }

    @ReactMethod
    fun updateBeautyTeeth(level: Float){
        videoView?.setBeautyTeeth(level/100)
    }

    @ReactMethod
    fun updateEyeBigger(level: Float){
        videoView?.setEyeBigger(level/100)
    }

    @ReactMethod
    fun updateCheekThinner(level: Float){
        videoView?.setCheekThinner(level/100)
    }

    @ReactMethod
    fun updateChinLevel(level: Float){
        videoView?.setChinLevel(level/100)
    }

    @ReactMethod
    fun updateForeheadLevel(level: Float){
        videoView?.setForeheadLevel(level/100)
    }

    @ReactMethod
    fun updateThinNoseLevel(level: Float){
        videoView?.setThinNoseLevel(level/100)
    }

    @ReactMethod
    fun updateMouthShapeLevel(level: Float){
        videoView?.setMouthShapeLevel(level/100)
    }

    @ReactMethod
    fun updateRemovePouchStrength(level: Float){
        videoView?.setRemovePouchStrength(level/100)
    }

    @ReactMethod
    fun updateRemoveNasolabialFoldsStrength(level: Float){
        videoView?.setRemoveNasolabialFoldsStrength(level/100)
    }

    @ReactMethod
    fun updateCheekV(level: Float){
        videoView?.setCheekV(level/100)
    }

    @ReactMethod
    fun updateCheekSmall(level: Float){
        videoView?.setCheekSmall(level/100)
    }

    @ReactMethod
    fun updateCheekNarrow(level: Float){
        videoView?.setCheekNarrow(level/100)
    }

    @ReactMethod
    fun updateIntensitySmile(level: Float){
        videoView?.setIntensitySmile(level/100)
    }

    @ReactMethod
    fun updateIntensityCanthus(level: Float){
        videoView?.setIntensityCanthus(level/100)
    }

    @ReactMethod
    fun updateIntensityPhiltrum(level: Float){
        videoView?.setIntensityPhiltrum(level/100)
    }

    @ReactMethod
    fun updateIntensityLongNose(level: Float){
        videoView?.setIntensityLongNose(level/100)
    }

    @ReactMethod
    fun updateIntensityEyeSpace(level: Float){
        videoView?.setIntensityEyeSpace(level/100)
    }

    @ReactMethod
    fun updateIntensityEyeRotate(level: Float){
        videoView?.setIntensityEyeRotate(level/100)
    }

    @ReactMethod
    fun setFilterName(index: Int){
        // index selects from FilterEnum.getFilters(). A negative index is ignored, and an index at
        // or past the list size throws.
        val filter = FilterEnum.getFilters()
        if(index>=0){
            LogUtil.i(TAG,"Filter设置了 filter.length="+filter.size+" 索引="+index)
            videoView?.setFilter(filter[index].name)
            if(null!=videoView){
                LogUtil.i(TAG,"Filter设置了 不为null")
            }else{
                LogUtil.i(TAG,"Filter设置了 is null ~~~~~~~~~~~~~~")
            }
        }
    }

    @ReactMethod
    fun setFilterLevel(level: Float){
        LogUtil.i(TAG,"Filter设置了 值是$level")
        // Uses the same 0–100 to 0–1 scaling as the beauty sliders, so 80 becomes 0.8.
        videoView?.setFilterLevel(level/100)
    }

    @ReactMethod
    fun clearEffect(){
        videoView?.clearEffect()
    }

    @ReactMethod
    fun openCamera(sign:String){
        // Starts the preview only if both permissions are already granted; otherwise it shows a
        // toast, and no permission request is made here.
        mSign = sign
        when (checkPermission()) {
            true -> showPreview()
            false -> ToastUtil.show(mApplicationContext, "请打开相机权限")
        }
    }
    @ReactProp(name = "sign")
    fun setPreview(linearLayout: LinearLayout?, map: ReadableMap){
        // The !! throws if "sign" or "userId" is missing from the prop map.
        mSign = map.getString("sign")!!
        userId = map.getString("userId")!!
        isDev = map.getBoolean("isDev")
        LogUtil.i(TAG,"userId="+userId+",isDev="+isDev)
        //开启预览
        when (checkPermission()) {
            true -> showPreview()
            false -> ToastUtil.show(mApplicationContext, "请打开相机权限")
        }
    }

    private fun showPreview() {
        val trtcParams = TRTCCloudDef.TRTCParams()
        trtcParams.sdkAppId = if(isDev) SDK_APP_ID_DEV else SDK_APP_ID
        trtcParams.userId = userId
        trtcParams.userSig = mSign
        // The room number is the numeric user id, so "12345" gives room 12345, while a non-numeric
        // or out-of-Int-range id throws NumberFormatException.
        trtcParams.roomId = userId.toInt()
        trtcParams.streamId = ""
        mTRTCCloud?.setLocalViewFillMode(0)//填充模式

        mTRTCCloud?.enableCustomVideoCapture(true)//自定义采集 开启美颜 否则美颜无效

        videoView?.setUserId(userId)//必须设置 用于美颜
        //进入房间
        mTRTCCloud?.enterRoom(trtcParams, 0)

        //打开音频
        mTRTCCloud?.startLocalAudio()
        //设置回调
        mTRTCCloud?.setListener(object :TRTCCloudListener (){
            override fun onEnterRoom(result: Long) {
                super.onEnterRoom(result)
                // A negative result is treated as a failed entry, so no event is sent to JS.
                if (result < 0) return
                LogUtil.i(TAG,"进房成功")
                val event = Arguments.createMap()
                val eventEmitter =
                    mApplicationContext.getJSModule(RCTEventEmitter::class.java)
                // Uses the same event name as onFUHandlerInitialized, so JS gets
                // onPreviewVideoAttach for both room entry and beauty readiness. The target is the
                // tag of the most recently created wrapper.
                eventEmitter.receiveEvent(
                    mLinearLayout!!.id,
                    "onPreviewVideoAttach_Event",
                    event
                )
            }
            override fun onError(errorCode: Int, errorMsg: String?, extraInfo: Bundle?) {
                super.onError(errorCode, errorMsg, extraInfo)
                LogUtil.i(TAG,"errorCode="+errorCode+", errorMsg="+errorMsg)
                ToastUtil.show(mApplicationContext,"开启预览失败errorCode="+errorCode)
            }
        })
    }
    /**
     * Maps the native event name to the JS prop onPreviewVideoAttach. The key must match the name
     * passed to receiveEvent.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? {
        val builder = MapBuilder.builder<String, Map<String, String>>()
        builder.put(
            "onPreviewVideoAttach_Event",
            MapBuilder.of("registrationName", "onPreviewVideoAttach")
        )
        return builder.build()
    }

    /**
     * 检查相机和录音权限是否都已授予
     *
     */
    private fun checkPermission(): Boolean {
        // Runtime permissions apply only from API 23, so older versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 收集尚未授予的权限
            val array: MutableList<String> = ArrayList()
            // currentActivity!! throws if createViewInstance has not run yet.
            if (androidx.core.content.ContextCompat.checkSelfPermission(currentActivity!!,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.CAMERA)
            }
            if (androidx.core.content.ContextCompat.checkSelfPermission(currentActivity!!,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.RECORD_AUDIO)
            }

            // 还有未授予的权限
            if (array.size != 0) {
                return false
            }
            return true
        } else {
            return true
        }
    }


    /**
     * Acts only when the request code matches and grantResults is not null. It counts granted
     * entries and calls showPreview only when all are granted, so [GRANTED, DENIED] gives 1 of 2
     * and logs failure. An empty grantResults gives 0 == 0 and starts the preview.
     */
    override fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        val grantedList: MutableList<Int> = ArrayList()
        if (REQ_PERMISSION_CODE == requestCode && null != grantResults) {
            LogUtil.i(TAG,"grantResults.size="+ grantResults.size)
            for (x in grantResults) {
                LogUtil.w(TAG,"x="+x)
                if (PackageManager.PERMISSION_GRANTED == x) {
                    grantedList.add(x)
                }
            }
            LogUtil.i(TAG,"list.size="+ grantedList.size+",grantResults.size="+ grantResults.size)
            //如果申请的权限都允许了，就可以做想做的事了。
            if (grantedList.size == grantResults.size) {
                showPreview()
            } else {
                LogUtil.w(TAG, "失败了")

            }
        } else {
            LogUtil.w(TAG, "去授权相关权限")
        }
    }

    /**
     * Runs when the video layout reports its beauty handler is ready, and tells JS it can continue
     * through the same event used for room entry.
     */
    override fun onFUHandlerInitialized() {
        //通知前端 可以进行下一步操作
        val event = Arguments.createMap()
        val eventEmitter =
            mApplicationContext.getJSModule(RCTEventEmitter::class.java)
        eventEmitter.receiveEvent(
            mLinearLayout!!.id,
            "onPreviewVideoAttach_Event",
            event
        )
    }
}
