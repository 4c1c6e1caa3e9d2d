/*
 * Turns each logger call into one comma-separated record, passes it to a LogStrategy, and
 * broadcasts it locally so a screen can show it. The record holds the epoch millis, the formatted
 * date, the level name, the thread, the calling file and line, the calling class and method, an
 * optional tag, and the message. Line breaks in the message become "<br>" so one call always
 * yields one line. The Builder fills in defaults: a millisecond date pattern, and a disk strategy
 * whose writes run on the application's logger handler thread.
 */
package com.fenletor.common.log

import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.DiskLogStrategy
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import com.orhanobut.logger.Logger
import com.fenletor.common.GoQueueApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CustomCsvFormatStrategy private constructor(private val dateFormat : SimpleDateFormat, private val logStrategy : LogStrategy) : FormatStrategy {

    override fun log(priority: Int, onceOnlyTag: String?, message: String) {
        // Keeps each record on a single CSV line, so a message "a" + NEW_LINE + "b" is written as
        // "a<br>b".
        val newMessage : String = if (message.contains(NEW_LINE)) {
            message.replace(NEW_LINE.toRegex(), NEW_LINE_REPLACEMENT)
        } else {
            message
        }

        // One Date feeds both the epoch column and the formatted column, so the two always match.
        val date = Date()
        val finalMessage = StringBuilder()

        finalMessage.append(date.time.toString())
            .append(SEPARATOR)
            .append(dateFormat.format(date))
            .append(SEPARATOR)
            .append(logLevel(priority))

        // Finding Caller
        val thread = Thread.currentThread()
        val stackTrace = thread.stackTrace
        // The caller is the frame just after the first Logger frame: if Logger sits at index 5,
        // stackTrace[6] is reported.
        var stackOffset = -1
        var index = 0
        val len = stackTrace.size
        for (i in 0 until len) {
            val e = stackTrace[i]
            if (e.className == Logger::class.java.getName()) {
                stackOffset = index + 1
                break
            }
            index++
        }
        val caller = stackTrace[stackOffset]

        // Log
        finalMessage.append(SEPARATOR)
            .append("[" + thread.name + ":" + thread.id + "]")
            .append(SEPARATOR)
            .append("[" + caller.fileName + ":" + caller.lineNumber + "]")
            .append(SEPARATOR)
            .append("[" + caller.className + "." + caller.methodName + "]")
        // The tag column appears only when a tag is given, so tagged rows have one more column
        // than untagged ones.
        if (onceOnlyTag != null) {
            finalMessage.append(SEPARATOR)
                .append(onceOnlyTag)
        }
        // Each record ends with NEW_LINE, so the strategy always receives whole lines.
        finalMessage.append(SEPARATOR)
            .append(newMessage)
            .append(NEW_LINE)
        logStrategy.log(priority, onceOnlyTag, finalMessage.toString())

        // Send intent to update UI
        val intent = Intent(BROADCAST_EVENT_NAME)
            .putExtra(BROADCAST_MESSAGE_KEY, finalMessage.toString())
            .putExtra(BROADCAST_LOG_LEVEL_KEY, priority)
        // The broadcast carries the exact written text plus the raw priority, under the "logged"
        // action and the keys defined in the companion object.
        LocalBroadcastManager.getInstance(GoQueueApplication.appContext).sendBroadcast(intent)
    }

    /**
     * Maps android.util.Log priorities to their names; any other int becomes "UNKNOWN".
     */
    private fun logLevel(value: Int): String {
        return when (value) {
            Log.VERBOSE -> LOGGER_VERBOSE_STRING
            Log.DEBUG -> LOGGER_DEBUG_STRING
            Log.INFO -> LOGGER_INFO_STRING
            Log.WARN -> LOGGER_WARN_STRING
            Log.ERROR -> LOGGER_ERROR_STRING
            Log.ASSERT -> LOGGER_ASSERT_STRING
            else -> "UNKNOWN"
        }
    }

    /**
     * The flags record which values were set, so build creates defaults only for the missing ones;
     * setters return the builder for chaining.
     */
    class Builder internal constructor() {
        private lateinit var mDateFormat : SimpleDateFormat
        private lateinit var mLogStrategy : LogStrategy
        private var mDidSetDateFormat = false
        private var mDidSetLogStrategy = false

        fun dateFormat(dateFormat : SimpleDateFormat) : Builder {
            this.mDateFormat = dateFormat
            this.mDidSetDateFormat = true
            return this
        }

        fun logStrategy(logStrategy : LogStrategy) : Builder {
            this.mLogStrategy = logStrategy
            this.mDidSetLogStrategy = true
            return this
        }

        fun build() : CustomCsvFormatStrategy {
            // The default pattern has millisecond precision and uses the device's default locale.
            if (!mDidSetDateFormat) mDateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
            if (!mDidSetLogStrategy) {
                // The default location is the external storage root plus goQueue/logger, and
                // "goQueue" becomes the file prefix.
                val diskPath = Environment.getExternalStorageDirectory().absolutePath + File.separatorChar + "goQueue" + File.separatorChar + "logger"
                // The handler uses the logger thread's looper, so disk writes leave the logging
                // thread; that HandlerThread must already be started for its looper to exist.
                val handler = CustomDiskLogStrategy.WriteHandler(
                    GoQueueApplication.mLoggerHandlerThread.looper, diskPath, "goQueue", CustomDiskLogStrategy.DEFAULT_MAXIMUM_LOG_FILE_SIZE)
                // The library's DiskLogStrategy wraps the handler and hands each record to it.
                mLogStrategy = DiskLogStrategy(handler)
            }
            return CustomCsvFormatStrategy(mDateFormat, mLogStrategy)
        }
    }

    companion object {
        const val LOGGER_VERBOSE_STRING = "VERBOSE"
        const val LOGGER_DEBUG_STRING = "DEBUG"
        const val LOGGER_INFO_STRING = "INFO"
        const val LOGGER_WARN_STRING = "WARN"
        const val LOGGER_ERROR_STRING = "ERROR"
        const val LOGGER_ASSERT_STRING = "ASSERT"
        /**
         * Fills in prefix, day and counter, for example "goQueue_<day>_2.csv".
         */
        const val CSV_FILE_NAME_FORMAT = "%s_%s_%d.csv"

        const val DATE_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS"
        const val SEPARATOR = ","
        /**
         * Falls back to "\n" when the system property is absent.
         */
        val NEW_LINE: String = System.getProperty("line.separator") ?: "\n"
        const val NEW_LINE_REPLACEMENT = "<br>"

        const val BROADCAST_EVENT_NAME = "logged"
        const val BROADCAST_MESSAGE_KEY = "message"
        const val BROADCAST_LOG_LEVEL_KEY = "level"

        fun newBuilder() : Builder {
            return Builder()
        }
    }
}
