/*
 * Keeps one shared DeviceInfo for the whole process behind a singleton.
 */
package com.quatebex.lfsdk.core.platform

class PlatformManager private constructor(){
    private var deviceInfoOrNull:DeviceInfo?=null
    /**
     * The first read stores a default DeviceInfo, so later reads return that same object.
     */
    var deviceInfo:DeviceInfo get()=deviceInfoOrNull?:DeviceInfo().apply{deviceInfoOrNull=this}
    set(info) {deviceInfoOrNull=info}

    companion object{
        @JvmStatic
        fun getInstance()=Holder.instance
    }

    // lazily created singleton holder
    private object Holder{
        val instance= PlatformManager()
    }
}
