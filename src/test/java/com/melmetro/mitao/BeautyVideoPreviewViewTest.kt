/*
 * Drives BeautyVideoPreviewView through a fresh PreviewHost per test, then reads what it left in
 * the shared TRTCCloud, in the renderer settings, in the permission request, in toasts and in JS
 * events. Work the view posts runs only inside settle. The shared TRTCCloud is static, so every
 * test ends by detaching the view, which the tests expect to destroy that instance.
 */
package com.melmetro.mitao

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.view.ViewGroup
import com.faceunity.nama.ui.enums.FilterEnum
import com.melmetro.mitao.rtcx.BeautyVideoPreviewView
import com.tencent.trtc.TRTCCloud
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** One test a job of ../shared/JOBS.md, then the branches they rest on. */
@RunWith(RobolectricTestRunner::class)
class BeautyVideoPreviewViewTest {
    private val host = PreviewHost()
    /**
     * Re-reads the shared instance on each use, so after teardown it gives the new one.
     */
    private val trtcCloud get() = TRTCCloud.sharedInstance(host.activity)
    private val settings get() = host.videoLayout.renderer.settings

    /**
     * Also called mid-test by leavingWindowTearsDown; settle runs the work the detach posts.
     */
    @After
    fun leaveWindow() {
        (host.view.parent as? ViewGroup)?.removeView(host.view)
        host.settle()
    }

    @Test
    fun appStartRegistersViewAndAsksForPermissions() {
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(0x1001, request.requestCode)
        assertEquals(2, request.requestedPermissions.size)
        assertTrue(host.manager is BeautyVideoPreviewView)
    }

    @Test
    fun signPropWithPermissionsEntersRoomAndSendsRenderedFrames() {
        // Granted before the prop, so no permission answer is needed to enter the room.
        shadowOf(host.activity.application).grantPermissions(CAMERA, RECORD_AUDIO)
        host.setSign("s1", "1001")
        host.settle()
        host.frame(ByteArray(12))
        host.settle()
        val room = trtcCloud.room!!
        // Room id 1001 is the userId read as a number; the userId and the sig pass through as
        // given.
        assertEquals(listOf(1001, "1001", "s1"), listOf(room.roomId, room.userId, room.userSig))
        assertTrue(trtcCloud.customCapture && trtcCloud.localAudio)
        assertEquals(1, trtcCloud.framesSent)
        // 7 is the id PreviewHost gives the view; the name comes from the manager's exported event
        // constants.
        assertTrue("onPreviewVideoAttach on view 7" in host.events)
    }

    @Test
    fun signPropWithoutPermissionsShowsToast() {
        host.setSign("s1", "1001")
        assertEquals("请打开相机权限", ShadowToast.getTextOfLatestToast())
        assertNull(host.videoLayout.camera)
    }

    @Test
    fun openCameraEntersRoomWithNewSign() {
        host.start()
        host.call("openCamera", "s2")
        host.settle()
        assertEquals("s2", trtcCloud.room!!.userSig)
    }

    @Test
    fun permissionGrantStartsPreview() {
        host.start()
        assertNotNull(trtcCloud.room)
        assertTrue(shadowOf(host.videoLayout.camera).isPreviewing)
    }

    @Test
    fun permissionDenialOrOtherCodeStartsNothing() {
        host.setSign("s1", "1001")
        host.answerPermissions(false)
        // This answer does grant the app both permissions, so the test relies on the view ignoring
        // request code 0x1002.
        host.answerPermissions(true, requestCode = 0x1002)
        host.settle()
        assertNull(host.videoLayout.camera)
        assertNull(trtcCloud.room)
    }

    @Test
    fun rendererReadySendsOnPreviewVideoAttach() {
        host.start(sign = "")
        // The renderer starts even though entering the room fails, so the attach event is the only
        // one.
        assertEquals(listOf("onPreviewVideoAttach on view 7"), host.events)
    }

    @Test
    fun emptySignShowsRoomError() {
        host.start(sign = "")
        // The empty sig is refused when enterRoom's posted check runs on the main looper, and that
        // error code reaches the toast.
        assertEquals("开启预览失败errorCode=${TRTCCloud.ERR_ENTER_ROOM_PARAM}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun beautyLevelsReachRendererScaled() {
        // Every update method is called with 50. Each must arrive as 0.5, under 22 distinct keys,
        // one for each level setter of TRTCVideoLayout.
        BeautyVideoPreviewView::class.java.methods.filter { it.name.startsWith("update") }.forEach { host.call(it.name, "50") }
        assertEquals(22, settings.size)
        assertTrue(settings.values.all { it == 0.5f })
    }

    @Test
    fun filterNameAndLevelReachRenderer() {
        host.call("setFilterName", "2")
        host.call("setFilterLevel", "30")
        // Index 2 selects the third FilterEnum entry by name; level 30 becomes 0.3.
        assertEquals(FilterEnum.getFilters()[2].name, settings["filter"])
        assertEquals(0.3f, settings["filterLevel"])
    }

    @Test
    fun negativeFilterIndexIsIgnored() {
        host.call("setFilterName", "-1")
        assertFalse(settings.containsKey("filter"))
    }

    @Test
    fun clearEffectResetsEverySetting() {
        host.call("updateBeautyWhite", "50")
        host.call("setFilterName", "1")
        host.call("clearEffect")
        assertTrue(settings.isEmpty())
    }

    @Test
    fun closeCameraPreviewReleasesCameraAndOpenCameraRestarts() {
        host.start()
        val camera = host.videoLayout.camera
        host.call("closeCameraPreview")
        // The old camera's callback was cleared, so a frame pushed into it now sends nothing.
        shadowOf(camera).invokePreviewCallback(ByteArray(12))
        host.settle()
        assertTrue(shadowOf(camera).isReleased)
        assertEquals(0, trtcCloud.framesSent)
        host.call("openCamera", "s1")
        assertTrue(shadowOf(host.videoLayout.camera).isPreviewing)
    }

    @Test
    fun leavingWindowTearsDown() {
        host.start()
        val used = trtcCloud
        leaveWindow()
        assertNull(used.room)
        assertFalse(used.localAudio)
        assertNull(host.videoLayout.camera)
        assertNotSame(used, trtcCloud)
    }
}
