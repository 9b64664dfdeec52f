/*
 * Mutable push settings: the service type kept as a PushServiceType ordinal, permission and on/off
 * flags and a token. clear restores the constructor defaults, and toString renders JSON-shaped
 * text.
 */
package com.quatebex.lfsdk.push.entity

import com.quatebex.lfsdk.push.base.LFSDKPush

data class PushInfo(
    var type: Int = LFSDKPush.PushServiceType.None.ordinal,
    var isAllow: Boolean = true,
    var pushToken: String = "",
    var isOn: Boolean = true,
    var isOnNight: Boolean = false,
) {
    fun clear() {
        type = LFSDKPush.PushServiceType.None.ordinal
        isAllow = true
        pushToken = ""
        isOn = true
        isOnNight = false
    }

    override fun toString(): String {
        return """
            { "type": ${type}, 
            "isAllow": $isAllow, 
            "pushToken": "$pushToken",
            "isOn": $isOn, 
            "isOnNight": $isOnNight
            }
        """.trimIndent()
    }
}
