/*
 * Looks up the host for a build type and fetches the domain list from it with a GET request. The
 * response body is handed to the completion. Every failure path completes with an empty string
 * instead.
 */
package com.quatebex.lfsdk.core.network

import com.quatebex.lfsdk.core.base.BaseRepository
import com.quatebex.lfsdk.core.base.CoreManager
import com.quatebex.lfsdk.core.base.LFSDKCore
import com.quatebex.lfsdk.core.log.LogManager

class NetworkRepository : BaseRepository() {

    private fun getHeaders(): Map<String, String> {
        // The client id followed by a colon becomes the Bearer token value.
        val password = CoreManager.getInstance().sdkInfo.clientId + ":"

        val headers = mapOf(
            "Device-Info" to CoreManager.getInstance().deviceInfo.toParameters(),
            "Authorization" to "Bearer $password",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        // The credential is masked so it never reaches the log
        val loggedHeaders = headers + ("Authorization" to "Bearer ***")
        LogManager.getInstance().pushLog("getHeaders: headers: $loggedHeaders")
        return headers
    }

    fun getPlatformUrls(
        buildType: LFSDKCore.BuildType,
        completion: (String) -> Unit
    ) {
        // BuildType.None has no host and returns an empty string, which the check below handles.
        val urlHost = when (buildType) {
            LFSDKCore.BuildType.Dev -> ApiEndpoints.HostUrls.urlHostDev.uri
            LFSDKCore.BuildType.Staging -> ApiEndpoints.HostUrls.urlHostStaging.uri
            LFSDKCore.BuildType.Production -> ApiEndpoints.HostUrls.urlHostProduction.uri
            LFSDKCore.BuildType.Alpha -> ApiEndpoints.HostUrls.urlHostAlpha.uri
            LFSDKCore.BuildType.None -> ""
        }
        // No request is made in this case, so completion runs immediately on the caller's thread.
        if (urlHost.isEmpty()) {
            completion("")
            return
        }
        val url = urlHost + ApiEndpoints.ApiUris.apiUriDomains.uri
        LogManager.getInstance().pushLog("getPlatformUrls: $url")

        val requestManager = NetworkManager.Builder()
            .url(url)
            .method(NetworkManager.HttpMethod.GET)
            .headers(getHeaders())
            .build()

        // After a successful dispatch, completion runs on NetworkManager's background thread, not
        // the caller's thread.
        requestManager.execute { success, result, error ->
            if (success && result != null) {
                completion(result)
            } else {
                LogManager.getInstance().pushLog("getPlatformUrls failed: $error")
                // Network errors, non-2xx codes and a null body all collapse into the same empty
                // result.
                completion("")
            }
        }
    }

}
