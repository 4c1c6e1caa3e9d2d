/*
 * Sets up app-wide logging to logcat and to a disk log written on a dedicated background thread,
 * and installs the application as the default crash handler. The shared HandlerThread must be
 * started before configLogger runs, because the disk write handler takes its looper. On a crash,
 * the handler logs the throwable and schedules the launch activity to reopen two seconds later
 * through AlarmManager. It then drains the logger thread and exits the process.
 */
package com.fenletor.common

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import androidx.multidex.MultiDex
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import com.fenletor.common.log.CustomCsvFormatStrategy
import com.fenletor.common.log.CustomDiskLogStrategy
import com.fenletor.goqueuereceipt.webservice.ConfigManager
import kotlin.system.exitProcess

class GoQueueApplication : Application(), Thread.UncaughtExceptionHandler {

    companion object {
        @JvmStatic
        lateinit var appContext: Context

        /**
         * Supplies the looper for the disk write handler; it is started once in onCreate and quit
         * only in uncaughtException.
         */
        val mLoggerHandlerThread = HandlerThread("goQueueLogger")

        @JvmStatic
        fun rebuildLogger() {
            Logger.clearLogAdapters()
            configLogger()
        }

        @JvmStatic
        private fun configLogger() {
            Logger.addLogAdapter(AndroidLogAdapter())

            // The size limit passed is 1,048,576 bytes (1 MB).
            val writeHandler: Handler = CustomDiskLogStrategy.WriteHandler(mLoggerHandlerThread.looper, ConfigManager.LOCAL_LOGS_DIR, "goQueueClient", CustomDiskLogStrategy.DEFAULT_MAXIMUM_LOG_FILE_SIZE)
            val formatStrategy = CustomCsvFormatStrategy.newBuilder().logStrategy(CustomDiskLogStrategy(writeHandler)).build()
            Logger.addLogAdapter(DiskLogAdapter(formatStrategy))
        }
    }

    private val _uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Below API 21 the runtime cannot load secondary dex files by itself, so MultiDex must
        // install them before other code runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // This must come before configLogger, since HandlerThread.getLooper returns null for a
        // thread that has not started.
        mLoggerHandlerThread.start()
        configLogger()
        Thread.setDefaultUncaughtExceptionHandler(this);
        Logger.v("App has launched")
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.e(e, "CRASH LOG")
        // Restart after 2 seconds
        appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let {
            // NEW_TASK together with CLEAR_TASK relaunches into a fresh task, so no stale
            // activities remain under the restarted one.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val restartIntent = PendingIntent.getActivity(appContext, 0, it, PendingIntent.FLAG_ONE_SHOT)
            (appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, restartIntent)
            // ELAPSED_REALTIME does not wake the device; the restart is due 2000 ms after the
            // crash.
            // The logger thread writes the crash entry before the process ends.
            mLoggerHandlerThread.quitSafely()
            // Waits at most 2000 ms, so a stuck writer cannot hold the process open indefinitely.
            mLoggerHandlerThread.join(2000)
            exitProcess(2)
        }
    }
}
