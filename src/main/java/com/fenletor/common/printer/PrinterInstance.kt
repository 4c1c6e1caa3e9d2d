/*
 * Queues image print jobs onto one background thread and drives each to completion on an Epson or
 * a Star Micronics receipt printer, chosen by the brand preference. The public calls wrap a Bitmap
 * (saved first as a JPEG file) or a Base64 string in a PrintJob, mark it Pending, post it to the
 * thread's Handler and return its id at once. On that thread, execute runs one job at a time: it
 * arms a one-count latch, hands the job to the brand's executor and blocks until the executor or
 * the Epson receive callback counts the latch down. It then deletes the temporary JPEG, publishes
 * the outcome over MQTT, disconnects Epson and clears the running job. Each status change is
 * logged and passed to the caller's listener, which is held only weakly.
 */
package com.fenletor.common.printer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64

import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.orhanobut.logger.Logger
import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.starmicronics.stario.StarPrinterStatus
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt
import com.fenletor.common.GoQueueApplication
import com.fenletor.common.mqtt.MQTTManager
import com.fenletor.goqueuereceipt.R
import com.fenletor.goqueuereceipt.webservice.ConfigManager

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch

import org.json.JSONObject

class PrinterInstance() : ReceiveListener {

    /**
     * The value strings are compared with the stored brand preference, so the stored text must
     * match them exactly.
     */
    enum class SupportedPrinter(val value: String) { EPSON("Epson"), STAR("StarMicronics") }

    /**
     * The listener hears every status a job passes through, starting with Created from the job's
     * constructor, and it is called on whichever thread made the change.
     */
    interface PrintJobListener {
        fun onStatusChanged(id: String, status: PrintJobStatus)
    }

    /**
     * A caller's id is used as given, and only generated ids are checked for repeats. The bitmap
     * is written to disk and recycled before this returns, so the caller must not use it
     * afterwards.
     */
    fun printImageWithBitmap(id: String?, data: Bitmap, callback: PrintJobListener?): String {
        val printJobId = id ?: this.generatePrintJobId()
        val printJob = PrintJob.create(printJobId, data, callback)
        printJob.updateStatus(PrintJobStatus.Pending)
        mHandler.post(PrintJobRunnable(printJob))
        return printJobId
    }

    /**
     * The string stays encoded until the job runs, so bad data shows up later as an Error status
     * rather than here.
     */
    fun printImageWithBase64(id: String?, encodedData: String, callback: PrintJobListener?): String {
        val printJobId = id ?: this.generatePrintJobId()
        val printJob = PrintJob.create(printJobId, encodedData, callback)
        printJob.updateStatus(PrintJobStatus.Pending)
        mHandler.post(PrintJobRunnable(printJob))
        return printJobId
    }

    // =============================================================================================

    companion object {

        /**
         * The first access creates the job thread and the Epson Printer object.
         */
        val shared: PrinterInstance by lazy { PrinterInstance() }

        /**
         * Prefixed to job ids in log text, so job "A1" logs as "Token@A1".
         */
        const val PRINT_JOB_ID_PREFIX = "Token@"
        const val SPLIT_MESSAGE_SYMBOL = " | "

    }

    /**
     * One Epson Printer object serves every Epson job. Its results come back through onPtrReceive
     * on this instance.
     */
    private lateinit var printer: Printer
    private val mLooper: Looper
    private val mHandler: Handler
    /**
     * Set on the job thread between marking a job Running and the finalize step. onPtrReceive
     * needs it to know which job a result belongs to.
     */
    private var runningPrintJob: PrintJob? = null
    private var gate: CountDownLatch = CountDownLatch(0) // Tasks execution synchronization
    /**
     * Holds every generated id for the life of the instance and grows by one per generated id.
     */
    private val previousPrintJobIds = HashMap<String, Boolean>()
    private var numberOfJobsBeenCompleted: Int = 0

    init {
        val context = GoQueueApplication.appContext
        // Jobs posted to this thread run strictly one after another. Because execute blocks on the
        // latch, the next job waits until the current one finishes.
        val thread = HandlerThread("PrinterInstance-PrintJobThread", Thread.MAX_PRIORITY)
        thread.start()
        mLooper = thread.looper
        mHandler = Handler(mLooper)
        printer = Printer(1, 0, context)
        printer.setReceiveEventListener(this)
    }

