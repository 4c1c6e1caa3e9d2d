/*
 * Lets callers drive an MQTT background service without holding a reference to it. Starting the
 * service passes a connection configuration to it as an Intent extra, and stopping it goes through
 * Context.stopService. Subscribe, unsubscribe and publish requests are posted as event objects on
 * the default EventBus. Each request method first asks the service whether it is running and, if
 * not, only logs an error and returns. Callers must therefore start the service before sending
 * requests. The single-topic overloads wrap their arguments in arrays and delegate to the array
 * versions.
 */
package com.fenletor.common.mqtt

import android.content.Context
import android.content.Intent

import com.orhanobut.logger.Logger

import org.greenrobot.eventbus.EventBus

class MQTTCentralizedManagementServiceAdapter {

    companion object {

        fun startService(
            context: Context,
            brokerURI: String,
            topicPrefix: String,
            subscriptionTopics: Array<String>,
            qosArray: IntArray,
            isAutomaticReconnect: Boolean,
            isCleanSession: Boolean,
            keepAliveInterval: Int
        ) {
            // Stopping any running instance first means each call restarts the service with this
            // call's settings instead of reaching one already connected with earlier settings.
            endService(context)
            context.startService(
                Intent(
                    context,
                    MQTTCentralizedManagementService::class.java
                ).apply {
                    // The whole configuration travels as one extra under the key "Launcher".
                    // subscriptionTopics and qosArray are not length-checked here, unlike in
                    // subscribeTopic.
                    putExtra(
                        "Launcher",
                        MQTTCentralizedManagementService.Launcher(
                            brokerURI = brokerURI,
                            topicPrefix = topicPrefix,
                            subscriptionTopics = subscriptionTopics,
                            qosArray = qosArray,
                            isAutomaticReconnect = isAutomaticReconnect,
                            isCleanSession = isCleanSession,
                            keepAliveInterval = keepAliveInterval
                        )
                    )
                }
            )
        }

        fun endService(context: Context) {
            context.stopService(Intent(context, MQTTCentralizedManagementService::class.java))
        }

        fun subscribeTopic(topic: String, qos: Int) {
            // IntArray(1) starts as [0], so forEach runs once and get(0) gives index 0, which
            // writes qos into slot 0. For example, qos 1 yields [1], paired with the one topic.
            subscribeTopic(
                topic = arrayOf(topic),
                qos = IntArray(1).apply {
                    forEach {
                        set(index = get(0), value = qos)
                    }
                }
            )
        }

        fun subscribeTopic(topic: Array<String>, qos: IntArray) {
            // When the service is not running, the request is dropped after a log line; no
            // exception reaches the caller.
            if (!MQTTCentralizedManagementService.isServiceRunning()) {
                Logger.e("Service Is Not Running Yet")
                return
            }

            // Each topic needs exactly one QoS at the same index. This check runs only after the
            // running check, so mismatched arrays go unreported while the service is stopped.
            if (topic.size != qos.size) {
                throw IllegalArgumentException()
            }

            // Posting is fire-and-forget: whatever is registered for this event type on the
            // default bus performs the subscription.
            EventBus.getDefault().post(
                MQTTCentralizedManagementService.Event.Topic.Subscribe(
                    topic = topic,
                    qosArray = qos
                )
            )
        }

        fun unsubscribeTopic(topic: String) {
            unsubscribeTopic(topic = arrayOf(topic))
        }

        /**
         * Same guard as subscribeTopic, but there is no second array to match, so any topic array
         * is posted as is.
         */
        fun unsubscribeTopic(topic: Array<String>) {
            if (!MQTTCentralizedManagementService.isServiceRunning()) {
                Logger.e("Service Is Not Running Yet")
                return
            }

            EventBus.getDefault().post(
                MQTTCentralizedManagementService.Event.Topic.Unsubscribe(topic)
            )
        }

        fun publishMessageToBroker(
            topic: String,
            message: String,
            qos: Int,
            retained: Boolean
        ) {
            // topic, qos and retained are forwarded unchecked, and the message stays a String
            // inside the event.
            if (!MQTTCentralizedManagementService.isServiceRunning()) {
                Logger.e("Service Is Not Running Yet")
                return
            }

            EventBus.getDefault().post(
                MQTTCentralizedManagementService.Event.Topic.PublishMessage(
                    topic = topic,
                    message = message,
                    qos = qos,
                    retained = retained
                )
            )
        }

    }

}
