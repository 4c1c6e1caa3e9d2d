/*
 * Appends log records to CSV files on a Handler's looper thread. log only posts a message: its
 * what is the priority and its obj is the record text. WriteHandler.handleMessage then picks
 * today's file and appends the text. Files live in directory/<yyyyMMdd>/ and are named
 * prefix_day_n.csv, and a new numbered file starts once the highest-numbered one reaches
 * maxFileSize.
 */
package com.fenletor.common.log

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CustomDiskLogStrategy(private val handler: Handler) : LogStrategy {
    override fun log(priority: Int, tag: String?, message: String) {
        // Returns at once; the tag is dropped, and the handler ignores the priority.
        handler.sendMessage(handler.obtainMessage(priority, message))
    }

    class WriteHandler : Handler {

        private val directory: String

        private val filePrefix: String

        private val maxFileSize: Int

        constructor(looper : Looper, directory : String, filePrefix : String, maxFileSize : Int) : super(looper) {
            this.directory = directory
            this.filePrefix = filePrefix
            this.maxFileSize = maxFileSize
        }

        override fun handleMessage(msg: Message) {
            if (msg == null) {
              return
            }
            val content: String = msg.obj as String
            var fileWriter: FileWriter? = null
            // The day is computed for every message, so records after midnight go to a new folder
            // and file.
            val logFile: File = getLogFile(directory, SimpleDateFormat(dateFormat, Locale.getDefault()).format(Date()))
            try {
                // Append mode keeps earlier records in the chosen file.
                fileWriter = FileWriter(logFile, true)
                writeLog(fileWriter, content)
                fileWriter.flush()
                fileWriter.close()
            } catch (e: IOException) {
                if (fileWriter != null) {
                    try {
                          fileWriter.flush()
                          fileWriter.close()
                    } catch (e1: IOException) {
                    }
                }
            }
        }
        private fun writeLog(fileWriter: FileWriter, content: String) {
            fileWriter.append(content)
        }
        /**
         * The size check happens before appending, so a file can grow past maxFileSize by one
         * record.
         */
        private fun getLogFile(directory: String, fileName: String): File {
            val dir = File(directory + File.separator + fileName)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            var fileCount = 0
            var logFile = getNewLogFile(dir, fileName, fileCount)
            var previousFile: File? = null
            // With _0 and _1 present, the loop ends with logFile at _2 and previousFile at _1; _2
            // is used only if _1 is full. With no files, _0 is returned.
            while (logFile.exists()) {
                fileCount++
                previousFile = logFile
                logFile = getNewLogFile(dir, fileName, fileCount)
            }
            return if (previousFile == null) {
                logFile
            } else {
                if (previousFile.length() >= maxFileSize) {
                    logFile
                } else {
                    previousFile
                }
            }
        }
        private fun getNewLogFile(folder: File, fileName: String, fileCounter: Int): File {
            return File(folder, String.format(CustomCsvFormatStrategy.CSV_FILE_NAME_FORMAT, filePrefix, fileName, fileCounter))
        }
    }

    companion object {

        /**
         * 1,048,576 bytes, compared against File.length().
         */
        const val DEFAULT_MAXIMUM_LOG_FILE_SIZE = 1 * 1024 * 1024 // 1MB
        /**
         * Names both the day folder and the middle part of each file name.
         */
        const val dateFormat = "yyyyMMdd"
    }
}
