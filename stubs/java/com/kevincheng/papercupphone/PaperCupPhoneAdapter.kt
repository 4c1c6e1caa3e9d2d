// A small working replacement for the PaperCupPhone library (com.kevincheng.papercupphone),
// written from the app's callers. It hands on to paho mqttv3 (MqttAsyncClient, MemoryPersistence)
// and posts what happens on the default EventBus as PaperCupPhone.Event.IncomingMessage.
package com.kevincheng.papercupphone

import android.content.Context
import com.orhanobut.logger.Logger
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Keeps at most one paho MqttAsyncClient in client, and the default EventBus carries its traffic
 * in both directions. connect builds the client with callbacks that subscribe to initialTopics on
 * every connectComplete (reconnects included), post each incoming payload as an IncomingMessage
 * decoded as UTF-8, and post connectionStatus. tryConnect retries on the worker timer every 5 s
 * until the client connects, and it stops once disconnect clears or replaces client. disconnect
 * clears client at once and closes the old client on the worker. The subscribe, unsubscribe and
 * publish calls do nothing while no client exists, and they log an MqttException instead of
 * throwing it.
 */
object PaperCupPhoneAdapter {
    // paho's automatic reconnect covers a lost link only, so a failed first connect is retried here
    private const val CONNECT_RETRY_DELAY_MS = 5000L

    // connect retries and disconnects run here, off the caller's thread
    private val worker = Timer("PaperCupPhone", true)
    @Volatile private var client: MqttAsyncClient? = null
    @Volatile private var initialTopics: Array<String> = arrayOf()
    @Volatile private var initialTopicsQOS: IntArray = intArrayOf()

    init {
        EventBus.getDefault().register(this)
    }

    fun generateClientId(): String = MqttAsyncClient.generateClientId()

    // Starts one client; further calls while it exists change nothing. shouldGarbageCollect has no
    // counterpart here: with MemoryPersistence nothing is left behind to clean up.
    @Synchronized
    fun connect(appContext: Context, url: String, clientId: String, shouldGarbageCollect: Boolean,
                isAutomaticReconnect: Boolean, connectionTimeout: Int, maxInflight: Int,
                initialTopics: Array<String>, initialTopicsQOS: IntArray) {
        if (client != null) {
            return
        }

        this.initialTopics = initialTopics
        this.initialTopicsQOS = initialTopicsQOS
        val newClient = MqttAsyncClient(url, clientId, MemoryPersistence())
        val options = MqttConnectOptions()
        options.isAutomaticReconnect = isAutomaticReconnect
        options.connectionTimeout = connectionTimeout
        options.maxInflight = maxInflight
        newClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                Logger.i("MQTT connected to $serverURI")
                try {
                    newClient.subscribe(this@PaperCupPhoneAdapter.initialTopics, this@PaperCupPhoneAdapter.initialTopicsQOS)
                } catch (ex: MqttException) {
                    Logger.e(ex, "MQTT subscribe failed")
                }
                postConnectionStatus(true)
            }

            override fun connectionLost(cause: Throwable?) {
                Logger.e(cause, "MQTT connection lost")
                postConnectionStatus(false)
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                EventBus.getDefault().post(PaperCupPhone.Event.IncomingMessage(topic, String(message.payload, Charsets.UTF_8)))
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
            }
        })
        client = newClient
        tryConnect(newClient, options)
    }

    @Synchronized
    private fun tryConnect(target: MqttAsyncClient, options: MqttConnectOptions) {
        if (client !== target || target.isConnected) {
            return
        }

        try {
            target.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Logger.e(exception, "MQTT connect to ${target.serverURI} failed, retrying")
                    worker.schedule(CONNECT_RETRY_DELAY_MS) { tryConnect(target, options) }
                }
            })
        } catch (ex: MqttException) {
            Logger.e(ex, "MQTT connect to ${target.serverURI} failed, retrying")
            worker.schedule(CONNECT_RETRY_DELAY_MS) { tryConnect(target, options) }
        }
    }

    @Synchronized
    fun disconnect(context: Context) {
        val target = client ?: return
        client = null
        worker.schedule(0) {
            try {
                target.disconnectForcibly(0, 1000)
                target.close(true)
            } catch (ex: MqttException) {
                Logger.e(ex, "MQTT disconnect failed")
            }
        }
        postConnectionStatus(false)
    }

    @Synchronized
    fun subscribeTopic(topic: String, qos: Int) {
        try {
            client?.subscribe(topic, qos)
        } catch (ex: MqttException) {
            Logger.e(ex, "MQTT subscribe to $topic failed")
        }
    }

    @Synchronized
    fun subscribeTopics(topics: Array<String>, qos: IntArray) {
        try {
            client?.subscribe(topics, qos)
        } catch (ex: MqttException) {
            Logger.e(ex, "MQTT subscribe to ${topics.joinToString()} failed")
        }
    }

    @Synchronized
    fun unsubscribeTopic(topic: String) {
        try {
            client?.unsubscribe(topic)
        } catch (ex: MqttException) {
            Logger.e(ex, "MQTT unsubscribe from $topic failed")
        }
    }

    @Synchronized
    fun unsubscribeTopics(topics: Array<String>) {
        try {
            client?.unsubscribe(topics)
        } catch (ex: MqttException) {
            Logger.e(ex, "MQTT unsubscribe from ${topics.joinToString()} failed")
        }
    }

    @Synchronized
    fun publishMessage(topic: String, msg: String, qos: Int, retained: Boolean) {
        try {
            client?.publish(topic, msg.toByteArray(), qos, retained)
        } catch (ex: MqttException) {
            Logger.e(ex, "MQTT publish to $topic failed")
        }
    }

    // Answered on the asking thread, so the status is posted before the caller goes on.
    @Subscribe
    fun onGetConnectionStatus(event: PaperCupPhone.Event.GetConnectionStatus) {
        postConnectionStatus(client?.isConnected == true)
    }

    private fun postConnectionStatus(isConnected: Boolean) {
        EventBus.getDefault().post(PaperCupPhone.Event.IncomingMessage("", "{\"action\":\"connectionStatus\",\"status\":$isConnected}"))
    }
}
