/*
 * Disconnects a Paho MqttAndroidClient from its broker, logging the client id before and after.
 * Failures are caught rather than thrown, so callers can invoke it during teardown without
 * handling errors.
 */
package com.fenletor.common.mqtt

import com.orhanobut.logger.Logger

import org.eclipse.paho.android.service.MqttAndroidClient

class Utils {

    companion object {

        fun disconnectMQTTServer(mqttAndroidClient: MqttAndroidClient) {
            try {
                Logger.i("MQTT Connection[${mqttAndroidClient.clientId}] Trying To Disconnect From The Broker")
                // A quiesce timeout of 0 disconnects without waiting for in-flight work to finish.
                mqttAndroidClient.disconnect(0)
                Logger.i("MQTT Connection[${mqttAndroidClient.clientId}] Disconnected From The Broker")
            } catch (throwable: Exception) {
                // a NullPointerException is silently ignored, anything else is logged
                when (throwable) {
                    is NullPointerException -> {}
                    else -> {
                        Logger.e(throwable, "throwable")
                    }
                }
            }
        }

    }

}