    private inner class PrintJobRunnable(val printJob: PrintJob) : Runnable {
        override fun run() {
            this@PrinterInstance.execute(printJob)
        }
    }

    /**
     * The brand is read again for every job, so a preference change takes effect on the next job.
     */
    private fun execute(printJob: PrintJob) {

        // check printer brand
        val context: Context = GoQueueApplication.appContext
        val sharedPref : SharedPreferences? = ConfigManager.getInstance(context).configPref

        val brand = sharedPref!!.getString(
            context.getString(R.string.pref_printer_brand),
            ""
        )
        // With no brand set, or one other than these two, the job fails with code 1002 before it is
        // marked running. No latch is armed and no MQTT message is sent.
        if(SupportedPrinter.values().none { it.value == brand }) {
            printJob.updateStatus(
                PrintJobStatus.Error(PrintJobError.NormalException(
                    Exception(),
                    PrinterError.PrinterPreferenceHasNotBeenSetupCorrectly.code,
                    PrinterError.PrinterPreferenceHasNotBeenSetupCorrectly.message)
                )
            )
            return
        }

        // Thread isolation - only one print task can be executed at a time
        if (runningPrintJob != null) {
            // Under the Handler's ordering this fires only when an earlier execute left without
            // reaching the finalize step, for example when an executor rethrew.
            throw IllegalArgumentException()
        }

        // The latch is armed before the executor starts, so a countDown from the executor or from
        // onPtrReceive cannot happen before it exists.
        this.gate = CountDownLatch(1)
        // This must be set before the Epson data is sent, because onPtrReceive looks the job up
        // here.
        runningPrintJob = printJob
        printJob.updateStatus(PrintJobStatus.Running)

        // Execution
        if(brand == SupportedPrinter.EPSON.value) {
            epsonPrinterExecutor(printJob)
        } else if (brand == SupportedPrinter.STAR.value) {
            starPrinterExecutor(printJob)
        }
        // Blocks the job thread until the Star executor finishes, the Epson executor records a
        // failure, or onPtrReceive reports the Epson result.
        this.gate.await()

        // PrintJob finished
        if (printJob.dataType is DataType.BitmapImage) {
            // Delete file
            val fileName = String.format(DataType.BitmapImage.temporaryFileNameFormat, printJob.id)
            // Uses the same naming as PrintJob.create: job "A1" maps to "A1.jpg" in the temporary
            // folder. The file is removed whatever the outcome.
            val bmpImgFile = File(DataType.BitmapImage.temporaryBitmapFolder, fileName)
            if (bmpImgFile.exists()) {
                bmpImgFile.delete()
            }
        }

        // MQTT response
        sendPrintJobStatusBackMQTTServer(printJob)

        // Disconnect only for epson printer
        if (brand == SupportedPrinter.EPSON.value) {
            // Star releases its port inside its executor. The Epson connection stays open until
            // here, after its result has arrived.
            disconnectEpsonPrinter()
        }

        // Finalize
        runningPrintJob = null
        numberOfJobsBeenCompleted++
        Logger.v("Number of jobs been completed: ${numberOfJobsBeenCompleted}")
    }

