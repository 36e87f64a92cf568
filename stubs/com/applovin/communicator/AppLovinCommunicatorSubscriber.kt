// Stand-in for AppLovin's communicator subscriber (com.applovin.communicator; the served
// applovin-sdk 13.1.0 lacks the context-free AppLovinCommunicator.getInstance the code calls).
package com.applovin.communicator

interface AppLovinCommunicatorSubscriber {
    fun getCommunicatorId(): String
    fun onMessageReceived(message: AppLovinCommunicatorMessage)
}
