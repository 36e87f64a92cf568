// Stand-in for AppLovin's communicator message (com.applovin.communicator): a topic and its data.
package com.applovin.communicator

import android.os.Bundle

class AppLovinCommunicatorMessage(val messageData: Bundle?, val topic: String)