    /**
     * On success this returns without releasing the latch and leaves that to onPtrReceive. Every
     * handled failure becomes an Error status, after which the latch is released at the bottom.
     */
    private fun epsonPrinterExecutor(printJob: PrintJob) {
        // Drops commands left in the shared Printer from an earlier job, so they are not sent
        // again.
        this.printer.clearCommandBuffer()

        try {
            // The inner catches turn failures into statuses. The outer catch handles throwables
            // that are not Exceptions.
            try {

                when (val dataType = printJob.dataType) {
                    is DataType.BitmapImage,
                    is DataType.Base64Image -> { // Prepare data
                        val bitmap: Bitmap = if (dataType is DataType.BitmapImage) {
                            // A missing file or an undecodable file both give null here. Both
                            // become error code 9000 through the message match below.
                            dataType.getBitmap() ?: throw Exception(PrinterError.PrintJob.BitmapFileNotFound.message)
                        } else if (dataType is DataType.Base64Image) {
                            dataType.getBitmap()
                        } else {
                            throw IllegalArgumentException()
                        }
                        printer.addTextAlign(Printer.ALIGN_CENTER)
                        printer.addImage(bitmap, 0, 0, bitmap.width, bitmap.height, Printer.COLOR_1, Printer.MODE_MONO, Printer.HALFTONE_DITHER, Printer.PARAM_DEFAULT.toDouble(), 2)
                        printer.addCut(Printer.CUT_FEED)
                        // Recycled once added to the command buffer. The bitmap is not used again.
                        bitmap.recycle()
                    }
                }

                val context: Context = GoQueueApplication.appContext
                val sharedPref : SharedPreferences? = ConfigManager.getInstance(context).configPref
                // Preferences are checked only after the image is buffered. A disabled printer or
                // an empty target becomes code 1002 through the message match below.
                if (!sharedPref!!.getBoolean(context.getString(R.string.pref_use_printer), false)) {
                    throw Exception(PrinterError.PrinterPreferenceHasNotBeenSetupCorrectly.message)
                }
                val target = sharedPref.getString(context.getString(R.string.pref_printer_target), "")
                if (target!!.isEmpty()) {
                    throw Exception(PrinterError.PrinterPreferenceHasNotBeenSetupCorrectly.message)
                }
                printJob.updateStatus(PrintJobStatus.ReadyToConnectPrinter)
                // A failed connect throws Epos2Exception, which is handled by the first catch.
                this.printer.connect(target, Printer.PARAM_DEFAULT)
                printJob.updateStatus(PrintJobStatus.ConnectPrinterSuccessful)
                printer.beginTransaction()

                val printerStatus = printer.status
                if (printerStatus.connection != Printer.TRUE) {
                    throw Exception(PrinterError.EpsonPrinter.NoResponse.message)
                }
                if (printerStatus.online != Printer.TRUE) {
                    // Cover open is checked before paper empty, and both before plain offline. So
                    // an offline printer with its cover open and no paper reports code 2102.
                    val throwable = when {
                        printerStatus.coverOpen == Printer.TRUE -> {
                            Exception(PrinterError.EpsonPrinter.CoverIsOpen.message)
                        }
                        printerStatus.paper == Printer.PAPER_EMPTY -> {
                            Exception(PrinterError.EpsonPrinter.OutOfPaper.message)
                        }
                        else -> {
                            Exception(PrinterError.EpsonPrinter.Offline.message)
                        }
                    }
                    throw throwable
                }
                // Near-end paper only sets a status and logs a warning. Printing continues.
                if (printerStatus.paper == Printer.PAPER_NEAR_END) { // Paper near end
                    printJob.updateStatus(PrintJobStatus.PaperNearEnd)
                    Logger.w(context.getString(R.string.error_printer_paper_near_end))
                }

                // Sends the buffered commands. The print result comes later in onPtrReceive.
                printer.sendData(Printer.PARAM_DEFAULT)
                // The gate is released by onPtrReceive once the printer reports back
                return

            } catch (e: Epos2Exception) {
                val errorMessage = formatEpsonErrorState(e.errorStatus)
                // See formatEpsonErrorCode: the SDK error state becomes a code in the 2000s.
                val errorCode = formatEpsonErrorCode(e.errorStatus)
                printJob.updateStatus(PrintJobStatus.Error(PrintJobError.EpsonException(e, errorCode, errorMessage)))
            } catch (e: Exception) {
                val errorMessage = e.message ?: PrinterError.Unknown.message
                // Codes are recovered by matching the message text, so every exception thrown
                // above must carry an exact PrinterError message. For example, Exception("COVER
                // OPEN") maps to 2102, while any other text, such as a Base64 decode message, maps
                // to 1001 and keeps that text.
                val errorCode = when (errorMessage) {
                    PrinterError.EpsonPrinter.NoResponse.message -> {
                        PrinterError.EpsonPrinter.NoResponse.code
                    }
                    PrinterError.EpsonPrinter.Offline.message -> {
                        PrinterError.EpsonPrinter.Offline.code
                    }
                    PrinterError.EpsonPrinter.CoverIsOpen.message -> {
                        PrinterError.EpsonPrinter.CoverIsOpen.code
                    }
                    PrinterError.EpsonPrinter.OutOfPaper.message -> {
                        PrinterError.EpsonPrinter.OutOfPaper.code
                    }
                    PrinterError.PrintJob.BitmapFileNotFound.message -> {
                        PrinterError.PrintJob.BitmapFileNotFound.code
                    }
                    PrinterError.PrinterPreferenceHasNotBeenSetupCorrectly.message -> {
                        PrinterError.PrinterPreferenceHasNotBeenSetupCorrectly.code
                    }
                    else -> {
                        PrinterError.Unknown.code
                    }
                }
                printJob.updateStatus(PrintJobStatus.Error(PrintJobError.NormalException(e, errorCode, errorMessage)))
            }
        } catch (e: Throwable) {
            // The latch is released before the throwable propagates. execute then exits without
            // reaching its await, and runningPrintJob stays set.
            this.gate.countDown()
            throw e
        }
        // Reached only after a caught failure, because the success path returned above.
        this.gate.countDown()
    }

