package com.quatebex.lfsdk.core.network

object ApiEndpoints {
    /**
     * Every build type resolves to the same host.
     */
    enum class HostUrls(val uri: String) {
        urlHostDev("https://auth.sdk.example"),
        urlHostStaging("https://auth.sdk.example"),
        urlHostProduction("https://auth.sdk.example"),
        urlHostAlpha("https://auth.sdk.example")
    }

    enum class ApiUris(val uri: String) {
        apiUriDomains("/branch/domains.php?lang=n1en")
    }
}
