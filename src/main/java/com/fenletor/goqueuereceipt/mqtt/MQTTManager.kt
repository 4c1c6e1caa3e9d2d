/*
 * Bridges an MQTT broker to the main activity. startService connects and subscribes to three
 * topics, and EventBus hands connection and message events back to this singleton on the main
 * thread. Incoming JSON payloads are dispatched on their "action" field to reboot, sound queueing,
 * table-mode or print-timer calls. doBind and doUnbind set and clear the activity; while it is
 * null, the activity-dependent actions do nothing, but reboot still runs.
 */
package com.fenletor.goqueuereceipt.mqtt

import android.view.WindowManager
import com.kevincheng.appextensions.App
import com.kevincheng.deviceextensions.Device
import com.kevincheng.papercupphone.PaperCupPhone
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.orhanobut.logger.Logger
import com.fenletor.goqueuereceipt.GoQueueApplication
import com.fenletor.goqueuereceipt.MainActivity
import com.fenletor.goqueuereceipt.messagequeue.sound.SoundQueueFacade
import com.fenletor.goqueuereceipt.webservice.ConfigManager
import com.fenletor.goqueuereceipt.webservice.WebserviceState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class MQTTManager {

    companion object {
        @JvmStatic
        val TAG = MQTTManager::class.java.simpleName

        @JvmStatic
        val instance: MQTTManager by lazy {
            MQTTManager()
        }
    }

    /**
     * Each value is compared against the payload's "action" string; any action matching none of
     * them is ignored.
     */
    enum class MQTTIncomingAction(val value: String) {
        Reboot("reboot"),
        PlaySound("playSound"),
        ToggleSufficientTableMode("sufficientTableMode"),
        PrintFinish("printFinish"),
        PrintFailure("printFailure");
    }

    /**
     * Changed only by ConnectionStatus events, so it stays false until the first one arrives.
     */
    var isConnected: Boolean = false

    private var mainActivity: MainActivity? = null

    init {
        EventBus.getDefault().register(this)
    }

    fun doBind(mainActivity: MainActivity) {
        this.mainActivity = mainActivity
    }

    fun doUnbind() {
        this.mainActivity = null
    }

    fun startService() {
        val mqttBrokerURL = ConfigManager.getInstance(GoQueueApplication.appContext).getMQTTBrokerURL()
        val clientId = PaperCupPhoneAdapter.generateClientId()

        // The third topic embeds the id generated just above; for example, id "abc" gives
        // "wo/gq/abc/".
        val subscribeTopics = arrayOf("wo/gq/all", "wo/gq/client", "wo/gq/${clientId}/")
        // Builds one QoS 1 entry per topic, keeping this array the same length as subscribeTopics.
        val subscribeQos = IntArray(subscribeTopics.size){1}
        PaperCupPhoneAdapter.connect(
            context = GoQueueApplication.appContext,
            serverUri = mqttBrokerURL,
            clientId = clientId,
            isCleanSession = true,
            isAutomaticReconnect = true,
            connectionTimeout = 30,
            keepAliveInterval = 15,
            topic = null,
            publishMsg = null,
            subscribeTopics = subscribeTopics,
            subscribeQos = subscribeQos
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event : PaperCupPhone.Event.ConnectionStatus) {
        isConnected = event.isConnected

        // Only a disconnect is forwarded to the activity; a reconnect just sets the flag, since
        // automatic reconnect was requested in connect.
        if (!event.isConnected) mainActivity?.mqttDisconnected()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event : PaperCupPhone.Event.IncomingMessage) {

        // Wake the screen and show over the lock screen when a message arrives
        mainActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)


        try {
            val json = JSONObject(event.message)
            val action = json.optString("action", "")
            // A payload with no "action" string, or an empty one, stops here.
            if (action.isEmpty()) return
            when {
                action == MQTTIncomingAction.Reboot.value -> {
                    val rootAccessGiven = Device.isRootAccessGiven
                    // Restarts the device when root access is given and otherwise the app; the two
                    // branches cover both Boolean values.
                    when {
                        rootAccessGiven -> Device.restart()
                        rootAccessGiven.not() -> App.restart()
                    }
                }

                action == MQTTIncomingAction.PlaySound.value -> {
                    val serviceMode = WebserviceState.getInstance().globalAppsConfigResponse.getSoundFromClient().toUpperCase(Locale.UK)
                    // Sound is played from MQTT only when the configured mode, upper-cased, is
                    // "C"; any other mode drops the message.
                    if (serviceMode == "C") {
                        val fullTicketNo = json.optString("fullTicketNo", "")
                        if (fullTicketNo.isEmpty()) {
                            return
                        }

                        Logger.t("PlaySound").d(fullTicketNo)

                        // Returns without queueing when no activity is bound.
                        val soundQueue = SoundQueueFacade.getInstance(mainActivity ?: return)
                        soundQueue.getProducer().putMsg(fullTicketNo)
                    }
                }

                action == MQTTIncomingAction.ToggleSufficientTableMode.value -> {
                    mainActivity?.toggleSufficientTableMode()
                }

                action == MQTTIncomingAction.PrintFinish.value -> {
                    // true marks a finished print and false a failure, matching the two actions.
                    mainActivity?.stopPrintTimeoutTimer(true)
                }

                action == MQTTIncomingAction.PrintFailure.value -> {
                    mainActivity?.stopPrintTimeoutTimer(false)
                }

            }
        } catch (e: JSONException) {
            // A malformed payload is logged and dropped; exceptions of other types are not caught
            // here.
            Logger.t("MQTT").e("Incoming invalid JSON: ${event.message}")
        }
    }
}
