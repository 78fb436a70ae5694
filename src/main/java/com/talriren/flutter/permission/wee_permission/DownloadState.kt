package com.talriren.flutter.permission.wee_permission

/**
 * The integer codes are what leave the process, so renumbering them changes what receivers see.
 */
enum class DownloadState(val state: Int) {
    PROGRESS(1), //下载中
    DONE(2), //下载完毕
    ERROR(3) //下载异常
}
