package com.zennolio.aidraw

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Collections

/**
 * The Dart side of the app, as the Flutter engine would run it: it starts MainActivity, listens to
 * every event channel, sends method calls and keeps the replies, the calls the plugins make back and
 * the events, each as a line that `onLine` also gets.
 */
class DartSide(private val onLine: ((String) -> Unit)? = null) {
    /**
     * setupActivity brings the activity through creation, so the engine and its plugins exist
     * before the messenger is read.
     */
    val activity: MainActivity = Robolectric.setupActivity(MainActivity::class.java)
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    /**
     * Synchronized because plugins can send from other threads while settle reads its size.
     */
    val received: MutableList<Triple<String, String, Any?>> = Collections.synchronizedList(ArrayList())
    /**
     * Each created view gets the next id, starting at 0.
     */
    private var viewId = 0

    init {
        // Set before listening, so events sent as soon as a stream is listened to are recorded
        // too.
        messenger.dart = { channel, method, value ->
            received.add(Triple(channel, method, value))
            onLine?.invoke("$channel $method ${show(value)}")
        }
        // Listens to every registered stream, so each event channel starts sending at once.
        messenger.streams.keys.forEach { messenger.listen(it) }
    }

    /**
     * Sends a method call and runs the main looper until its work has settled, but no longer than a
     * second, as events may go on arriving; gives the reply.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        val sent = System.currentTimeMillis()
        // Stays NO_REPLY if the handler has not answered by the time settle returns.
        var reply: Any? = NO_REPLY
        messenger.send(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun notImplemented() {
                reply = NOT_IMPLEMENTED
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "(error $errorCode: $errorMessage)"
            }
        })
        // Stops after 300 ms with nothing new, or 1 s after sending, whichever comes first; a
        // later reply is not returned.
        settle { System.currentTimeMillis() - sent >= 1000 }
        return reply
    }

    /** Runs the main looper until nothing new has arrived for quietMillis, or until done() holds. */
    fun settle(quietMillis: Long = 300, done: () -> Boolean = { false }) {
        // -1 differs from any size, so the first pass always resets the quiet timer.
        var seen = -1
        var quietSince = System.currentTimeMillis()
        while (!done() && System.currentTimeMillis() - quietSince < quietMillis) {
            // Runs work posted to the main looper; under Robolectric it would not run otherwise.
            shadowOf(Looper.getMainLooper()).idle()
            if (received.size != seen) {
                seen = received.size
                quietSince = System.currentTimeMillis()
            }
            // Gives background threads time to post before the next idle.
            Thread.sleep(10)
        }
    }

    /** Answers the last permission request as the user would. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Granting on the application too makes later permission checks see the grant.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        val results = IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 }
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        settle()
    }

    /** Creates a platform view as Flutter's AndroidView does. */
    fun createView(viewType: String, args: Any?): View {
        val factory = activity.flutterEngine.platformViewsController.registry.factories.getValue(viewType)
        // getValue throws if no factory is registered for viewType.
        return factory.create(activity, viewId++, args).getView()
    }

    companion object {
        const val NO_REPLY = "(no reply)"
        const val NOT_IMPLEMENTED = "(notImplemented)"

        /** JSON as Flutter's codec gives it: Integer, Double, HashMap, ArrayList; "@PATH" is that file's bytes. */
        fun decode(json: JsonElement): Any? = when {
            json.isJsonNull -> null
            json.isJsonObject -> json.asJsonObject.entrySet().associateTo(HashMap()) { it.key to decode(it.value) }
            json.isJsonArray -> json.asJsonArray.mapTo(ArrayList()) { decode(it) }
            json.asJsonPrimitive.isBoolean -> json.asBoolean
            // Numbers with a point or exponent become Double, others Int: 3 gives 3, 1e2 gives
            // 100.0; an integer beyond Int range throws.
            json.asJsonPrimitive.isNumber -> json.asString.let { if (it.any { c -> c in ".eE" }) it.toDouble() else it.toInt() }
            // "@/tmp/a.png" gives the bytes of /tmp/a.png.
            json.asString.startsWith("@") -> File(json.asString.substring(1)).readBytes()
            else -> json.asString
        }

        /**
         * Numbers saved byte replies so each gets its own file; it is not reset while the JVM
         * runs.
         */
        private var saved = 0

        /** A value as printed; bytes are saved to target/replies/reply-N.bin, whose path and size are shown. */
        fun show(value: Any?): String = when (value) {
            is ByteArray -> File("target/replies/reply-${++saved}.bin").also { it.parentFile.mkdirs(); it.writeBytes(value) }
                .let { "bytes ${value.size} saved to ${it.path}" }
            is String -> "\"$value\""
            else -> value.toString()
        }

        /** The texts a view shows. */
        fun texts(view: View): List<String> = when {
            // Views that are not VISIBLE, INVISIBLE included, add no text, and neither do their
            // children.
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

/** The start command: reads lines from standard input and prints what the Dart side gets back. */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
class Start {
    @org.junit.Test
    fun run() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val dart = DartSide { println("<- $it") }
        for (line in generateSequence(::readLine)) {
            // limit 3 keeps the JSON argument whole even when it holds spaces: `ch m {"a": 1}`
            // gives ch, m and the JSON.
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            println("> ${line.trim()}")
            when {
                // Blank lines and lines starting with # are echoed but not run.
                words[0].isEmpty() || words[0].startsWith("#") -> continue
                // "wait 1.5" runs the looper for 1.5 s; the quiet limit is unbounded, so only the
                // deadline stops it.
                words[0] == "wait" -> (System.currentTimeMillis() + words[1].toDouble().times(1000).toLong())
                    .let { end -> dart.settle(Long.MAX_VALUE) { System.currentTimeMillis() >= end } }
                words[0] == "grant" || words[0] == "deny" -> dart.answerPermission(words[0] == "grant")
                words[0] == "view" -> {
                    val args = words.getOrNull(2)?.let { DartSide.decode(JsonParser.parseString(it)) }
                    println("view shows ${DartSide.texts(dart.createView(words[1], args))}")
                    dart.settle()
                }
                else -> {
                    val args = words.getOrNull(2)?.let { DartSide.decode(JsonParser.parseString(it)) }
                    println("reply ${DartSide.show(dart.call(words[0], words[1], args))}")
                }
            }
            // Prints and drains every activity the plugins started during this command.
            while (true) {
                val started = shadowOf(dart.activity).nextStartedActivity ?: break
                println("started $started")
            }
        }
    }
}
