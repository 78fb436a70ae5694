/*
 * Checks the permission plugin's answers, folder tools, EXIF reading, downloads and system
 * intents. Permission requests are answered with DartSide.answerPermission, and their results are
 * read from the calls the plugin makes back, which replies() collects. Downloads go to a local
 * HttpServer that is started before each test and stopped after it. One path serves a fixed
 * payload, one streams slowly so it can be cancelled, and one answers 404.
 */
package com.zennolio.aidraw

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.exifinterface.media.ExifInterface
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WeePermissionTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var dart: DartSide
    /**
     * Port 0 lets the system pick a free port, which download() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Holds 50,000 bytes whose values wrap every 256, so a shifted or truncated copy fails the
     * byte comparison.
     */
    private val payload = ByteArray(50_000) { it.toByte() }
    private val slowEnded = AtomicBoolean(false)

    @Before
    fun start() {
        dart = DartSide()
        server.createContext("/file") { it.sendResponseHeaders(200, payload.size.toLong()); it.responseBody.use { body -> body.write(payload) } }
        server.createContext("/slow") {
            // Sends until the client goes away, for about 30 s at most.
            it.sendResponseHeaders(200, 600_000)
            // Sends 600 writes of 1,000 bytes, 50 ms apart. Once the client closes, a write throws
            // and runCatching swallows it, so slowEnded is set either way, which
            // cancelStopsADownload waits for.
            runCatching { it.responseBody.use { body -> repeat(600) { body.write(ByteArray(1000)); body.flush(); Thread.sleep(50) } } }
            slowEnded.set(true)
        }
        // A length of -1 sends no body, so the client sees only the 404 status.
        server.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
    }

    /**
     * stop(0) closes the server at once, without waiting for open exchanges, so a slow handler
     * cannot hold up the next test.
     */
    @After
    fun stop() = server.stop(0)

    private fun replies(method: String) = dart.received.filter { it.second == method }.map { it.third }

    @Test
    fun permissionAnswersFollowTheDeniedRules() {
        val packageManager = shadowOf(dart.activity.packageManager)
        assertEquals(false, dart.call("wee_permission", "checkCameraPermission"))
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // Makes three denials with rationale true, false and false, then a grant. The expected
        // replies are 0, 0, 2 and 1 in that order.
        for (rationale in listOf(true, false, false)) {
            packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale)
            dart.call("wee_permission", "requestCameraPermission")
            dart.answerPermission(false)
        }
        dart.call("wee_permission", "requestCameraPermission")
        dart.answerPermission(true)
        assertEquals(listOf(0, 0, 2, 1), replies("cameraPermission"))
        assertEquals(true, dart.call("wee_permission", "checkCameraPermission"))

        dart.call("wee_permission", "requestMicrophonePermission")
        dart.answerPermission(false)
        // With no rationale ever set for the microphone, a single denial is expected to reply 2,
        // unlike the camera's second denial.
        assertEquals(listOf(2), replies("microphonePermission"))
        dart.call("wee_permission", "requestStoragePermission")
        // The storage request is expected to ask for READ_MEDIA_IMAGES alone.
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), shadowOf(dart.activity).lastRequestedPermission.requestedPermissions)
        dart.answerPermission(true)
        assertEquals(listOf(1), replies("storagePermission"))
        // The notification result is read from the notificationPermission call back to Dart, which
        // is expected to carry 0.
        dart.call("wee_permission", "checkNotificationPermission")
        assertEquals(listOf(0), replies("notificationPermission"))
    }

    @Test
    fun appAndDeviceFacts() {
        val icon = dart.call("wee_permission", "getAppIcon") as ByteArray
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), icon.take(2))
        // The working folder and the cache folder are both expected to end with a slash.
        assertTrue((dart.call("wee_permission", "getWorkingDir", "images") as String).endsWith("/app_images/"))
        assertEquals("${dart.activity.cacheDir.absolutePath}/", dart.call("wee_permission", "getCacheFolder"))
        assertEquals(java.util.TimeZone.getDefault().id, dart.call("wee_permission", "getTimeZone"))
        assertEquals(false, dart.call("wee_permission", "hasFlashlight"))
    }

    @Test
    fun listsAndCleansAFolder() {
        val dir = folder.root
        // Modification times of 1,000,000, 2,000,000 and 3,000,000 ms make old.png the oldest file
        // and new.txt the newest.
        listOf("old.png", "mid.tmp", "new.txt").forEachIndexed { i, name -> File(dir, name).apply { createNewFile(); setLastModified(1_000_000L * (i + 1)) } }
        // Names are listed newest first. A path to a file rather than a folder gives an empty
        // list.
        assertEquals(listOf("new.txt", "mid.tmp", "old.png"), dart.call("wee_permission", "getFileInFolder", dir.path))
        assertEquals(emptyList<String>(), dart.call("wee_permission", "getFileInFolder", File(dir, "new.txt").path))
        // First only the .tmp file is deleted; then every name not in excepts is deleted, which
        // leaves new.txt.
        dart.call("wee_permission", "cleanTypeInFolder", hashMapOf("folder" to dir.path, "ext" to arrayListOf("tmp")))
        assertEquals(setOf("old.png", "new.txt"), dir.list()!!.toSet())
        dart.call("wee_permission", "cleanFileInFolder", hashMapOf("folder" to dir.path, "excepts" to arrayListOf("new.txt")))
        assertEquals(listOf("new.txt"), dir.list()!!.toList())
    }

    @Test
    fun readsTheExifRotation() {
        // Uses EXIF orientations 6, 3 and 8, plus no tag at all. The map's values are ignored in
        // the lambda; the expected rotations are listed below.
        val rotations = mapOf("6" to 90, "3" to 180, "8" to 270, null to 0).map { (orientation, _) ->
            val file = folder.newFile()
            // A small JPEG is written first so that ExifInterface has a file to add the tag to.
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", file)
            if (orientation != null) ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation); saveAttributes() }
            dart.call("wee_permission", "checkExifImage", hashMapOf("path" to file.path))
        }
        assertEquals(listOf(90, 180, 270, 0), rotations)
        // A missing file reads as rotation 0.
        assertEquals(0, dart.call("wee_permission", "checkExifImage", hashMapOf("path" to "/none.jpg")))
    }

    private fun download(path: String): String {
        val url = "http://127.0.0.1:${server.address.port}$path"
        // fileName drops the leading slash, so "/file" is saved as "file" in the temporary folder.
        dart.call("wee_permission", "downloadFile", hashMapOf("eventName" to "d", "folder" to folder.root.path, "url" to url, "fileName" to path.drop(1)))
        return url
    }

    /**
     * Gives the states of the event calls for one URL, in arrival order.
     */
    private fun states(url: String) = replies("event").map { it as Map<*, *> }.filter { it["url"] == url }.map { it["state"] }

    @Test
    fun downloadsToDoneOrError() {
        val done = download("/file")
        // Stops as soon as the first state for this URL arrives, or after 5 s.
        dart.settle(5000) { states(done).isNotEmpty() }
        // The first state reported for the served file must be 2; the 404 path must give 3.
        assertEquals(listOf(2), states(done))
        val file = File(folder.root, "file")
        assertArrayEquals(payload, file.readBytes())
        // The download closed its file: no descriptor of this process still points at it.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { runCatching { it.canonicalFile == file.canonicalFile }.getOrDefault(false) })
        val missing = download("/missing")
        dart.settle(5000) { states(missing).isNotEmpty() }
        assertEquals(listOf(3), states(missing))
    }

    @Test
    fun cancelStopsADownload() {
        val slow = download("/slow")
        // Waits for the first event so that the download is running before it is cancelled.
        dart.settle(5000) { states(slow).isNotEmpty() }
        dart.call("wee_permission", "cancelDownload", slow)
        // The server's handler ends only when its writes fail, that is, once the client has closed
        // the connection.
        dart.settle(5000) { slowEnded.get() }
        assertTrue(slowEnded.get())
        // Leaves time for any late event, which must not be the done state 2.
        dart.settle(500)
        assertFalse(2 in states(slow))
        // The file must be shorter than the 600,000 bytes the server would send in full.
        assertTrue(File(folder.root, "slow").length() < 600_000)
    }

    @Test
    fun opensSystemScreens() {
        val activity = shadowOf(dart.activity)
        dart.call("wee_permission", "openAppSetting")
        activity.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:com.quanorel.aidraw", it.dataString)
        }
        dart.call("wee_permission", "openMyAppGooglePlay")
        assertEquals("market://details?id=com.quanorel.aidraw", activity.nextStartedActivity.dataString)

        val web = "https://play.google.com/store/apps/details?id=com.quanorel.aidraw"
        // With checkActivities on, Robolectric throws for an intent that no activity resolves. The
        // market link therefore fails, and the test expects the web link, which the next line
        // makes resolvable.
        shadowOf(dart.activity.application).checkActivities(true)
        shadowOf(dart.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        dart.call("wee_permission", "openMyAppGooglePlay")
        assertEquals(web, activity.nextStartedActivity.dataString)

        dart.call("wee_permission", "setOrientation", "landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dart.activity.requestedOrientation)
        // An unknown orientation name is only checked not to switch the activity to portrait.
        dart.call("wee_permission", "setOrientation", "sideways")
        assertFalse(dart.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }
}
