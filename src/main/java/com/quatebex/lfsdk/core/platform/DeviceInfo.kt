/*
 * Holds device and app attributes in a mutable data class and renders them either as hand-built
 * JSON text or as a query-parameter string. Build and Locale supply defaults; callers fill the
 * other fields.
 */
package com.quatebex.lfsdk.core.platform

import android.content.Context
import android.os.Build
import java.util.Locale

data class DeviceInfo (
    var uuid:String="",
    var os:String="Android",            // android
    var osVersion:String=Build.VERSION.RELEASE?:"", // android os version
    var deviceModel:String= Build.MODEL?:"",         // physical device, such as HUAWEI P30
    var carrier:String="",              // 运营商名称
    var ip:String="",
    var mcc:String="",                  // mcc
    var mnc:String="",                  // mnc
    var sdkVersion:String="",
    var language:String= Locale.getDefault().language,               // 语言
    var locale:String= Locale.getDefault().toString(),               //地域
    var platformType:Int=1,             // Android,
    var pushToken:String="",
    var appId:String="",                // "appId" : "xxxx"
    var rooting:Int=0                   // 0: unrooted 1: rooted
){

    /**
     * Re-assigns the same Build and Locale values the defaults already give, so this matches
     * DeviceInfo(); the context is never read.
     */
    constructor(context:Context):this(){
        os="Android"
        osVersion=Build.VERSION.RELEASE?:""
        deviceModel=Build.MODEL?:""
        language= Locale.getDefault().language
        locale= Locale.getDefault().toString()
        platformType=1
    }

    /**
     * Delegates to toString, so both return identical JSON text.
     */
    fun toJson():String{
        return "${this}"
    }

    /**
     * Joins all fifteen fields as key=value pairs with '&', in declaration order and without a
     * leading '?'.
     */
    fun toParameters():String{
        return "uuid=${uuid}&os=${os}&osVersion=${osVersion}&deviceModel=${deviceModel}&carrier=${carrier}&ip=${ip}&mcc=${mcc}&mnc=${mnc}&sdkVersion=${sdkVersion}&language=${language}&locale=${locale}&platformType=${platformType}&pushToken=${pushToken}&appId=${appId}&rooting=${rooting}"
    }

    /**
     * Replaces the data-class toString: platformType and rooting are written as bare numbers,
     * every other field as a quoted string.
     */
    override fun toString(): String {
        return "{\"uuid\":\"${uuid}\",\"os\":\"${os}\",\"osVersion\":\"${osVersion}\",\"deviceModel\":\"${deviceModel}\",\"carrier\":\"${carrier}\",\"ip\":\"${ip}\",\"mcc\":\"${mcc}\",\"mnc\":\"${mnc}\",\"sdkVersion\":\"${sdkVersion}\",\"language\":\"${language}\",\"locale\":\"${locale}\",\"platformType\":${platformType},\"pushToken\":\"${pushToken}\",\"appId\":\"${appId}\",\"rooting\":${rooting}}"
    }
}
