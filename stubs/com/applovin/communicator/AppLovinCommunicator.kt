// Stand-in for AppLovin's communicator (com.applovin.communicator.AppLovinCommunicator): one
// instance per process, made by getInstance(Context); the context-free getInstance() throws until
// then. A published message reaches every subscriber of its topic.
package com.applovin.communicator

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class AppLovinCommunicator private constructor() {
    private val subscriptions = CopyOnWriteArrayList<Pair<AppLovinCommunicatorSubscriber, String>>()

    fun subscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscriptions.addIfAbsent(subscriber to topic)
    }

    fun unsubscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscriptions.remove(subscriber to topic)
    }

    /** Delivers [message] to every subscriber of its topic. */
    fun publish(message: AppLovinCommunicatorMessage) {
        subscriptions.filter { it.second == message.topic }.forEach { it.first.onMessageReceived(message) }
    }

    companion object {
        @Volatile
        private var instance: AppLovinCommunicator? = null

        @JvmStatic
        fun getInstance(): AppLovinCommunicator =
            instance ?: throw IllegalStateException("AppLovinCommunicator needs a Context first")

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): AppLovinCommunicator =
            instance ?: synchronized(this) { instance ?: AppLovinCommunicator().also { instance = it } }
    }
}
