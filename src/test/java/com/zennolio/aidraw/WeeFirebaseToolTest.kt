/*
 * Checks the Firebase tool plugin in two ways: events must appear as FirebaseAnalytics log lines,
 * and remote-setting defaults must read back by type.
 */
package com.zennolio.aidraw

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WeeFirebaseToolTest {
    @Test
    fun logsEventsWithTypedData() {
        val dart = DartSide()
        assertNull(dart.call("wee_firebase_tool", "logFirebaseEvent", "opened"))
        val data = hashMapOf("s" to "x", "i" to 3, "f" to 1.5f, "d" to 2.5, "b" to true, "l" to 7L, "list" to arrayListOf(1))
        assertNull(dart.call("wee_firebase_tool", "logFirebaseEventWithData", hashMapOf("event" to "drawn", "data" to data)))
        // An event without data logs as {}. The logged data is expected with its keys sorted and
        // without the Long "l" or the list.
        assertEquals(listOf("event opened {}", "event drawn {b=true, d=2.5, f=1.5, i=3, s=x}"),
            ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })
    }

    @Test
    fun readsRemoteSettings() {
        val dart = DartSide()
        assertNull(dart.call("wee_firebase_tool", "setDefaultRemoteSetting", hashMapOf("a" to true, "b" to 1.5, "c" to "x")))
        val read = listOf("getBool" to "a", "getDouble" to "b", "getString" to "c").map { (method, key) -> dart.call("wee_firebase_tool", method, key) }
        assertEquals(listOf(true, 1.5, "x"), read)
        val missing = listOf("getBool", "getDouble", "getString").map { dart.call("wee_firebase_tool", it, "missing") }
        // Keys with no default give false, 0.0 and the empty string.
        assertEquals(listOf(false, 0.0, ""), missing)
    }
}