    override fun onPtrReceive(printer: Printer?, code: Int, status: PrinterStatusInfo?, printJobId: String?) {
        // The printer callback is only valid while a job is running, and it completes that job. Any
        // code but CODE_SUCCESS is a failure: cover open and paper empty keep their own codes.
        val printJob = this.runningPrintJob ?: throw IllegalArgumentException() // Thread isolation
        // For example, CODE_ERR_EMPTY becomes an EpsonException with 2103 "PAPER EMPTY", and an
        // unlisted code becomes 1001 "UNKNOWN".
        val error = when (code) {
            Epos2CallbackCode.CODE_SUCCESS -> null
            Epos2CallbackCode.CODE_ERR_COVER_OPEN -> PrinterError.EpsonPrinter.CoverIsOpen
            Epos2CallbackCode.CODE_ERR_EMPTY -> PrinterError.EpsonPrinter.OutOfPaper
            else -> PrinterError.Unknown
        }
        printJob.updateStatus(if (error == null) PrintJobStatus.PrintSuccessful else PrintJobStatus.Error(PrintJobError.EpsonException(Exception(error.message), error.code, error.message)))
        // Releases execute, which then deletes the file, publishes and disconnects.
        this.gate.countDown()
    }

    /**
     * Runs after every Epson job, including jobs that failed before connecting. Its errors are
     * logged only and never change the job status.
     */
    private fun disconnectEpsonPrinter() {
        try {
            try {
                printer.endTransaction()
            } finally {
                // Placed in finally so disconnect is still tried when endTransaction throws. If
                // both throw, the disconnect exception is the one caught and logged.
                printer.disconnect()
            }
        } catch (e: Epos2Exception) {
            Logger.e(e, formatEpsonErrorState(e.errorStatus) + " -> throwable")
        }
    }

