/*
 * Runs the app once, configured by system properties: sign, userId, isDev (read as false when
 * missing), grant (any value but "false" grants) and calls. It then pushes one frame, settles and
 * prints every toast shown, with logs sent to standard output.
 */
package com.melmetro.mitao

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** The start (README.md): plays React Native's part once. */
@RunWith(RobolectricTestRunner::class)
class PreviewExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = PreviewHost()
        host.start(System.getProperty("sign", "s1"), System.getProperty("userId", "1001"), System.getProperty("isDev").toBoolean(), System.getProperty("grant") != "false")
        // A comma-separated list, each entry a method name and an optional argument, e.g.
        // "updateBeautyWhite 50,clearEffect"; blank entries are skipped.
        System.getProperty("calls", "").split(",").filter { it.isNotBlank() }.forEach {
            val call = it.trim().split(" ", limit = 2)
            host.call(call[0], call.getOrNull(1))
        }
        host.frame(ByteArray(460800))
        host.settle()
        shadowOf(host.activity.application).shownToasts.forEach {
            println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text"))
        }
    }
}
