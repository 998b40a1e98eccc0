/*
 * Hosts the React Native app and, as soon as it is created, asks for camera and microphone under
 * request code 0x1001. The platform's answer, for any request code, goes on to the single listener
 * set last; with none set, it reaches nobody.
 */
package com.melmetro.mitao

import android.Manifest
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    interface OnRequestPermissionResultListener {
        fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?)
    }

    private var listener: OnRequestPermissionResultListener? = null

    fun setOnRequestPermissionResultListener(listener: OnRequestPermissionResultListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), 0x1001)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        listener?.onRequestPermissionResult(requestCode, permissions, grantResults)
    }
}
