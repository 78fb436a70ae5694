/*
 * Bridges a Flutter app to Android for runtime permissions, file and folder helpers, app info,
 * screen orientation and file downloads. Dart calls arrive on the "wee_permission" method channel
 * and are dispatched by method name in onMethodCall; most answer through the Result, while
 * permission outcomes come back later as channel.invokeMethod calls from
 * onRequestPermissionsResult. Download progress and completion flow as maps over the
 * "WeePermissionDownload" event channel through downloadSink. The attached activity is held in
 * activity between the attach and detach callbacks, and every branch that dereferences it with !!
 * needs one attached. Running downloads live in downloadPool, and both places this class touches
 * it lock on the list.
 */
package com.talriren.flutter.permission.wee_permission

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.ZoneId
import java.util.Arrays
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeePermissionPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    RequestPermissionsResultListener, EventChannel.StreamHandler {
    /**
     * Request codes tie each requestPermissions call to its block in onRequestPermissionsResult;
     * the four values must stay distinct, since the callback matches on them alone.
     */
    private val STORAGE_REQUEST_CODE: Int = 1996
    private val CAMERA_REQUEST_CODE: Int = 1997
    private val MICROPHONE_REQUEST_CODE: Int = 1998
    private val NOTIFICATION_REQUEST_CODE: Int = 1999
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    /**
     * Set in the attach and reattach callbacks and cleared on both detach callbacks; the cast
     * there throws unless the host activity is a FlutterActivity.
     */
    private var activity: FlutterActivity? = null
    /**
     * Set when Dart starts listening on the download event channel; while it is null, download
     * events are dropped by the safe calls.
     */
    var downloadSink: EventSink? = null
    /**
     * Per-permission flag pairs, kept only in memory for this plugin instance: requested becomes
     * true after the first result callback for that code, and isDenied marks a denial seen without
     * a rationale; together they choose between 0 and 2 in onRequestPermissionsResult.
     */
    private var isDeniedStorage = false
    private var storageRequested = false
    private var isDeniedCamera = false
    private var cameraRequested = false
    private var isDeniedMicrophone = false
    private var microphoneRequested = false
    private var isDeniedNotification = false
    private var notificationRequested = false
    /**
     * Tasks currently downloading. It is written from an IO coroutine and from removeDownload, so
     * both lock on this list object.
     */
    var downloadPool: MutableList<DownloadTask> = mutableListOf()


    /**
     * Maps the EXIF orientation tag to degrees, e.g. ORIENTATION_ROTATE_90 gives 90. Mirrored or
     * transposed orientations, a missing tag and an unreadable file all give 0.
     */
    fun checkImageExif(photoPath: String): Int {
        val exif: ExifInterface?
        try {
            exif = ExifInterface(photoPath)
        } catch (e: IOException) {
            e.printStackTrace()
            return 0
        }

        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        // Registering as the result listener is what routes answers to the request branches back
        // into onRequestPermissionsResult.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        /// This initialization happens when the Flutter Engine is attached
        appContext = flutterPluginBinding.applicationContext
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "wee_permission")
        channel.setMethodCallHandler(this)
        // The stream handler only stores the sink; events are pushed from the downloadFile
        // callbacks.
        EventChannel(flutterPluginBinding.binaryMessenger, "WeePermissionDownload").setStreamHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        /// This cleanup happens when the Flutter Engine is detached
        channel.setMethodCallHandler(null)
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        downloadSink = events
    }

    override fun onCancel(arguments: Any?) {
    }

    /**
     * Permission request branches reply later via channel.invokeMethod from
     * onRequestPermissionsResult, not through result. RequiresApi M matches
     * Activity.requestPermissions and shouldShowRequestPermissionRationale, which need API 23.
     */
    @SuppressLint("WrongThread")
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onMethodCall(call: MethodCall, result: Result) {
        /// The callback that will be executed when Flutter calls a method on the same channel
        when (call.method) {
            "checkStoragePermission" -> {
                val storagePermission: String = if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                    Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }

                // Android 13 and later use the granular media permission instead of
                // WRITE_EXTERNAL_STORAGE.
                result.success(
                    ContextCompat.checkSelfPermission(
                        activity!!,
                        storagePermission
                    ) == PackageManager.PERMISSION_GRANTED
                )

            }
            "requestStoragePermission" -> {
                // Must match the permission chosen in checkStoragePermission, so the grant
                // requested here is the one that check reads back.
                val storagePermission: String = if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                    Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }

                // The answer arrives in onRequestPermissionsResult under STORAGE_REQUEST_CODE and
                // goes to Dart as "storagePermission".
                activity!!.requestPermissions(
                    arrayOf(storagePermission),
                    STORAGE_REQUEST_CODE
                )
            }
            "checkCameraPermission" -> result.success(
                ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            )
            "requestCameraPermission" -> activity!!.requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST_CODE
            )
            "checkNotificationPermission" -> {
                // Replies through a Dart-side call named notificationPermission with 1 or 0, not
                // through result. Below API 33 there is no runtime notification permission, so it
                // always sends 1.
                channel.invokeMethod(
                    "notificationPermission", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(
                                activity!!,
                                Manifest.permission.POST_NOTIFICATIONS
                            ) == PackageManager.PERMISSION_GRANTED
                        ) 1 else 0
                    } else {
                        1
                    }
                )
            }
            "requestNotificationPermission" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity!!.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        NOTIFICATION_REQUEST_CODE
                    )
                } else {
                    // Below API 33 this answers at once with 1, under the same method name the
                    // request callback uses, so Dart handles both paths alike.
                    channel.invokeMethod("notificationPermissionResult", 1)
                }

            }
            "checkMicrophonePermission" -> {
                result.success(
                    ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                )
            }
            "requestMicrophonePermission" -> {
                activity!!.requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    MICROPHONE_REQUEST_CODE
                )
            }
            "openAppSetting" -> {
                val i = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                // NEW_TASK lets the settings screen start as its own task; the package URI opens
                // this app's details page.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.data = Uri.fromParts("package", activity!!.packageName, null)
                activity!!.startActivity(i)
            }
            "getWorkingDir" -> {
                val flutterDirName = call.arguments as String
                // Context.getDir creates the private directory if it is absent; the returned path
                // ends with a slash.
                result.success(getInternalDir(activity!!, flutterDirName))
            }
            "openMyAppGooglePlay" -> try {
                // Tries the market: scheme first. If no app handles it, startActivity throws and
                // the catch falls back to the https store page. With no attached activity, both
                // calls are skipped.
                activity?.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appContext.packageName)
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
            } catch (e: Exception) {
                activity?.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appContext.packageName)
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
            }
            "cancelDownload" -> {
                // The argument is the url string itself; matching pool entries are cancelled and
                // dropped.
                removeDownload(call.arguments as String)
            }
            "hasFlashlight" -> {
                result.success(
                    appContext.packageManager.hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH
                    )
                )
            }
            "getCacheFolder" -> {
                // The trailing slash lets Dart append a file name directly.
                result.success("${appContext.cacheDir.absolutePath}/")
            }
            "getFileInFolder" -> {
                val path = call.arguments as String
                val dir = File(path)
                if (dir.isDirectory) {
                    val list = dir.listFiles()
                    // Sorts newest first by comparing o2 to o1: files modified at 100 and 200 come
                    // out as [200, 100]. Only names are returned, not full paths.
                    Arrays.sort(list) { o1, o2 -> o2.lastModified().compareTo(o1.lastModified()) }
                    result.success(list.map { it.name })
                } else {
                    // A missing path or a plain file yields an empty list rather than an error.
                    result.success(listOf<String>())
                }
            }
            "cleanFileInFolder" -> try {
                // Missing arguments, or a folder that cannot be listed, throw inside the try and
                // are only logged. Nothing is sent to Dart either way.
                val folder = call.argument<String>("folder")!!
                val excepts = call.argument<List<String>>("excepts")!!
                val dir = File(folder)
                val list = dir.listFiles()
                Log.e("CleanTrash", "Folder has ${list.size} files")
                // Names in excepts are kept and every other entry is deleted; File.delete leaves
                // non-empty subfolders in place.
                list.filter { !excepts.contains(it.name) }.forEach { it.delete() }
            } catch (e: Exception) {
                Log.e("Clean Folder", "Error clean folder")
                e.printStackTrace()
            }
            "cleanTypeInFolder" -> try {
                val folder = call.argument<String>("folder")!!
                val ext = call.argument<List<String>>("ext")!!
                val dir = File(folder)
                val list = dir.listFiles()
                list.filter {
                    // Matching is on the text after the last dot and is case-sensitive: "a.tar.gz"
                    // matches "gz", and a name with no dot, like "notes", is compared whole.
                    ext.contains(it.name.substringAfterLast("."))
                }.forEach { it.delete() }
            } catch (e: Exception) {
                Log.e("Clean Folder", "Error clean folder")
                e.printStackTrace()
            }
            "getTimeZone" -> {
                // ZoneId needs API 26; both branches return the region ID string of the device's
                // default zone.
                result.success(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ZoneId.systemDefault().id
                } else {
                    TimeZone.getDefault().id
                })
            }
            "checkExifImage" -> {
                val path = call.argument<String>("path")!!
                result.success(checkImageExif(path))
            }
            "getAppIcon" -> {
                val iconDrawable: Drawable = appContext.applicationInfo.loadIcon(appContext.packageManager)
                // A BitmapDrawable hands back its own bitmap; any other drawable is drawn onto a
                // new bitmap over white.
                val iconBitmap: Bitmap = iconDrawable.toBitmap()
                val stream = ByteArrayOutputStream()
                // JPEG at quality 80 has no alpha channel, which is why toBitmap paints white
                // first. The bytes reach Dart as a byte array.
                iconBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                result.success(stream.toByteArray())
            }
            "getAppName" -> {
                result.success(appContext.applicationInfo.loadLabel(appContext.packageManager).toString())
            }
            "downloadFile" -> {
                // Required argument; progress and result events are keyed by url
                val eventName = call.argument<String>("eventName")!!
                // These !! reads run on the calling thread before launch, so a missing argument
                // throws out of onMethodCall instead of inside the coroutine.
                val folder = call.argument<String>("folder")!!
                val url = call.argument<String>("url")!!
                val fileName = call.argument<String>("fileName")!!
                // GlobalScope does not tie the download to the activity or engine lifetime;
                // withContext moves the work onto the IO pool.
                GlobalScope.launch {
                    withContext(Dispatchers.IO) {
                        val newDownloadTask = DownloadTask(
                            url,
                            folder,
                            fileName,
                            {
                                // Event sink calls are made on the main thread, hence the switch
                                // back to Main for each progress value.
                                withContext(Dispatchers.Main) {
                                    downloadSink?.success(
                                        DownloadMessage(
                                            url,
                                            DownloadState.PROGRESS,
                                            it
                                        ).toMap()
                                    )
                                }
                            },
                            { isSuccess, taskUrl ->
                                withContext(Dispatchers.Main) {
                                    // DONE or ERROR is sent with progress 100.0 either way; the
                                    // event is keyed by the url captured from the call, not by
                                    // taskUrl.
                                    downloadSink?.success(
                                        DownloadMessage(
                                            url,
                                            if (isSuccess) DownloadState.DONE else DownloadState.ERROR,
                                            100.0
                                        ).toMap()
                                    )
                                }
                                // Runs after the final event is posted, removing this url's
                                // entries from the pool.
                                removeDownload(taskUrl)
                            })
                        // A task equal to one already in the pool is only logged and never
                        // started. No event is sent for it. The check and the add hold the pool's
                        // lock together, as removeDownload does, so one url starts one download.
                        if (synchronized(downloadPool) { downloadPool.contains(newDownloadTask) || !downloadPool.add(newDownloadTask) }) Log.e(
                            "WeeDownload",
                            "Has contain download task"
                        ) else {
                            newDownloadTask.download()
                        }
                    }
                }
            }
            "setOrientation" -> {
                // Unknown strings leave the orientation unchanged; FULL_SENSOR allows all four
                // rotations.
                when (call.arguments as String) {
                    "portrait" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "landscape" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    "both" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Same steps as onAttachedToActivity, restoring the activity and the listener after a
        // configuration change.
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Returns false for an empty grant array, which Android sends when the request is interrupted,
     * and for codes it does not own, so other listeners can handle them.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (grantResults.isEmpty()) return false
        // Each block sends 1 on a grant, and 0 on a denial while a rationale is still offered.
        // Without a rationale, the first callback for that code sends 2; later ones send 0 once
        // and 2 after that. E.g. denied with rationale (0), then denied without (0, isDenied set),
        // then again (2).
        if (requestCode == STORAGE_REQUEST_CODE) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) result = 1 else {
                if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                    if (storageRequested) {
                        if (!isDeniedStorage) isDeniedStorage = true else result = 2
                    } else {
                        result = 2
                        isDeniedStorage = true
                    }
                }
            }
            channel.invokeMethod("storagePermission", result)
            // The flag is set only after sending, so the first callback for this code still takes
            // the not-yet-requested path.
            storageRequested = true
            return true
        }
        // Same decision as the storage block, using the camera flags and sending cameraPermission.
        if (requestCode == CAMERA_REQUEST_CODE) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) result = 1 else {
                if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                    if (cameraRequested) {
                        if (!isDeniedCamera) isDeniedCamera = true else result = 2
                    } else {
                        result = 2
                        isDeniedCamera = true
                    }
                }
            }
            channel.invokeMethod("cameraPermission", result)
            cameraRequested = true
            return true
        }
        // Same decision as the storage block, using the microphone flags and sending
        // microphonePermission.
        if (requestCode == MICROPHONE_REQUEST_CODE) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) result = 1 else {
                if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                    if (microphoneRequested) {
                        if (!isDeniedMicrophone) isDeniedMicrophone = true else result = 2
                    } else {
                        result = 2
                        isDeniedMicrophone = true
                    }
                }
            }
            channel.invokeMethod("microphonePermission", result)
            microphoneRequested = true
            return true
        }
        // Same decision as the storage block, using the notification flags. It sends the method
        // name that requestNotificationPermission uses below API 33.
        if (requestCode == NOTIFICATION_REQUEST_CODE) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) result = 1 else {
                if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                    if (notificationRequested) {
                        if (!isDeniedNotification) isDeniedNotification = true else result = 2
                    } else {
                        result = 2
                        isDeniedNotification = true
                    }
                }
            }
            channel.invokeMethod("notificationPermissionResult", result)
            notificationRequested = true
            return true
        }
        return false
    }

    companion object {
        /**
         * Static, so it is callable without a plugin instance; MODE_PRIVATE keeps the directory
         * private to the app.
         */
        fun getInternalDir(context: Context, subFolder: String): String {
            val fileDir: String = context.getDir(subFolder, Context.MODE_PRIVATE).absolutePath
            return "${fileDir}/"
        }
    }

    /**
     * Only the first task with this url is cancelled, but every entry with that url is removed. It
     * locks the pool like the check-and-add in downloadFile, so that pair cannot interleave with
     * this removal.
     */
    fun removeDownload(url: String) {
        synchronized(downloadPool) {
            val firstDownloadTask = downloadPool.firstOrNull { it.url == url }
            firstDownloadTask?.cancel()
            downloadPool.retainAll { it.url != url }
            println("After remove ${downloadPool.size}")
        }
    }
    fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable) {
            return this.bitmap
        }
        // Uses the current bounds when they are set, else the intrinsic size.
        val bitmap: Bitmap = Bitmap.createBitmap(
            if (bounds.isEmpty) intrinsicWidth else bounds.width(),
            if (bounds.isEmpty) intrinsicHeight else bounds.height(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        // Sizes the drawable to the canvas so it fills the bitmap; this changes the drawable's own
        // bounds.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }
}