    /**
     * The Star path finishes within this call. It counts the latch down on every exit: the setup
     * failure does so itself, and all other paths do so in finally.
     */
    private fun starPrinterExecutor(printJob: PrintJob) {
        var port : StarIOPort? = null
        val context: Context = GoQueueApplication.appContext
        val sharedPref : SharedPreferences? = ConfigManager.getInstance(context).configPref
        // brand is only checked for being empty. Only target, read from the target preference, is
        // passed to getPort as its port name. A printer not set up fails the job with code 1002.
        val brand = sharedPref!!.getString(context.getString(R.string.pref_printer_brand), "")
        val target = sharedPref.getString(context.getString(R.string.pref_printer_target), "")
        if (!sharedPref.getBoolean(context.getString(R.string.pref_use_printer), false) || brand.isNullOrEmpty() || target.isNullOrEmpty()) {
            val error = PrinterError.PrinterPreferenceHasNotBeenSetupCorrectly
            printJob.updateStatus(PrintJobStatus.Error(PrintJobError.NormalException(Exception(error.message), error.code, error.message)))
            this.gate.countDown()
            return
        }

        try { // try-catch-finally

            printJob.updateStatus(PrintJobStatus.ReadyToConnectPrinter)
            port = StarIOPort.getPort(target, "", 10000, context)
            // The checked block lets endCheckedBlock below return the printer status after the
            // written commands.
            port.beginCheckedBlock()
            printJob.updateStatus(PrintJobStatus.ConnectPrinterSuccessful)

            // The document is built for StarLine emulation: the bitmap, a partial cut with feed,
            // then the end of the document.
            val builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine)
            builder.beginDocument()

            when (val dataType = printJob.dataType) {
                is DataType.BitmapImage,
                is DataType.Base64Image -> { // Prepare data
                    val bitmap: Bitmap = if (dataType is DataType.BitmapImage) {
                        dataType.getBitmap() ?: throw Exception(PrinterError.PrintJob.BitmapFileNotFound.message)
                    } else if (dataType is DataType.Base64Image) {
                        dataType.getBitmap()
                    } else {
                        throw IllegalArgumentException()
                    }
                    builder.appendBitmap(bitmap, false)
                    builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
                    bitmap.recycle()
                }
            }

            builder.endDocument()
            // Writes all built command bytes in one call.
            port.writePort(builder.getCommands(), 0, builder.getCommands().size)
            val status = port.endCheckedBlock()

            if (status.offline) {
                // Thrown as a port exception so the catch below asks the printer for the exact
                // reason.
                throw StarIOPortException("status.offline == true")
            }

            // Near-empty paper is reported and the job still ends as PrintSuccessful.
            if (status.receiptPaperNearEmptyInner) {
                printJob.updateStatus(PrintJobStatus.PaperNearEnd)
            }

            printJob.updateStatus(PrintJobStatus.PrintSuccessful)

        } catch (e: StarIOPortException) {

            var errorMessage = e.message ?: PrinterError.Unknown.message
            // Defaults used when the port was never opened or the status shows the printer online:
            // the exception's own message with code 1001.
            var errorCode = PrinterError.Unknown.code

            if (port != null) {
                try {
                    val status = port.retreiveStatus()   // Needed if error occurs
                    if (status.offline) {
                        // Always throws. The inner catch turns the message back into a code, for
                        // example cover open becomes "COVER OPEN" and then 3000.
                        throwStarException(status)
                    }
                } catch (e: Exception) {
                    // This also catches a failure of retreiveStatus itself. Its message then
                    // usually maps to 1001.
                    errorMessage = e.message ?: PrinterError.Unknown.message
                    errorCode = obtainStarErrorCode(errorMessage)
                }
            }

            printJob.updateStatus(PrintJobStatus.Error(PrintJobError.StarMicronicsException(e, errorCode, errorMessage)))

        } catch (e: Exception) {
            // A missing bitmap file or data that is no image fails the job, as on Epson.
            val errorMessage = e.message ?: PrinterError.Unknown.message
            // Only the missing-file message gets its own code, 9000. Everything else, including a
            // failed Base64 decode, is 1001.
            val errorCode = if (errorMessage == PrinterError.PrintJob.BitmapFileNotFound.message) PrinterError.PrintJob.BitmapFileNotFound.code else PrinterError.Unknown.code
            printJob.updateStatus(PrintJobStatus.Error(PrintJobError.NormalException(e, errorCode, errorMessage)))

        } finally {

            if (port != null) {
                try {
                    // The port is released even after a failure. Errors while releasing are only
                    // logged.
                    StarIOPort.releasePort(port)
                } catch (e: StarIOPortException) {
                    Logger.e(e, "throwable")
                }
            }
            this.gate.countDown()

        }
    }

    /**
     * Always throws. The checks run in a fixed order, so a cover that is open wins over every
     * later flag, and Offline is reported only when none of the other flags is set.
     */
    @Throws(Exception::class)
    private fun throwStarException(status: StarPrinterStatus) {
        val throwable : Exception = when {
            status.coverOpen -> {
                Exception(PrinterError.StarMicronicsPrinter.CoverIsOpen.message)
            }
            status.cutterError -> {
                Exception(PrinterError.StarMicronicsPrinter.AutoCutterError.message)
            }
            status.overTemp -> {
                Exception(PrinterError.StarMicronicsPrinter.OverTemperature.message)
            }
            status.receiptPaperEmpty -> {
                Exception(PrinterError.StarMicronicsPrinter.OutOfPaper.message)
            }
            status.receiveBufferOverflow -> {
                Exception(PrinterError.StarMicronicsPrinter.ReceiveBufferOverflow.message)
            }
            status.unrecoverableError -> {
                Exception(PrinterError.StarMicronicsPrinter.UnrecoverableError.message)
            }
            status.offline -> {
                Exception(PrinterError.StarMicronicsPrinter.Offline.message)
            }
            else -> {
                Exception(PrinterError.Unknown.message)
            }
        }
        throw throwable
    }

    /**
     * Reverse of throwStarException: it maps a Star message back to its code. Unmatched text,
     * including the Epson-only messages, gives 1001.
     */
    private fun obtainStarErrorCode(message : String) : Int {
        val errorCode = when (message) {
            PrinterError.StarMicronicsPrinter.CoverIsOpen.message -> {
                PrinterError.StarMicronicsPrinter.CoverIsOpen.code
            }
            PrinterError.StarMicronicsPrinter.AutoCutterError.message -> {
                PrinterError.StarMicronicsPrinter.AutoCutterError.code
            }
            PrinterError.StarMicronicsPrinter.OverTemperature.message -> {
                PrinterError.StarMicronicsPrinter.OverTemperature.code
            }
            PrinterError.StarMicronicsPrinter.OutOfPaper.message -> {
                PrinterError.StarMicronicsPrinter.OutOfPaper.code
            }
            PrinterError.StarMicronicsPrinter.ReceiveBufferOverflow.message -> {
                PrinterError.StarMicronicsPrinter.ReceiveBufferOverflow.code
            }
            PrinterError.StarMicronicsPrinter.UnrecoverableError.message -> {
                PrinterError.StarMicronicsPrinter.UnrecoverableError.code
            }
            PrinterError.StarMicronicsPrinter.Offline.message -> {
                PrinterError.StarMicronicsPrinter.Offline.code
            }
            else -> {
                PrinterError.Unknown.code
            }
        }
        return errorCode
    }

    /**
     * Only the final outcomes are published. Any other status is logged as unexpected and sends
     * nothing.
     */
    private fun sendPrintJobStatusBackMQTTServer(printJob: PrintJob) {
        val JSONMsg = JSONObject()

        val action = when (printJob.status) {
            is PrintJobStatus.Error -> {
                "printFailure"
            }
            is PrintJobStatus.PrintSuccessful -> {
                "printFinish"
            }
            else -> {
                ""
            }
        }

        if (action.isEmpty()) {
            Logger.e("Unexpected status")
            return
        }

        JSONMsg.put("action", action)
        // The token is the bare job id without the "Token@" prefix, for example
        // {"action":"printFinish","token":"A1"}.
        JSONMsg.put("token", printJob.id)

        try {
            // A publish failure is logged and does not change the job status.
            MQTTManager.shared.publishMessageToBroker("wo/gq/client", JSONMsg.toString())
        } catch (e: Exception) {
            Logger.e(e, "throwable")
        }
    }

    /**
     * Draws new ids until one is absent from previousPrintJobIds, then records it so later calls
     * cannot return it again.
     */
    private fun generatePrintJobId() : String {
        var id: String
        do {
            id = RandomPrintJobId(12).getId()
        } while (previousPrintJobIds[id] != null)
        previousPrintJobIds[id] = true
        return id
    }

    // =============================================================================================

    private fun formatEpsonErrorState(state : Int): String {
        // States not listed fall back to their decimal number as the message.
        val errorMessage = when (state) {
            Epos2Exception.ERR_FAILURE -> "ERR_FAILURE: An unknown error occurred."
            Epos2Exception.ERR_PARAM -> "ERR_PARAM: An invalid parameter was passed."
            Epos2Exception.ERR_CONNECT -> "ERR_CONNECT: Failed to open the device."
            Epos2Exception.ERR_TIMEOUT -> "ERR_TIMEOUT: Failed to communicate with the devices within the specified time."
            Epos2Exception.ERR_MEMORY -> "ERR_MEMORY: Necessary memory could not be allocated."
            Epos2Exception.ERR_ILLEGAL -> "ERR_ILLEGAL: Tried to start communication with a printer with which communication had been already established."
            Epos2Exception.ERR_PROCESSING -> "ERR_PROCESSING: Could not run the process."
            Epos2Exception.ERR_NOT_FOUND -> "ERR_NOT_FOUND: The device could not be found."
            Epos2Exception.ERR_IN_USE -> "ERR_IN_USE: The device was in use."
            Epos2Exception.ERR_TYPE_INVALID -> "ERR_TYPE_INVALID: The device type is different."
            Epos2Exception.ERR_DISCONNECT -> "ERR_DISCONNECT"
            Epos2Exception.ERR_ALREADY_OPENED -> "ERR_ALREADY_OPENED"
            Epos2Exception.ERR_ALREADY_USED -> "ERR_ALREADY_USED"
            Epos2Exception.ERR_BOX_COUNT_OVER -> "ERR_BOX_COUNT_OVER"
            Epos2Exception.ERR_BOX_CLIENT_OVER -> "ERR_BOX_CLIENT_OVER"
            Epos2Exception.ERR_UNSUPPORTED -> "ERR_UNSUPPORTED"
            else -> String.format("%d", state)
        }
        return errorMessage
    }

    private fun formatEpsonErrorCode(state : Int): Int {
        // The state becomes a four-digit number with a leading 2, so state 4 gives "2004" and then
        // 2004.
        val errorCode = String.format("2%03d", state)
        return Integer.parseInt(errorCode)
    }

    // =============================================================================================

    // Print Job Data Type
    sealed class DataType  {
        /**
         * A null fileName marks a bitmap that could not be saved. getBitmap then returns null and
         * the executors report code 9000.
         */
        class BitmapImage(private val fileName: String?) : DataType() {

            companion object {
                val temporaryBitmapFolder = File(ConfigManager.LOCAL_TEMPORARY_BITMAP_PRINT_JOB_DIR)
                /**
                 * Filled with the job id, so each job's image file is "<id>.jpg".
                 */
                const val temporaryFileNameFormat = "%s.jpg"
            }

            fun getBitmap(): Bitmap? {
                if (fileName == null) { return null }
                var bitmap : Bitmap? = null
                try {
                    // A missing file is caught and gives null. BitmapFactory.decodeStream also
                    // returns null for bytes that are not an image.
                    bitmap = FileInputStream(File(temporaryBitmapFolder.toString() + "/" + fileName)).use { BitmapFactory.decodeStream(it) }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                return bitmap
            }
        }

        class Base64Image(private val encodedData: String) : DataType() {
            fun getBitmap(): Bitmap {
                // Malformed Base64 makes decode throw IllegalArgumentException, which the
                // executors report with code 1001.
                val decodedString: ByteArray = Base64.decode(encodedData, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, and assigning null
                // to the non-null Bitmap throws. The job then fails with code 1001.
                val bitmap: Bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                return bitmap
            }
        }
    }

    // Print Job Status
    sealed class PrintJobStatus {
        /**
         * Set by PrintJob's init before any other status.
         */
        object Created : PrintJobStatus() {
            override fun toString(): String {
                return "Created"
            }
        }
        object Pending : PrintJobStatus() {
            override fun toString(): String {
                return "Pending"
            }
        }
        object Running: PrintJobStatus() {
            override fun toString(): String {
                return "Running"
            }
        }
        object ReadyToConnectPrinter : PrintJobStatus() {
            override fun toString(): String {
                return "Ready To Connect Printer"
            }
        }
        object ConnectPrinterSuccessful : PrintJobStatus() {
            override fun toString(): String {
                return "Connect Printer Successful"
            }
        }
        /**
         * Has no toString override, so log lines show the default object text.
         */
        object PaperNearEnd: PrintJobStatus()
        object PrintSuccessful: PrintJobStatus() {
            override fun toString(): String {
                return "Print Successful"
            }
        }
        /**
         * Prints the error's text, for example "Error Code 2102: COVER OPEN".
         */
        class Error(val error: PrintJobError) : PrintJobStatus() {
            override fun toString(): String {
                return error.toString()
            }
        }
    }

    // Print Job Error
    sealed class PrintJobError(val exception: Exception, val code: Int, val message: String) {
        override fun toString(): String {
            return String.format("Error Code %d: %s", code, message)
        }
        class NormalException(exception: Exception, code: Int, message: String): PrintJobError(exception, code, message)
        class EpsonException(exception: Exception, code: Int, message: String): PrintJobError(exception, code,
            message
        )
        class StarMicronicsException(exception: Exception, code: Int, message: String): PrintJobError(exception, code,
            message
        )
    }

    /**
     * Codes are grouped by prefix: 1xxx general, 2xxx Epson (also 2000 plus the SDK state from
     * formatEpsonErrorCode), 3xxx Star and 9xxx job data. Messages must stay unique within each
     * executor's mapping, because codes are found by matching the message text.
     */
    sealed class PrinterError(val code: Int, val message: String) {
        // General
        object Unknown : PrinterError(1001, "UNKNOWN")
        object PrinterPreferenceHasNotBeenSetupCorrectly : PrinterError(1002, "PRINTER PREFERENCE HAS NOT BEEN SETUP CORRECTLY")
        object PaperNearEnd: PrinterError(1003, "PRINTER PAPER NEAR END")

        // Epson
        sealed class EpsonPrinter() {
            object NoResponse: PrinterError(2100, "PRINTER NO RESPONSE")
            object Offline: PrinterError(2101, "OFFLINE")
            object CoverIsOpen: PrinterError(2102, "COVER OPEN")
            object OutOfPaper: PrinterError(2103, "PAPER EMPTY")
        }

        // Star Micronics
        sealed class StarMicronicsPrinter() {
            object CoverIsOpen: PrinterError(3000, "COVER OPEN")
            object AutoCutterError: PrinterError(3001, "AUTO CUTTER ERROR OCCURS")
            object Offline: PrinterError(3002, "OFFLINE")
            object OverTemperature: PrinterError(3003, "STOPPED BY HEAD TEMPERATURE")
            object OutOfPaper: PrinterError(3004, "PAPER EMPTY")
            object ReceiveBufferOverflow: PrinterError(3005, "RECEIVED BUFFER IS FULL")
            object UnrecoverableError: PrinterError(3006, "UNRECOVERABLE ERROR OCCURS")
        }

        // Sub-Category: PrintJob
        sealed class PrintJob() {
            object BitmapFileNotFound: PrinterError(9000, "FILE NOT FOUND")
        }

    }

    // =============================================================================================

    // Print Job
    private data class PrintJob (val id: String, val dataType: DataType, private val weakCallback: WeakReference<PrintJobListener>?) {

        companion object {

            /**
             * Runs on the caller's thread. It saves the bitmap as "<id>.jpg", replacing any file
             * left by an earlier job with the same id, and then recycles the caller's bitmap
             * whether or not the save worked.
             */
            fun create(id: String, data: Bitmap, callback: PrintJobListener?): PrintJob  {

                val dataType = run {
                    val directory = DataType.BitmapImage.temporaryBitmapFolder
                    // Creates the temporary folder on first use.
                    if (!directory.exists()) { directory.mkdirs() }

                    val fileName = java.lang.String.format(DataType.BitmapImage.temporaryFileNameFormat , id)
                    val bmpImgFile = File(directory, fileName)
                    if (bmpImgFile.exists()) {
                        bmpImgFile.delete()
                    }
                    var outputStream: FileOutputStream? = null
                    try {
                        outputStream = FileOutputStream(bmpImgFile)
                        data.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        outputStream.flush()
                        outputStream.close()
                        DataType.BitmapImage(fileName) // Success
                    } catch (e: Exception) {
                        e.printStackTrace()
                        outputStream?.flush()
                        outputStream?.close()
                        // A failed save still yields a job. It fails at run time with code 9000
                        // instead of failing here.
                        DataType.BitmapImage(null) // Failure
                    }
                }
                data.recycle()

                // The listener is held through a WeakReference, so a listener that nothing else
                // references can be collected and its updates are then skipped.
                return if (callback == null) { PrintJob(id, dataType, null) } else { PrintJob(id, dataType, WeakReference<PrintJobListener>(callback)) }
            }

            fun create(id: String, encodedData: String, callback: PrintJobListener?): PrintJob  {
                return if (callback == null) { PrintJob(id, DataType.Base64Image(encodedData), null) } else { PrintJob(id, DataType.Base64Image(encodedData), WeakReference<PrintJobListener>(callback)) }
            }

        }

        /**
         * Always holds the latest status. execute reads it afterwards to choose the MQTT action.
         */
        lateinit var status : PrintJobStatus
        init {
            // Because init runs after the constructor properties are set, the listener is already
            // in place and receives Created during construction.
            this.updateStatus(PrintJobStatus.Created)
        }

        /**
         * Logs each change, with the stack trace for errors, and then notifies the listener on the
         * current thread.
         */
        fun updateStatus(status: PrintJobStatus) {
            this.status = status
            when (status) {
                is PrintJobStatus.Error -> {
                    Logger.e(status.error.exception, "${this.toString()}${SPLIT_MESSAGE_SYMBOL}${status}${SPLIT_MESSAGE_SYMBOL}throwable")
                }
                else -> {
                    Logger.i("${this.toString()}${SPLIT_MESSAGE_SYMBOL}${status}")
                }
            }
            this.weakCallback?.get()?.onStatusChanged(this.id, status)
        }

        /**
         * Overrides the data-class text, so logs and equality-free output show only the prefix and
         * the id.
         */
        override fun toString() : String { return "${PRINT_JOB_ID_PREFIX}${this.id}" }

    }

}
