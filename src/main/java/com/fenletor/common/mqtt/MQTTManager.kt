/*
 * Links the device to an MQTT broker through PaperCupPhoneAdapter and turns each incoming JSON
 * message into a local action, picked by its "action" field. Messages arrive on the main thread
 * through EventBus. Depending on the action, the code reboots the device, opens the admin
 * settings, reprints a ticket on a background thread, plays a sound, updates DataHelper flags, or
 * re-posts the result as one of its own Event objects. Print job progress comes back through
 * onStatusChanged, which reports printer status to the web service. The sound player's start and
 * end are published back to the broker.
 */
package com.fenletor.common.mqtt

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.view.WindowManager

import com.kevincheng.papercupphone.PaperCupPhone
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.orhanobut.logger.Logger
import com.fenletor.common.DataHelper
import com.fenletor.common.GoQueueApplication
import com.fenletor.common.PrintData
import com.fenletor.common.SoundPlayer
import com.fenletor.common.network.WifiHelper
import com.fenletor.common.printer.PrinterAdapter
import com.fenletor.common.printer.PrinterInstance
import com.fenletor.goqueuereceipt.AdminConfigPreferenceActivity
import com.fenletor.goqueuereceipt.R
import com.fenletor.goqueuereceipt.model.Utils
import com.fenletor.goqueuereceipt.model.WebServiceWorkflowHelper
import com.fenletor.goqueuereceipt.webservice.ConfigManager
import com.fenletor.goqueuereceipt.webservice.WebserviceState

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MQTTManager: PrinterInstance.PrintJobListener {
    /**
     * Each of these activities has its window woken whenever a message carries an action; doBind
     * keeps the list free of duplicates.
     */
    private var mBindingActivityList: ArrayList<Activity> = arrayListOf()
    // false marks a job that reported paper near end, so its later success does not reset the printer status
    private val mPreviousPrintJobId: HashMap<String, Boolean> = HashMap()

    /**
     * Printing runs on this thread, so printer work stays off the main thread where onMessageEvent
     * runs.
     */
    private lateinit var mBackgroundThread: HandlerThread
    private lateinit var mBackgroundThreadHandler: Handler

    init {
        // Without this registration, onMessageEvent would never receive IncomingMessage events.
        EventBus.getDefault().register(this)

        mBackgroundThread = HandlerThread("MQTTManagerBackgroundThread", android.os.Process.THREAD_PRIORITY_BACKGROUND)
        // The thread must be started before its looper is read on the next lines.
        mBackgroundThread.start()
        mBackgroundThreadHandler = Handler(mBackgroundThread.looper)

        SoundPlayer.getInstance().init(GoQueueApplication.appContext)
        // Both callbacks publish an empty payload under topicPrefix, such as
        // "wo/gq/playSoundStart/" with the default prefix.
        SoundPlayer.getInstance().setListener(object : SoundPlayer.SoundProgressListener {
            override fun onStart() {
                publishMessageToBroker(topicPrefix + "playSoundStart/", "")
            }

            override fun onDone() {
                publishMessageToBroker(topicPrefix + "playSoundEnd/", "")
            }
        })
    }

    /**
     * Subscribes to three topics on connect. With device name "counter1" they are "wo/gq/all",
     * "wo/gq/counter1/" and "wo/gq/client". When no name is stored, the local IP is used, or the
     * literal text "null" if there is none.
     */
    fun startService() {
        val url = ConfigManager.getInstance(GoQueueApplication.appContext).mqttBrokerURL
        val deviceName = ConfigManager.getInstance(GoQueueApplication.appContext).configPref.getString(
            GoQueueApplication.appContext.getString(R.string.pref_device_name),
            WifiHelper.getLocalIpAddress() ?: "null"
        )
        val topicArrays = arrayOf(
            topicPrefix + "all",
            topicPrefix + deviceName + "/",
            topicPrefix + "client"
        )
        // Gives QoS 1 to each topic, and the array must match topicArrays in length.
        val qos = IntArray(topicArrays.size) { 1 }
        PaperCupPhoneAdapter.connect(
            appContext = GoQueueApplication.appContext,
            url = url,
            clientId = PaperCupPhoneAdapter.generateClientId(),
            shouldGarbageCollect = true,
            isAutomaticReconnect = true,
            connectionTimeout = 30,
            maxInflight = 15,
            initialTopics = topicArrays,
            initialTopicsQOS = qos
        )
    }

    fun endService() {
        PaperCupPhoneAdapter.disconnect(GoQueueApplication.appContext)
    }

    /**
     * Binding the same activity twice has no effect.
     */
    fun doBind(context: Activity) {
        if (mBindingActivityList.indexOf(context) != -1) {
            return
        }

        mBindingActivityList.add(context)
    }

    fun doUnbind(context: Activity) {
        mBindingActivityList.remove(context)
    }

    fun subscribeTopic(topic: String, qos: Int) {
        PaperCupPhoneAdapter.subscribeTopic(topic, qos);
    }

    fun subscribeTopic(topic: Array<String>, qos: IntArray) {
        PaperCupPhoneAdapter.subscribeTopics(topic, qos)
    }

    fun unsubscribeTopic(topic: String) {
        PaperCupPhoneAdapter.unsubscribeTopic(topic)
    }

    fun unsubscribeTopic(topic: Array<String>) {
        PaperCupPhoneAdapter.unsubscribeTopics(topic)
    }

    /**
     * Every publish from this class uses QoS 1.
     */
    fun publishMessageToBroker(topic: String, message: String) {
        PaperCupPhoneAdapter.publishMessage(topic, message, 1, false)
    }

    /**
     * Only sends the request over EventBus; nothing in this class reads a reply.
     */
    fun fetchConnectionStatus() {
        EventBus.getDefault().post(PaperCupPhone.Event.GetConnectionStatus)
    }

    /**
     * Lets each bound activity turn the screen on and show over the lock screen.
     */
    private fun wakeUpScreen() {
        mBindingActivityList.forEach { activity ->
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    /**
     * Posted on EventBus for other subscribers: connection status, print results, and a signal
     * that DataHelper's system flags changed.
     */
    sealed class Event {
        data class ConnectionStatus(val isConnected: Boolean) : Event()
        data class PrintCallback(val isSucceeded: Boolean, val token: String, val message: String)
        object SystemStatusHasChanged : Event()
    }

    /**
     * Each value is compared with the incoming "action" string; UpdateMQTTStatus matches
     * "connectionStatus".
     */
    enum class MQTTIncomingAction(val value: String) {
        Reboot("reboot"),
        OpenConfig("openConfig"),
        Reprint("reprint"),
        PlaySound("playSound"),
        UpdateSystemStatus("updateSystemStatus"),
        PrintFinish("printFinish"),
        PrintFailure("printFailure"),
        UpdateMQTTStatus("connectionStatus")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PaperCupPhone.Event.IncomingMessage) {
        // A JSONException from parsing or from any required field is logged, and the rest of that
        // message is dropped. Other exception types are not caught here.
        try {
            val incomingJSON = JSONObject(event.message)
            val action = incomingJSON.optString("action", "")
            // A message without an action returns before the screen is woken.
            if (action.isEmpty()) {
                return
            }

            wakeUpScreen()

            if (action == MQTTIncomingAction.Reboot.value) {
                Utils.rebootDevice(null)
            } else if (action == MQTTIncomingAction.OpenConfig.value) {
                val intent = Intent(GoQueueApplication.appContext, AdminConfigPreferenceActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                GoQueueApplication.appContext.startActivity(intent)
            } else if (action == MQTTIncomingAction.Reprint.value) {

                // Every reprint field is required, so one missing key throws and no ticket is
                // printed.
                val token = incomingJSON.getString("token")
                val date = incomingJSON.getString("date")
                val time = incomingJSON.getString("time")
                val ppl = incomingJSON.getInt("ppl")
                val shopAddress = incomingJSON.getString("shopAddress")
                val shopAddressEn = incomingJSON.getString("shopAddressEn")
                val fullTicketNo = incomingJSON.getString("fullTicketNo")
                val tel = incomingJSON.getString("tel")

                val printData = PrintData(
                    token,
                    date,
                    time,
                    ppl,
                    shopAddress,
                    shopAddressEn,
                    fullTicketNo,
                    tel)

                mPreviousPrintJobId[token] = true

                // Passing this as the listener routes job progress back to onStatusChanged.
                mBackgroundThreadHandler.post {
                    PrinterAdapter.shared.printTicket(printData, this)
                }

            } else if (action == MQTTIncomingAction.PlaySound.value) {
                // Sound plays only when the configured client code matches the agent code,
                // ignoring case; "ab" matches "AB".
                val globalAppsConfigResponse = WebserviceState.getInstance().globalAppsConfigResponse
                val soundConfig = globalAppsConfigResponse.soundFromClient.toUpperCase()
                val agentCode = DataHelper.agentCode.toUpperCase()
                if (soundConfig != agentCode) {
                    return
                }

                val ticketNo = incomingJSON.optString("fullTicketNo", "")
                if (ticketNo.isEmpty()) {
                    return
                }

                Logger.d("Ticket Call No: $ticketNo")
                SoundPlayer.getInstance().playSound(ticketNo)
            } else if (action == MQTTIncomingAction.UpdateSystemStatus.value) {
                val systemStatus = incomingJSON.getJSONObject("systemStatus")

                // Only 1 enables a mode, and any other integer disables it; the printer code is
                // stored as received.
                DataHelper.breakTimeModeEnabled = systemStatus.getInt("break") == 1
                DataHelper.sufficientTableModeEnabled = systemStatus.getInt("sufficient") == 1
                DataHelper.serviceEnabled = systemStatus.getInt("service") == 1
                DataHelper.printerStatus = systemStatus.getInt("printer")

                EventBus.getDefault().post(Event.SystemStatusHasChanged)
            } else if (action == MQTTIncomingAction.PrintFinish.value || action == MQTTIncomingAction.PrintFailure.value) {
                // The else branch cannot be reached, because the enclosing condition allows only
                // these two actions.
                val isSucceeded: Boolean = when (action) {
                    MQTTIncomingAction.PrintFinish.value -> true
                    MQTTIncomingAction.PrintFailure.value -> false
                    else -> throw IllegalStateException()
                }


                // The optional printMsg array is joined with newlines, so ["Jam","Retry"] becomes
                // "Jam\nRetry", and a missing array gives an empty message.
                val messages: ArrayList<String> = arrayListOf()
                val msgArray: JSONArray? = incomingJSON.optJSONArray("printMsg")
                if (msgArray != null) {
                    for (i in 0 until msgArray.length()) {
                        messages.add(msgArray.getString(i))
                    }
                }

                EventBus.getDefault().post(Event.PrintCallback(isSucceeded, incomingJSON.getString("token"), messages.joinToString("\n")))
            } else if (action == MQTTIncomingAction.UpdateMQTTStatus.value) {
                // A missing or non-boolean "status" throws and is logged by the catch below.
                EventBus.getDefault().post(Event.ConnectionStatus(incomingJSON.getBoolean("status")))
            }

        } catch (ex: JSONException) {
            Logger.e(ex, "Incoming invalid JSON: ${event.message}")
        }

    }

    /**
     * On PaperNearEnd the job is marked and its code is reported. On Error the error's code is
     * reported. A successful job reports 0, meaning the printer is fine.
     */
    override fun onStatusChanged(id: String, status: PrinterInstance.PrintJobStatus) {
        if (status == PrinterInstance.PrintJobStatus.PaperNearEnd) {
            mPreviousPrintJobId[id] = false
            WebServiceWorkflowHelper.getInstance(GoQueueApplication.appContext).UpdatePrinterStatusWebServiceTask().execute(PrinterInstance.PrinterError.PaperNearEnd.code)
        } else if (status == PrinterInstance.PrintJobStatus.PrintSuccessful) {
            // A job with no entry gives null, which is not false, so its success is still
            // reported.
            if (mPreviousPrintJobId[id] == false) {
                return
            }

            WebServiceWorkflowHelper.getInstance(GoQueueApplication.appContext).UpdatePrinterStatusWebServiceTask().execute(0)
        } else if (status is PrinterInstance.PrintJobStatus.Error) {
            WebServiceWorkflowHelper.getInstance(GoQueueApplication.appContext).UpdatePrinterStatusWebServiceTask().execute(status.error.code)
        }
    }

    companion object {
        /**
         * topicPrefix can be read from anywhere but changed only inside this class.
         */
        @JvmStatic
        var topicPrefix = "wo/gq/"
            private set

        /**
         * The first access builds the instance, which registers it on EventBus and starts the
         * background thread. Every caller shares that one instance.
         */
        @JvmStatic
        val shared: MQTTManager by lazy {
            MQTTManager()
        }

    }

}
