/*
 * Tells whether this process is the app's main process by checking that its name equals the
 * package name.
 */
package com.selbevia.mashinakg.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Функция для проверки, запущено ли приложение в главном процессе
 */
fun isMainProcess(context: Context): Boolean {
    val appPackageName = context.packageName
    val processName: String? = try {
        // Android P and later return the name directly, while older versions look for this pid
        // among the running app processes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val myPid = Process.myPid()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processInfoList = am.runningAppProcesses
            processInfoList?.firstOrNull { it.pid == myPid }?.processName
        }
    } catch (t: Throwable) {
        // Any failure gives null, which counts as not the main process.
        null
    }
    return processName == appPackageName
}
