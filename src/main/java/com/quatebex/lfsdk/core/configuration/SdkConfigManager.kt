/*
 * Holds the SDK's client credentials, build type, host and debug flag as a process-wide singleton,
 * with a live SdkInfo in memory and each change mirrored into private shared preferences. initSdk
 * must run first: it stores the application context and builds the SdkInfo that setBuildType and
 * setDebugMode later copy with changed fields. The public getters read only the in-memory SdkInfo,
 * except clientId and clientSecret, which fall back to stored preferences and then to an empty
 * string.
 */
package com.quatebex.lfsdk.core.configuration

import android.content.Context
import android.content.SharedPreferences
import com.quatebex.lfsdk.core.base.LFSDKCore

class SdkConfigManager private constructor() {
    
    /**
     * Lazy holder, so the instance is created on the first getInstance call.
     */
    private object Holder {
        val instance = SdkConfigManager()
    }
    
    private var sdkInfo: SdkInfo? = null
    /**
     * Stays null until initSdk, and while it is null setBuildType and setDebugMode skip their
     * preferences writes.
     */
    private var context: Context? = null
    
    companion object {
        @JvmStatic
        fun getInstance(): SdkConfigManager = Holder.instance
    }
    
    val clientId: String
        get() = sdkInfo?.clientId 
            ?: context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)?.getString("clientId", "") 
            ?: ""
    
    val clientSecret: String
        get() = sdkInfo?.clientSecret 
            ?: context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)?.getString("clientSecret", "") 
            ?: ""
    
    val buildType: LFSDKCore.BuildType
        get() = sdkInfo?.buildType ?: LFSDKCore.BuildType.None
    
    val hostUrl: String
        get() = sdkInfo?.hostUrl ?: ""
    
    val debugMode: Boolean
        get() = sdkInfo?.debugMode ?: false
    
    /**
     * Every build type except None maps to the same host; None yields an empty host. The system
     * property lfsdk.hostUrl, when set, replaces that host.
     */
    private fun getHostUrlForBuildType(buildType: LFSDKCore.BuildType): String {
        return when (buildType) {
            LFSDKCore.BuildType.None -> ""
            LFSDKCore.BuildType.Dev,
            LFSDKCore.BuildType.Staging,
            LFSDKCore.BuildType.Production,
            LFSDKCore.BuildType.Alpha -> System.getProperty("lfsdk.hostUrl") ?: "https://auth.game-platform.example"
        }
    }
    
    fun initSdk(
        context: Context,
        clientId: String,
        clientSecret: String,
        buildType: LFSDKCore.BuildType,
        debugMode: Boolean,
        completion: (Int, String) -> Unit
    ) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an activity passed in.
        this.context = context.applicationContext
        val hostUrl = getHostUrlForBuildType(buildType)
        this.sdkInfo = SdkInfo(clientId, clientSecret, buildType, debugMode, hostUrl)
        
        // The write uses apply, which is asynchronous, but the in-memory SdkInfo set above is
        // already current, so completion reports success without waiting.
        context.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
            .edit()
            .apply {
                putString("clientId", clientId)
                putString("clientSecret", clientSecret)
                putInt("buildType", buildType.code)
                putBoolean("debugMode", debugMode)
                putString("hostUrl", hostUrl)
                apply()
            }
        
        completion(LFSDKCore.ResultCode.Success.code, "Success")
    }
    
    fun setBuildType(buildType: LFSDKCore.BuildType, completion: (Int, String) -> Unit) {
        // Before initSdk there is no SdkInfo to copy, so the call reports Fail with a message and
        // changes nothing.
        val info = sdkInfo ?: run {
            completion(LFSDKCore.ResultCode.Fail.code, "SDK not initialized")
            return
        }
        
        val hostUrl = getHostUrlForBuildType(buildType)
        
        // The host is recomputed along with the build type so the two stay matched, e.g. switching
        // to None also clears the host.
        sdkInfo = info.copy(buildType = buildType, hostUrl = hostUrl)
        
        context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
            ?.edit()
            ?.apply {
                putInt("buildType", buildType.code)
                putString("hostUrl", hostUrl)
                apply()
            }
        
        completion(LFSDKCore.ResultCode.Success.code, "Success")
    }
    
    fun setDebugMode(debugMode: Boolean) {
        // Before initSdk sdkInfo is null and stays null, so the new flag is dropped.
        sdkInfo = sdkInfo?.copy(debugMode = debugMode)
        
        context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean("debugMode", debugMode)
            ?.apply()
    }
}
